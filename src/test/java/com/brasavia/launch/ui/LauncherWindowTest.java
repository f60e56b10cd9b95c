/*
 * Drives one running launcher through its JavaFX window with TestFX, in the fixed order the @Order
 * values set. Each test builds on the state left by the ones before it, such as the chosen
 * database DEMO_B, the Production Beta instance, SSO and the proxy settings, so reordering or
 * running one test alone changes what it sees. Results are read from the window's nodes, from
 * TestWorld.systemProperties() and from the client's argument file. The last two tests end the
 * launcher, so they have to stay last.
 */
package com.brasavia.launch.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavia.launch.TestWorld;
import com.brasavia.launch.utils.NewsItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The launcher's jobs, driven through its window as a user drives it, one after another on the
 * same running launcher.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherWindowTest extends FxRobot {
    private static final Path INSTALL = TestWorld.INSTALL;
    /**
     * The client writes its command line here, one line each, with "arg " before program arguments
     * and "vm " before VM options, as the assertions read them; tests that launch delete it first
     * so clientArgs cannot return an earlier launch's file.
     */
    private static final Path ARGS = INSTALL.resolve("bsi_client_args.txt");

    /**
     * Runs once before all tests and returns only when the stage is showing and the instance list
     * has items, so test 1 finds a loaded window rather than racing the start-up.
     */
    @BeforeAll
    static void startLauncher() throws Exception {
        // The program's own failures on the FX thread are its to log; the tests read the window.
        WaitForAsyncUtils.autoCheckException = false;
        // Remembered databases with gaps in their numbering.
        TestWorld.start("sso_database.2=demo_b", "sso_database.5=other_db");
        TestWorld.launch();
        TestWorld.waitFor(() -> LaunchMain.instance() != null && LaunchMain.instance().getStage().isShowing());
        ComboBox<?> instances = LaunchMain.getNode("#InstanceDropdown", ComboBox.class);
        TestWorld.waitFor(() -> !instances.getItems().isEmpty());
    }

    @AfterAll
    static void release() {
        TestWorld.releaseExit();
    }

    /**
     * The cast is unchecked: a node of another type fails only where the caller assigns or uses
     * it, with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) {
        return (T) lookup(id).query();
    }

    /**
     * Waits for a non-empty file rather than only an existing one, since a file read between its
     * creation and its writing gives an empty list.
     */
    private List<String> clientArgs() throws Exception {
        // The client makes the file, then writes it.
        TestWorld.waitFor(() -> Files.exists(ARGS) && Files.size(ARGS) > 0);
        return Files.readAllLines(ARGS);
    }

    /**
     * The editor is cleared on the FX thread first so the typed name replaces the current text
     * instead of being appended to it; ENTER commits the typed value.
     */
    private void chooseDatabase(String name) {
        ComboBox<String> databases = node("#DatabaseDropdown");
        interact(() -> databases.getEditor().clear());
        clickOn(databases.getEditor()).write(name).type(KeyCode.ENTER);
    }

    /**
     * The remembered demo_b selects island Beta and its two instances, and the three news titles
     * arrive in the order the news query returns them. The three labels must match the Version,
     * Build-Date and Implementation-Version attributes of the installed launcher.jar's manifest.
     */
    @Test
    @Order(1)
    void startOpensTheWindowWithNewsAboutAndTheRememberedDatabase() throws Exception {
        Properties settings = TestWorld.systemProperties();
        assertEquals("demo_b", settings.getProperty("sso_database.0"));
        assertEquals("other_db", settings.getProperty("sso_database.1"));
        assertEquals("Beta", LaunchMain.getCurrentIslandName());
        ComboBox<String> instances = node("#InstanceDropdown");
        assertEquals(List.of("Training Beta", "Production Beta"), instances.getItems());

        ListView<NewsItem> news = node("#NewsList");
        TestWorld.waitFor(() -> news.getItems().size() == 3);
        List<String> titles = new ArrayList<>();
        news.getItems().forEach(item -> titles.add(item.getTitle()));
        assertEquals(List.of("Maintenance window", "Launcher 2026 released", "Spring training"), titles);

        try (JarFile jar = new JarFile(INSTALL.resolve("launcher.jar").toFile())) {
            assertEquals(jar.getManifest().getMainAttributes().getValue("Version"), ((Label) node("#HashLabel")).getText());
            assertEquals(jar.getManifest().getMainAttributes().getValue("Build-Date"), ((Label) node("#DateLabel")).getText());
            assertEquals(jar.getManifest().getMainAttributes().getValue("Implementation-Version"), ((Label) node("#VersionLabel")).getText());
        }
    }

    /**
     * new_db is in no island's database list, so island Alpha is used. DEMO_B still maps to Beta
     * and replaces demo_b instead of being added beside it: the list is DEMO_B, new_db, other_db,
     * with the latest choice first and three entries, not four.
     */
    @Test
    @Order(2)
    void typedDatabasePicksItsIslandAndIsRemembered() throws Exception {
        chooseDatabase("new_db");
        // Not configured: the island of ALLOW_ALL_DATABASES.
        TestWorld.waitFor(() -> "Alpha".equals(LaunchMain.getCurrentIslandName()));
        ComboBox<String> instances = node("#InstanceDropdown");
        TestWorld.waitFor(() -> instances.getItems().equals(List.of("Training Alpha", "Production Alpha")));

        chooseDatabase("DEMO_B");
        TestWorld.waitFor(() -> "Beta".equals(LaunchMain.getCurrentIslandName()));
        Properties settings = TestWorld.systemProperties();
        assertEquals("DEMO_B", settings.getProperty("sso_database.0"));
        assertEquals("new_db", settings.getProperty("sso_database.1"));
        assertEquals(List.of("DEMO_B", "new_db", "other_db"), ((ComboBox<?>) node("#DatabaseDropdown")).getItems());
    }

    /**
     * Choosing an instance writes its local.instance.properties, whose update_url points at Beta's
     * lib folder on the server, and enables the launch button.
     */
    @Test
    @Order(3)
    void choosingAnInstanceLoadsItsPropertiesAndEnablesLaunch() throws Exception {
        clickOn("#InstanceDropdown").clickOn("Production Beta");
        Path local = INSTALL.resolve("instances/Production_Beta/local.instance.properties");
        TestWorld.waitFor(() -> Files.exists(local));
        assertTrue(Files.readString(local).contains("update_url=" + TestWorld.URL + "islands/beta/lib/"));
        assertFalse(((Button) node("#LaunchButton")).isDisabled());
    }

    /**
     * The jars go to a folder named island then instance, Beta_Production_Beta, which differs from
     * the Production_Beta folder that test 3 checks. The planted stale.jar is not in the server's
     * jar list, so the launch has to remove it, while bsi-client.jar must match the served bytes
     * exactly. With SSO still off the database goes in as the VM option splashlogindb.
     */
    @Test
    @Order(4)
    void launchUpdatesTheJarsAndStartsTheClient() throws Exception {
        Path lib = INSTALL.resolve("instances/Beta_Production_Beta/lib");
        Files.createDirectories(lib);
        Files.writeString(lib.resolve("stale.jar"), "old");
        Files.deleteIfExists(ARGS);

        clickOn("#LaunchButton");

        List<String> args = clientArgs();
        assertEquals(List.of("arg " + TestWorld.URL + "islands/beta/bsi.cfg", "arg " + TestWorld.URL + "islands/beta/system.cfg", "arg Production_Beta"), args.subList(0, 3));
        assertTrue(args.contains("vm -Dsplashlogindb=DEMO_B"), args.toString());
        assertTrue(args.contains("vm -Dbsi.demo=1"), args.toString());
        assertArrayEquals(Files.readAllBytes(TestWorld.server.resolve("islands/beta/lib/bsi-client.jar")), Files.readAllBytes(lib.resolve("bsi-client.jar")));
        assertFalse(Files.exists(lib.resolve("stale.jar")));
        assertEquals("Launching BSI", ((Text) node("#LaunchStatusText")).getText());
    }

    /**
     * Ticking SSO stores sso_enabled=1. From then on the database is the fourth program argument
     * and no splashlogindb option appears. ENTER on the focused launch button starts the launch as
     * a click does.
     */
    @Test
    @Order(5)
    void withSsoTheDatabaseIsAnArgumentAndEnterLaunches() throws Exception {
        clickOn("#SsoCheckbox");
        assertEquals("1", TestWorld.systemProperties().getProperty("sso_enabled"));
        Files.deleteIfExists(ARGS);

        Button launch = node("#LaunchButton");
        interact(launch::requestFocus);
        type(KeyCode.ENTER);

        List<String> args = clientArgs();
        assertEquals("arg DEMO_B", args.get(3));
        assertFalse(args.stream().anyMatch(arg -> arg.contains("splashlogindb")), args.toString());
    }

    /**
     * The tooltip is a window of its own, so the test looks for it among all windows instead of in
     * the scene. Moving to the news list afterwards takes the pointer off the circle before the
     * next tests.
     */
    @Test
    @Order(6)
    void theSsoTooltipShowsTheSourcesText() throws Exception {
        moveTo("#TooltipCircle");
        TestWorld.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Tooltip && w.isShowing()));
        Tooltip tip = (Tooltip) Window.getWindows().stream().filter(w -> w instanceof Tooltip).findFirst().get();
        assertEquals("Single sign-on logs you in with your organisation account.", tip.getText());
        moveTo("#NewsList");
    }

    /**
     * Deleting the checksum file on the server makes the launch fail while reading it. The status
     * text has to start with that URL, and the database dropdown must become enabled again. The
     * finally block restores the file so later launches pass.
     */
    @Test
    @Order(7)
    void aFailedLaunchShowsItsMessage() throws Exception {
        Path md5 = TestWorld.server.resolve("islands/beta/lib/bsi-client.jar.md5");
        byte[] saved = Files.readAllBytes(md5);
        Files.delete(md5);
        try {
            clickOn("#LaunchButton");
            Text status = node("#LaunchStatusText");
            TestWorld.waitFor(() -> status.getText().startsWith("Unable to read " + TestWorld.URL + "islands/beta/lib/bsi-client.jar.md5"));
            TestWorld.waitFor(() -> !((ComboBox<?>) node("#DatabaseDropdown")).isDisabled());
        } finally {
            Files.write(md5, saved);
        }
    }

    /**
     * The listener records every change of the disable flag; exactly [true, false] means one
     * disable while the engage launch runs and one re-enable at its end.
     */
    @Test
    @Order(8)
    void launchEngageDisablesTheControlsWhileItRuns() throws Exception {
        ComboBox<?> databases = node("#DatabaseDropdown");
        List<Boolean> states = new ArrayList<>();
        databases.disableProperty().addListener((o, was, now) -> states.add(now));
        clickOn("#LaunchEngageButton");
        TestWorld.waitFor(() -> states.equals(List.of(true, false)));
    }

    /**
     * The proxy fields are found by their accessible text. Pointing the proxy at the test server's
     * own port keeps the launch working, and the stored host and port come back as https.proxyHost
     * and https.proxyPort VM options.
     */
    @Test
    @Order(9)
    void settingsAreSavedAndPassedToTheClient() throws Exception {
        clickOn("Settings");
        // The content server serves what it is asked for through it as well.
        clickOn(lookup(n -> n instanceof TextField && "Proxy host".equals(((TextField) n).getAccessibleText())).queryAs(TextField.class)).write("127.0.0.1");
        clickOn(lookup(n -> n instanceof TextField && "Proxy port".equals(((TextField) n).getAccessibleText())).queryAs(TextField.class)).write(String.valueOf(TestWorld.PORT));
        clickOn("OK");
        Properties settings = TestWorld.systemProperties();
        assertEquals("127.0.0.1", settings.getProperty("proxy_host"));
        assertEquals(String.valueOf(TestWorld.PORT), settings.getProperty("proxy_port"));

        Files.deleteIfExists(ARGS);
        clickOn("#LaunchButton");
        List<String> args = clientArgs();
        assertTrue(args.contains("vm -Dhttps.proxyHost=127.0.0.1"), args.toString());
        assertTrue(args.contains("vm -Dhttps.proxyPort=" + TestWorld.PORT), args.toString());
    }

    /**
     * SPACE opens the instance list and ENTER closes it. SPACE on the minimise button iconifies
     * the stage, and the stage is restored afterwards so later clicks reach the window.
     */
    @Test
    @Order(10)
    void spaceOpensAndClosesTheInstanceListAndMinimizes() throws Exception {
        ComboBox<?> instances = node("#InstanceDropdown");
        press(instances, KeyCode.SPACE);
        assertTrue(instances.isShowing());
        press(instances, KeyCode.ENTER);
        assertFalse(instances.isShowing());

        press(node("#MinButton"), KeyCode.SPACE);
        assertTrue(LaunchMain.instance().getStage().isIconified());
        interact(() -> LaunchMain.instance().getStage().setIconified(false));
    }

    /** A key pressed while the node has the focus. */
    private void press(Node target, KeyCode key) {
        interact(() -> Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false)));
    }

    /**
     * Reset asks for confirmation before it acts. The test then expects exit code 0, the
     * remembered database slot 0 emptied, the downloaded instance folder removed and no
     * launcher.jar.tmp left behind.
     */
    @Test
    @Order(11)
    void resetClearsAndRestartsThroughTheCleaner() throws Exception {
        TestWorld.trapExit();
        clickOn("Reset");
        TestWorld.waitFor(() -> lookup("OK").tryQuery().isPresent());
        clickOn("OK");
        TestWorld.waitFor(() -> TestWorld.exits.contains(0));
        assertEquals("", TestWorld.systemProperties().getProperty("sso_database.0"));
        assertFalse(Files.exists(INSTALL.resolve("instances/Beta_Production_Beta")));
        // The cleaner puts the downloaded launcher in place and starts it again.
        TestWorld.waitFor(TestWorld::stopRestartedLaunchers);
        assertFalse(Files.exists(INSTALL.resolve("launcher.jar.tmp")));
        // The reset ended that launcher's process; this one goes on as a plain launcher.
        LaunchMain.setReset(false);
    }

    /**
     * exits is cleared first so the 0 left by the reset test cannot satisfy the wait. The planted
     * notes.txt.tmp has to turn into notes.txt, and stopRestartedLaunchers must find no launcher
     * started again this time.
     */
    @Test
    @Order(12)
    void closeRunsTheCleanerAndEnds() throws Exception {
        TestWorld.exits.clear();
        Files.writeString(INSTALL.resolve("notes.txt.tmp"), "new");
        // The click ends the FX thread, which a robot would wait for: it clicks from its own thread.
        Thread click = new Thread(() -> clickOn("#CloseButton"));
        // A daemon thread, so a click that never returns because the FX thread has ended cannot
        // keep the test JVM alive.
        click.setDaemon(true);
        click.start();
        TestWorld.waitFor(() -> TestWorld.exits.contains(0));
        TestWorld.waitFor(() -> Files.exists(INSTALL.resolve("notes.txt")));
        assertFalse(TestWorld.stopRestartedLaunchers());
    }
}
