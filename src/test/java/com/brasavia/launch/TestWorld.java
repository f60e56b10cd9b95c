package com.brasavia.launch;

import com.brasavia.launch.ui.LaunchMain;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

/**
 * Test helper: a fresh copy of the demo install (made once by stubs/setup.sh from the built jars)
 * in the working directory, a copy of its server folder for this test class, and the stand-in
 * content server serving it on 127.0.0.1.
 */
public final class TestWorld {
    public static final Path INSTALL = Paths.get("").toAbsolutePath();
    public static final Path ROOT = INSTALL.getParent().getParent();
    public static final Path DEMO = ROOT.resolve("target/test-demo");
    public static final int PORT = Integer.getInteger("stub.port", 18765);
    public static final String URL = "http://127.0.0.1:" + PORT + "/";
    public static final List<Integer> exits = new ArrayList<>();
    public static Path server;
    private static Process serverProcess;

    private TestWorld() {
    }

    /** Sets up the world; each setting is a "key=value" line added to system.properties. */
    public static void start(String... settings) throws Exception {
        Path demoJar = DEMO.resolve("install/launcher.jar");
        if (!Files.exists(demoJar) || Files.getLastModifiedTime(demoJar).compareTo(Files.getLastModifiedTime(ROOT.resolve("target/launcher.jar"))) < 0) {
            ProcessBuilder setup = new ProcessBuilder("sh", ROOT.resolve("stubs/setup.sh").toString()).inheritIO();
            setup.environment().put("DEMO_DIR", DEMO.toString());
            setup.environment().put("STUB_PORT", String.valueOf(PORT));
            if (setup.start().waitFor() != 0) {
                throw new IllegalStateException("stubs/setup.sh failed");
            }
        }
        if (serverProcess != null) {
            serverProcess.destroy();
            serverProcess.waitFor();
        }
        clear(INSTALL);
        copy(DEMO.resolve("install"), INSTALL);
        server = Files.createTempDirectory(ROOT.resolve("target"), "server");
        copy(DEMO.resolve("server"), server);
        Files.write(INSTALL.resolve("system.properties"), List.of(settings), StandardOpenOption.APPEND);
        waitFor(() -> !answers("sources.yaml"));
        serverProcess = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), ROOT.resolve("stubs/ContentServer.java").toString(),
                String.valueOf(PORT), server.toString(), ROOT.resolve("stubs/news.tsv").toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(serverProcess::destroy));
        waitFor(() -> answers("sources.yaml"));
    }

    /** Starts the launcher as its main does; it runs until the program ends. */
    public static void launch() {
        Thread launcher = new Thread(() -> LaunchMain.main(new String[0]), "launcher");
        launcher.setDaemon(true);
        launcher.start();
    }

    private static boolean answers(String path) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(URL + path).openConnection();
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Records System.exit's status, so that the program can end in a test. As an exit does not
     * return, a worker thread stops there; on the FX thread it throws, so the window goes on.
     */
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                while (!javafx.application.Platform.isFxApplicationThread()) {
                    LockSupport.park();
                }
                throw new SecurityException("exit " + status);
            }
        });
    }

    public static void releaseExit() {
        System.setSecurityManager(null);
    }

    /** Waits up to 30 s for the condition. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time");
            }
            Thread.sleep(100);
        }
    }

    /** Ends the launchers that the Cleaner started again in this install, and says if there were any. */
    public static boolean stopRestartedLaunchers() {
        List<ProcessHandle> launchers = ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains(INSTALL + "/jre"))
                .filter(p -> p.info().commandLine().orElse("").contains("com.brasavia.launch.ui.LaunchMain")).toList();
        launchers.forEach(ProcessHandle::destroyForcibly);
        return !launchers.isEmpty();
    }

    public static Properties systemProperties() throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(INSTALL.resolve("system.properties"))) {
            properties.load(input);
        }
        return properties;
    }

    /** Runs the Cleaner as the program does, with the install's JRE, and returns its exit status. */
    public static int runCleaner(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(INSTALL.resolve("jre/bin/java").toString(), "-cp", "cleaner.jar", "com.brasavia.launch.clean.Cleaner"));
        command.addAll(List.of(args));
        Process cleaner = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(INSTALL.resolve("cleaner.out").toFile()).start();
        return cleaner.waitFor();
    }

    public static void clear(Path directory) throws IOException {
        if (Files.exists(directory)) {
            try (Stream<Path> paths = Files.walk(directory)) {
                paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(directory)).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
