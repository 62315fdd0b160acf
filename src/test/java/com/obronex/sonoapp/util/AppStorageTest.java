/*
 * Checks two storage behaviours of App under Robolectric: the start-up clean-up of the firmware
 * folder and the JSON round trip of accounting logs. The first test seeds the folder returned by
 * FileFirmwareSource, calls onCreate and polls until the clean-up thread has finished. It then
 * expects one file per name prefix, holding the contents of its highest-numbered version. The
 * second saves one log, reads the stored file as raw JSON to check field names, loads it back for
 * equality, and serializes its V2 item with Gson to check the names used for upload.
 */
package com.obronex.sonoapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obronex.sonoapp.Screens;

import app.meter.log.AccountingLog;
import app.meter.log.AccountingLogItem;
import app.meter.log.LogItemV2;
import firmware.file.FileFirmwareSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {

    @Test
    public void startKeepsOnlyTheNewestFirmwareAndModuleFilesUnderTheirFolderNames() throws Exception {
        File dir = FileFirmwareSource.getFirmwareDirectory();
        for (String name : new String[] {"FIRMWARE_X_2", "FIRMWARE_X_7", "FIRMWARE_Y_3", "MODULE_A_B_4", "MODULE_A_B_10", "notes.txt"}) {
            // Each file holds its own name, so the contents left afterwards show which version
            // survived.
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        App app = (App) RuntimeEnvironment.getApplication();
        app.onCreate(); // the clean-up runs on its own thread at every start
        // Waits up to 5000 ms for both signs that the clean-up finished: notes.txt is gone and
        // MODULE_A_B exists.
        Screens.waitFor(() -> !new File(dir, "notes.txt").exists() && new File(dir, "MODULE_A_B").exists(), 5000);

        List<String> left = new ArrayList<>(Arrays.asList(dir.list()));
        // dir.list() gives no fixed order, so the names are sorted before comparing.
        left.sort(null);
        assertEquals(Arrays.asList("FIRMWARE_X", "FIRMWARE_Y", "MODULE_A_B"), left);
        // the numeric version decides, not the text: 10 beats 4, 7 beats 2
        assertEquals("MODULE_A_B_10", new String(Files.readAllBytes(new File(dir, "MODULE_A_B").toPath())));
        assertEquals("FIRMWARE_X_7", new String(Files.readAllBytes(new File(dir, "FIRMWARE_X").toPath())));
    }

    @Test
    public void accountingLogsKeepTheirItemsUnderTheSerializedNames() throws Exception {
        App app = App.getInstance();
        AccountingLog log = new AccountingLog();
        log.setSerialNumber("12345678");
        log.setLogVersionID(2);
        AccountingLogItem item = new AccountingLogItem(10.5f, 2.25f, 3.5f, 1.75f, 11, 12, 5, 6, 1700000000L, "kWh", 1);
        log.addItem(item);
        app.saveAccountingLogs(new ArrayList<>(Arrays.asList(log)));

        // Reads the saved file as raw JSON, so the check is on the stored field names and not on
        // the app's own reader.
        JsonObject stored = JsonParser.parseString(new String(Files.readAllBytes(app.getAccountingLogFile().toPath())))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("12345678", stored.get("serialNumber").getAsString());
        assertEquals(2, stored.get("logVersionID").getAsInt());
        JsonArray items = stored.getAsJsonArray("items");
        assertEquals(1, items.size());

        AccountingLog back = app.getAccountingLogs().get(0);
        // The log read back equals the one saved, including its item.
        assertEquals(log, back);
        LogItemV2 v2 = back.getItemsAsLogItemV2().get(0);
        assertEquals(new LogItemV2(10.5f, 2.25f, 3.5f, 1.75f, 11, 12, 5, 6, 1700000000L, "kWh", 1), v2);
        JsonObject uploaded = JsonParser.parseString(new com.google.gson.Gson().toJson(v2)).getAsJsonObject();
        assertTrue(uploaded.has("coolingEnergy") && uploaded.has("tariffRegister2"));
        // 3.5, the third constructor argument, is serialized under coolingEnergy.
        assertEquals(3.5f, uploaded.get("coolingEnergy").getAsFloat(), 0f);
    }
}
