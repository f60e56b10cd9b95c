/*
 * Starts the launcher with the dev_launcher marker and one SSO database setting, then uses TestFX
 * to pick the other island in the drop-down and checks that the label and the instance list follow
 * that choice.
 */
package com.brasavia.launch.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavia.launch.TestWorld;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

/**
 * The dev launcher, switched on by the dev_launcher file of the install: the island is chosen by
 * hand.
 */
class DevLauncherTest extends FxRobot {

    @Test
    void choosingAnIslandReloadsItsInstances() throws Exception {
        TestWorld.start("sso_database.0=demo_a");
        // Written after start, which clears the install, and before launch, because isDevLauncher
        // looks for the file when it is called.
        Files.writeString(TestWorld.INSTALL.resolve("dev_launcher"), "");
        TestWorld.launch();
        TestWorld.waitFor(() -> LaunchMain.instance() != null && LaunchMain.instance().getStage().isShowing());

        ComboBox<String> islands = lookup("#IslandDropdown").query();
        assertTrue(islands.isVisible());
        assertEquals(List.of("Alpha", "Beta"), islands.getItems().sorted());
        // Takes whichever island is not preselected, so the click is a real change.
        String other = islands.getValue().equals("Alpha") ? "Beta" : "Alpha";

        clickOn(islands).clickOn(other);

        Label label = lookup("#ChooseInstanceLabel").query();
        assertEquals("Select from the " + other + " Island:", label.getText());
        ComboBox<String> instances = lookup("#InstanceDropdown").query();
        // Polls, since the new island's instances may fill the drop-down after the click returns.
        TestWorld.waitFor(() -> instances.getItems().equals(List.of("Training " + other, "Production " + other)));
    }
}
