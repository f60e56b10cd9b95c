/*
 * Runs the Cleaner's main in a child JVM through TestWorld.runCleaner, against a fresh install
 * copied before each test, and checks its exit status, its printed output in cleaner.out and the
 * files it leaves. The tests cover usage without arguments, the refusal of -silent alone, the
 * silent install of the client and launcher JREs, and the clean-up mode that swaps in
 * launcher.jar.tmp, removes old logs and starts the launcher again.
 */
package com.brasavia.launch.clean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavia.launch.TestWorld;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Cleaner's three modes, run through its main in a child JVM on the install's JRE, as the
 * launcher runs it.
 */
class CleanerTest {
    private static final Path INSTALL = TestWorld.INSTALL;
    /**
     * The first three dot parts of the running JVM's version, such as "17.0.9", which name the JRE
     * zip on the server and the folders the Cleaner installs.
     */
    private static final String VERSION = String.join(".", Arrays.asList(System.getProperty("java.version").split("\\.")).subList(0, 3));

    @BeforeEach
    void world() throws Exception {
        // A new world for each test, so files made or removed by one test never reach the next.
        TestWorld.start();
    }

    private String output() throws Exception {
        return Files.readString(INSTALL.resolve("cleaner.out"));
    }

    @Test
    void withoutArgumentsPrintsUsage() throws Exception {
        assertEquals(0, TestWorld.runCleaner());
        assertTrue(output().contains("This module has two execution modes"));
    }

    @Test
    void silentAloneIsRefused() throws Exception {
        // The parent sees the child's status as a byte, so an exit of -1 reads as 255; no client
        // JRE folder may have been made.
        assertEquals(255, TestWorld.runCleaner("-silent"));
        assertTrue(output().contains("usage: Cleaner <-silent:required>"));
        assertFalse(Files.exists(INSTALL.resolve("instances/jre/jre_" + VERSION)));
    }

    @Test
    void silentModeInstallsBothJres() throws Exception {
        // An older client JRE left in place beforehand, which the silent mode is expected to
        // remove.
        Path oldClientJre = INSTALL.resolve("instances/jre/jre_11.0.1/bin");
        Files.createDirectories(oldClientJre);
        // A client JRE zip that keeps no file modes: the Cleaner makes its bin/ executable.
        Path jreFolder = TestWorld.DEMO.resolve("work/client-jre");
        // Overwrites the server's mac zip, because getPlatform picks MacPlatform on any OS whose
        // name does not start with Windows. Only regular files go in, with relative names and no
        // unix modes, so unzip sets no permissions.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(TestWorld.server.resolve("mac/jre" + VERSION + ".zip")));
                Stream<Path> files = Files.walk(jreFolder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(jreFolder.relativize(file).toString()));
                Files.copy(file, zip);
            }
        }

        assertEquals(0, TestWorld.runCleaner("-silent", "-updateBsiJre", "-updateLauncherJre"));

        Path clientJre = INSTALL.resolve("instances/jre/jre_" + VERSION);
        // Polls for up to 30 s until bin/java of the client JRE is executable.
        TestWorld.waitFor(() -> Files.isExecutable(clientJre.resolve("bin/java")));
        assertTrue(Files.readString(clientJre.resolve("release")).contains(VERSION));
        assertFalse(Files.exists(oldClientJre));
        Path launcherJre = INSTALL.resolve("jre/jre_" + VERSION);
        assertTrue(Files.isExecutable(launcherJre.resolve("bin/java")));
        assertTrue(Files.exists(launcherJre.resolve(".isExecutable")));
        assertTrue(Files.exists(INSTALL.resolve("launcher_jre.version")));
        assertFalse(Files.exists(INSTALL.resolve("launcher_jre.zip")));
        assertTrue(Files.exists(INSTALL.resolve("jre/bin/java")));
    }

    @Test
    void cleanUpRenamesUpdatesRemovesOldLogsAndRestartsTheLauncher() throws Exception {
        // The server's cleaner.jar serves only as a set of bytes known to differ, standing for the
        // new launcher.
        byte[] newLauncher = Files.readAllBytes(TestWorld.server.resolve("cleaner.jar"));
        Files.write(INSTALL.resolve("launcher.jar.tmp"), newLauncher);
        // The logs go under the system Application Support folder when it exists and is writable,
        // otherwise under the user's own Library folder.
        File appData = new File("/Library/Application Support");
        if (!appData.exists() || !appData.canWrite()) {
            appData = Paths.get(System.getenv("HOME"), "Library/Application Support").toFile();
        }
        Path logs = appData.toPath().resolve("BSI/launcher-" + INSTALL.getFileName());
        Files.createDirectories(logs);
        Path oldLog = logs.resolve("2000-01-01_01_00_launcher.log");
        Path newLog = logs.resolve("2000-01-02_01_00_launcher.log");
        Files.writeString(oldLog, "old");
        Files.writeString(newLog, "recent");
        // Five days against two: the older log must be removed and the newer kept.
        Files.setLastModifiedTime(oldLog, FileTime.from(Instant.now().minus(5, ChronoUnit.DAYS)));
        Files.setLastModifiedTime(newLog, FileTime.from(Instant.now().minus(2, ChronoUnit.DAYS)));

        // Mode "1" with the instance name passed with its quotes, as the launcher passes it.
        assertEquals(0, TestWorld.runCleaner("1", "\"Training_Alpha\""));

        assertArrayEquals(newLauncher, Files.readAllBytes(INSTALL.resolve("launcher.jar")));
        assertFalse(Files.exists(INSTALL.resolve("launcher.jar.tmp")));
        assertFalse(Files.exists(oldLog));
        assertTrue(Files.exists(newLog));
        // The restarted launcher outlives the Cleaner, so the test polls until one is found and
        // killed.
        TestWorld.waitFor(TestWorld::stopRestartedLaunchers);
    }
}
