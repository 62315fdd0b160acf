package com.obronex.sonoapp;

import app.meter.log.WorkspaceType;
import com.obronex.sonoapp.service.RetrofitClient;
import com.obronex.sonoapp.util.App;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import stubs.backend.BackendServer;

/** Starts the backend stand-in (stubs/backend) for a test and points the app at it. */
public final class Backend {

    private Backend() {
    }

    /**
     * Copies stubs/backend/data into the given (empty, temporary) folder, starts the stand-in on
     * that copy at a free port, makes that port the JVM's http(s).proxyPort and chooses the
     * developer workspace, whose requests the proxy setting sends to it. The caller stops the
     * returned server. Call it before anything else in the test JVM builds a Retrofit.
     */
    public static BackendServer start(File data) throws IOException {
        Path source = Paths.get(BackendServer.DEFAULT_DATA);
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.toPath().resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // A free port, so that test JVMs running side by side don't meet
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyPort", String.valueOf(port));
        BackendServer server = new BackendServer(port, data);
        server.start();
        // App keeps its preferences in a static for the process; each test has a new Application
        ReflectionHelpers.setStaticField(App.class, "preferences", null);
        App.getInstance().setSonoWorkspace(WorkspaceType.DeveloperSonoWorkspace);
        // Retrofit picks its platform once, by the VM name: on Android (Dalvik) it calls back on
        // the main thread, as OneTimeCode expects
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            RetrofitClient.reset();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        return server;
    }

    /** A JUnit rule: for each test, the stand-in runs on a temporary copy of its data (see start). */
    public static final class Rule extends ExternalResource {
        private final TemporaryFolder temp = new TemporaryFolder();
        private BackendServer server;

        @Override
        protected void before() throws Throwable {
            temp.create();
            server = start(temp.newFolder("data"));
        }

        @Override
        protected void after() {
            server.stop();
            temp.delete();
        }

        public File getDataDir() {
            return server.getDataDir();
        }
    }
}
