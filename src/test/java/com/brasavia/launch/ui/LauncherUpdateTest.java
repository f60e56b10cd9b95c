package com.brasavia.launch.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brasavia.launch.TestWorld;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A changed launcher on the server is fetched at start, and the Cleaner puts it in place and
 * starts it instead of this one.
 */
class LauncherUpdateTest {

    @AfterAll
    static void release() {
        TestWorld.releaseExit();
    }

    @Test
    void aChangedLauncherIsFetchedAndRestartedByTheCleaner() throws Exception {
        TestWorld.start();
        byte[] served = Files.readAllBytes(TestWorld.server.resolve("launcher.jar"));
        Files.writeString(TestWorld.INSTALL.resolve("launcher.jar"), "an older launcher");
        TestWorld.trapExit();

        TestWorld.launch();

        TestWorld.waitFor(() -> TestWorld.exits.contains(0));
        assertFalse(LaunchMain.getScene() != null);
        // The Cleaner deletes the old launcher.jar before it renames the new one in its place.
        TestWorld.waitFor(() -> {
            try {
                return Arrays.equals(served, Files.readAllBytes(TestWorld.INSTALL.resolve("launcher.jar")));
            } catch (NoSuchFileException e) {
                return false;
            }
        });
        TestWorld.waitFor(TestWorld::stopRestartedLaunchers);
    }
}
