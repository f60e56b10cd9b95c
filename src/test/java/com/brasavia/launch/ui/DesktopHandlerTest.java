package com.brasavia.launch.ui;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.brasavia.launch.TestWorld;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

/**
 * Email support and the user guide reach the desktop's handler (the stand-in recorder) through
 * JavaFX's host services. Monocle has no desktop, so this one runs on a display (.ci/run gives it
 * one).
 */
class DesktopHandlerTest extends FxRobot {

    static {
        if (System.getenv("DISPLAY") != null) {
            System.setProperty("glass.platform", "gtk");
            System.setProperty("testfx.headless", "false");
            System.clearProperty("monocle.platform");
        }
    }

    @Test
    void addressesAreHandedToTheDesktop() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        TestWorld.start();
        TestWorld.launch();
        TestWorld.waitFor(() -> LaunchMain.instance() != null && LaunchMain.instance().getStage().isShowing());
        Path log = TestWorld.INSTALL.resolve("xdg-open.log");

        clickOn("Email support");
        TestWorld.waitFor(() -> Files.exists(log) && Files.readString(log).contains("mailto:support@helpdesk.example"));

        Node guide = lookup("User guide").query();
        interact(() -> Event.fireEvent(guide, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
        TestWorld.waitFor(() -> Files.readString(log).contains("https://userguide.example/page/guide"));
    }
}
