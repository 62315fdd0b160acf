/*
 * Calls the BackendApi returned by RetrofitClient.getApi() in one test that follows the pairing,
 * download and upload calls in order. The token from the one-time code is passed to every later
 * call. The code answers 403 when used a second time, as does an unknown token. Conditional
 * requests check the 304 and "since" paths, and the pulse upload is checked by reading the file
 * the backend wrote into its data directory.
 */
package com.obronex.sonoapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.meter.log.DeviceSerials;
import app.meter.log.InstallationLocation;
import app.meter.log.ThresholdTable;
import com.obronex.sonoapp.Backend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import retrofit2.Response;

/**
 * The app's BackendApi, built by RetrofitClient for the developer workspace, reaches the backend
 * stand-in through the HTTP proxy settings (set by the build for every test JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class RetrofitClientTest {
    /**
     * A project id that the backend's data holds; its project has two installation locations.
     */
    private static final String PROJECT = "7d2f4a10-3c1e-4b8a-9f21-5e6c0a1b2c3d";

    @Rule
    public Backend.Rule server = new Backend.Rule();

    @Test
    public void pairsDownloadsAndUploads() throws Exception {
        BackendApi api = RetrofitClient.getApi();
        String token = api.getIdentity("TEST-CODE-1").execute().body();
        // Using the same code a second time is refused, so a code pairs only once.
        assertEquals(403, api.getIdentity("TEST-CODE-1").execute().code());
        assertEquals(403, api.getProjects("unknown").execute().code());

        ThresholdTable limits = api.getLimits(token).execute().body();
        assertEquals(3, limits.getThresholds().size());
        // Sending back the modified time just received means nothing is newer, so the server
        // answers 304 with no body.
        assertEquals(304, api.getLimitsModified(token, String.valueOf(limits.getModifiedTime())).execute().code());

        assertEquals(2, api.getProject(PROJECT, token).execute().body().size());
        // Only the address changed after that time (stubs/backend/data/projects/PROJECT.json)
        List<InstallationLocation> since = api.getProjectSince(PROJECT, token, 1700000100000L).execute().body();
        assertEquals("Main Street 3", since.get(0).getAddress().get("Street"));
        assertEquals(1, since.size());

        // The serial goes both in the path and in the DeviceSerials body.
        Response<Void> posted = api.postPulse("12345678", token, new DeviceSerials("12345678", "111", "222")).execute();
        assertTrue(posted.isSuccessful());
        String stored = new String(Files.readAllBytes(new File(server.getDataDir(), "uploads/pulse/0001-12345678.json").toPath()), StandardCharsets.UTF_8);
        // The stored text is the failure message, so a mismatch shows the whole uploaded JSON.
        assertTrue(stored, stored.contains("\"pulseSerialTwo\": \"222\""));
    }
}
