/*
 * Runs a JavaFX launcher that first shows a splash screen while a background task checks for
 * launcher and cleaner updates, then builds a borderless main window from an FXML layout and wires
 * up its dropdowns, checkbox and labels. Most state is static and shared: the loaded scene, the
 * Props settings store, the instance map, the saved database list and the current island name and
 * URL. Every node lookup goes through that scene, so initializeStage must run before any getNode
 * call. Choosing a database or island selects an island, reloads the instance list and refills the
 * instance dropdown. Choosing an instance downloads that instance's properties file and enables or
 * disables the launch button. Closing the window, a reset or a launcher update all end in
 * launchCleanerAndExit, which runs the cleaner task and then exits the JVM.
 */
package com.brasavia.launch.ui;

import com.brasavia.launch.ui.component.NewsListCell;
import com.brasavia.launch.update.Updater;
import com.brasavia.launch.utils.BsiPlatform;
import com.brasavia.launch.utils.FileUtils;
import com.brasavia.launch.utils.InstanceInfo;
import com.brasavia.launch.utils.LaunchCleanerTask;
import com.brasavia.launch.utils.LaunchException;
import com.brasavia.launch.utils.LaunchJreUpdateCheckTask;
import com.brasavia.launch.utils.LogUtils;
import com.brasavia.launch.utils.NewsItem;
import com.brasavia.launch.utils.Props;
import com.brasavia.launch.utils.SquishBroker;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

public class LaunchMain extends Application {

    /**
     * These constants are CSS id selectors passed to Scene.lookup through getNode; each must match
     * a node id in the loaded layout, or the lookup returns null.
     */
    public static final String DATABASE_DROPDOWN = "#DatabaseDropdown";
    private static final String DATABASE_LABEL = "#DatabaseLabel";
    private static final String RESET_PROGRESS = "#ResetProgress";
    private static final String RESET_STATUS_TEXT = "#ResetStatusText";
    private static final String CLOSE_BORDER = "#CloseBorder";
    private static final String CLOSE_BUTTON = "#CloseButton";
    private static final String MIN_BORDER = "#MinBorder";
    private static final String MIN_BUTTON = "#MinButton";
    private static final String BUILD_LABEL = "#HashLabel";
    private static final String VERSION_LABEL = "#VersionLabel";
    private static final String DATE_LABEL = "#DateLabel";
    public static final String LAUNCH_ENGAGE_BUTTON = "#LaunchEngageButton";
    public static final String NEWS_LIST = "#NewsList";
    public static final String INSTANCE_DROPDOWN = "#InstanceDropdown";
    public static final String CHOOSE_INSTANCE_LABEL = "#ChooseInstanceLabel";
    public static final String SSO_CHECKBOX = "#SsoCheckbox";
    private static final String SSO_TOOLTIP = "#TooltipCircle";
    private static final String ISLAND_LABEL = "#IslandLabel";
    private static final String ISLAND_DROPDOWN = "#IslandDropdown";
    private static final String LAUNCH_PROGRESS = "#LaunchProgress";
    private static final String LAUNCH_INFORMATION_TEXT = "#LaunchInformationText";
    private static final String LAUNCH_STATUS_TEXT = "#LaunchStatusText";
    final double[] pos = { 0.20f, 0.40f, 0.80f };
    static final String LAUNCH_BUTTON = "#LaunchButton";
    private static final String ERROR = "error";
    private static final String DEV_CHOOSE_ISLAND_LABEL = "Select from the %s Island:";
    /**
     * Scene coordinates of the last mouse press on the main window, shared between the press and
     * drag handlers set up in setMovability.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    /**
     * Maps instance name to InstanceInfo and is read through static helpers; as a LinkedHashMap it
     * iterates in insertion order, which is the order the instance dropdown shows.
     */
    protected static Map<String, InstanceInfo> instanceMap = new LinkedHashMap<>();
    // Instances launched during this session; a set avoids duplicates.  Handed to the cleaner task on close.
    private static Set<String> launchedInstances = new HashSet<>();
    /**
     * The main window's scene, assigned in initializeStage; getNode and the static getters all
     * look nodes up in it, and getLaunchStatus is the only getter here that checks it for null.
     */
    private static Scene scene;
    /**
     * The running application object, set at the start of showMainStage so that reset can reach
     * stop() through instance().
     */
    private static LaunchMain instance;
    private static Stage stage;
    // Initially this will be false.  If this is a reset, it will be set to true so the launcher restarts on exit.
    private static boolean reset = false;
    /**
     * Saved database names with the most recently chosen first; position i is persisted as the
     * setting sso_database.i by updateDatabases.
     */
    private List<String> databaseList = new ArrayList<>();
    /**
     * Single settings store shared by the static and instance methods; every read and write of
     * launcher settings in this class goes through it.
     */
    private static Props props = new Props();
    /**
     * Evaluated once when the class loads; true shows the island dropdown, false lets the chosen
     * database decide the island.
     */
    private static boolean isDevLauncher = FileUtils.isDevLauncher();
    /**
     * Name and URL of the current island, changed together only by setSelectedSource; a null URL
     * means no island is chosen yet, which sends setSourceFromDatabase down its initial-source
     * path.
     */
    private static String currentIslandName = "";
    private static String currentIslandUrl = null;

    /**
     * Used to initiate app.
     * @param args programs arguments.
     */
    public static void main(String[] args) {

        // Application.launch constructs this class, calls init and then start, and returns only
        // when the JavaFX runtime exits.
        launch(args);

    }

    /**
     * Splash controls built in init and put into a scene by showSplash, where progressText and
     * loadProgress are bound to the update task.
     */
    private VBox splashLayout;
    private ProgressIndicator loadProgress;
    private Label progressText;
    /**
     * Splash size in pixels; showSplash also halves these values with integer division to centre
     * the splash on the primary screen.
     */
    private static final int SPLASH_WIDTH = 350;
    private static final int SPLASH_HEIGHT = 150;

    /**
     * Initiates variables for program.
     */
    @Override
    public void init() {

        //Splash
        loadProgress = new ProgressIndicator();
        // JavaFX calls init on the launcher thread before start, so these nodes are only built
        // here and first shown once showSplash puts splashLayout into a scene.
        loadProgress.setPrefWidth(310);
        progressText = new Label();
        splashLayout = new VBox();
        splashLayout.setAlignment(Pos.CENTER);
        splashLayout.getChildren().addAll(loadProgress, progressText);
        progressText.setAlignment(Pos.CENTER);
        // Gives the white padded box and gradient border; with the transparent scene and stage
        // style set in showSplash, only this box and its drop shadow are visible.
        splashLayout.setStyle("-fx-padding: 5; -fx-background-color: white; -fx-font-size: 16;-fx-border-width:1; -fx-border-color: linear-gradient(to bottom, #337ab7, derive(#337ab7, 50%));");
        splashLayout.setEffect(new DropShadow());
    }

    /**
     * Launches program.
     * @param initStage Stage to load program on.
     */
    @Override
    public void start(Stage initStage) {

        // Mark this JVM as running the launcher.
        System.setProperty("launcherApp", "launcher");

        // Set up the check for the updates.
        final Task<Void> updateTask = new Task<>() {
            @Override
            protected Void call() throws InterruptedException {
                // Allow a property to be set to bypass launcher updating.
                String relaxLauncherValue = getSystemProp("relax_launcher_update");
                // Only the exact value "1" skips the check; a missing property or any other value
                // runs it.
                boolean relaxLauncherUpdate = (relaxLauncherValue != null && relaxLauncherValue.equals("1"));
                if (!relaxLauncherUpdate) {
                    updateMessage("Checking for BSI Launcher Updates...");
                    try {
                        // Runs on the task's own thread; if a new launcher was installed,
                        // checkForUpdates ends the JVM through launchCleanerAndExit and the main
                        // stage never appears.
                        checkForUpdates();
                    } catch (LaunchException e) {
                        try {
                            LogUtils.getLog().logLauncherError(e.getMessage(), Level.SEVERE, e);
                        } catch (LaunchException e1) {
                            e1.printStackTrace();
                        }
                        // Rethrowing leaves the task in FAILED. The splash listener treats FAILED
                        // like SUCCEEDED, so the main stage is still shown after a failed check.
                        throw new RuntimeException(e);
                    }
                }
                // Returning normally leaves the task SUCCEEDED, which the splash listener turns
                // into opening the main window.
                return null;
            }
        };

        // The splash size is set before showSplash shows the stage, and the same constants are
        // used to centre it.
        initStage.setHeight(SPLASH_HEIGHT);
        initStage.setWidth(SPLASH_WIDTH);
        // The handler is called from inside the state listener, so showMainStage runs on the FX
        // thread once the update check has ended, whether it succeeded or failed.
        showSplash(initStage, updateTask, () -> {
            showMainStage(updateTask.valueProperty());
        });
        // The state listener is attached in showSplash before this thread starts, so no state
        // change is missed.
        new Thread(updateTask).start();


    }

    private void showSplash(final Stage initStage, Task<?> task, InitCompletionHandler initCompletionHandler) {
        // Binding carries the task's updateMessage and updateProgress calls to the splash; Task
        // publishes those values on the FX thread.
        progressText.textProperty().bind(task.messageProperty());
        loadProgress.progressProperty().bind(task.progressProperty());
        // Task fires state changes on the FX thread, so this listener can touch the stage and
        // start animations directly.
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            try {
                LogUtils.getLog().logLauncher("New State: " + newState);
            } catch (LaunchException e) {
                try {
                    LogUtils.getLog().logLauncherError(e.getMessage(), Level.SEVERE, e);
                } catch (LaunchException e1) {
                    e1.printStackTrace();
                }
                throw new RuntimeException(e);
            }
            // Only SUCCEEDED and FAILED close the splash and open the main window; every other
            // state is only logged.
            if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED) {
                // The progress property has to be unbound first, because a bound property cannot
                // be set directly.
                loadProgress.progressProperty().unbind();
                loadProgress.setProgress(1);
                initStage.toFront();
                // The splash fades over 1.2 seconds and its stage hides only when the fade ends,
                // while the main window is opened at once by the handler below.
                FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1.2), splashLayout);
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                fadeSplash.setOnFinished(event -> initStage.hide());
                fadeSplash.play();

                initCompletionHandler.complete();
            }
        });

        Scene splashScene = new Scene(splashLayout, Color.TRANSPARENT);
        final Rectangle2D bounds = Screen.getPrimary().getBounds();
        initStage.setScene(splashScene);
        // Example: on a 1920 by 1080 primary screen at the origin, x = 0 + 960 - 175 = 785 and y =
        // 0 + 540 - 75 = 465, where 175 and 75 are the integer halves of 350 and 150.
        initStage.setX(bounds.getMinX() + bounds.getWidth() / 2 - SPLASH_WIDTH / 2);
        initStage.setY(bounds.getMinY() + bounds.getHeight() / 2 - SPLASH_HEIGHT / 2);
        // initStyle has to be called before the stage is first shown; calling it afterwards makes
        // JavaFX throw IllegalStateException.
        initStage.initStyle(StageStyle.TRANSPARENT);
        initStage.setAlwaysOnTop(true);
        initStage.show();

    }

    /**
     * Builds and shows the main window after the update check; any exception from these setup
     * steps is logged at SEVERE and not rethrown, so a failure can leave the window partly built
     * or not shown.
     */
    private void showMainStage(ReadOnlyObjectProperty<Void> readOnlyObjectProperty) {

        try {
            // Set first so that code run later, such as reset, can reach this object through
            // instance().
            setInstance(this);

            // Set up the main stage for the launcher.
            initializeStage(new Stage());
            // Set up focus borders for the minimize and close buttons.
            initializeControlButton(MIN_BUTTON, MIN_BORDER);
            // These calls and the dropdown setup use getNode, so they must come after
            // initializeStage, which creates the scene.
            initializeControlButton(CLOSE_BUTTON, CLOSE_BORDER);
            // Fill all available instances into instance dropdown list.
            initializeInstanceDropdown();
            // Get most recent news and display on screen.
            final Task<Void> loadNewsTask = new Task<>() {
                @Override
                protected Void call() throws InterruptedException, LaunchException {
                    try {
                        LogUtils.getLog().logLauncher("STARTING LOADING OF NEWS");
                        // initializeNews fetches the items on this thread and then posts the list
                        // update with Platform.runLater.
                        initializeNews();
                    }
                    catch (MalformedURLException | LaunchException e) {
                        LogUtils.getLog().logLauncherError("Error initializing news", Level.WARNING, e);
                    }
                    return null;
                }
            };
            // The news is fetched on its own thread, and the list is filled on the FX thread.
            // Exceptions other than the two caught above are captured by the Task and only mark
            // it failed.
            new Thread(loadNewsTask).start();
            // Reads the manifest of launcher.jar on the FX thread; a missing jar only leaves the
            // labels showing "error".
            initializeAboutTab();

            // initializeStage has already set and shown this scene on the same stage; these calls
            // apply it again.
            getStage().setScene(scene);
            getStage().show();
        }
        catch (Exception e) {
            logException("Error showing main stage", Level.SEVERE, e);
        }

    }

    // Checks for an update to this launcher.
    private void checkForUpdates() throws LaunchException {
        // Returns true when a newer launcher was installed; the cleaner is updated afterwards
        // whatever the result.
        boolean launcherUpdated = Updater.updateLauncher(false);
        // Always update the cleaner.
        Updater.updateCleaner(false);
        // A newly installed launcher needs a restart, so the cleaner runs with restart set, which
        // also keeps the JRE check from being queued.
        if (launcherUpdated) {
            launchCleanerAndExit(true);
        }
    }

    // Launch the cleaner and exit this application.
    private void launchCleanerAndExit(boolean restart) {
        BsiPlatform platform = FileUtils.getPlatform();
        // The cleaner receives the restart flag and every instance name recorded by
        // addLaunchedInstance during this session.
        LaunchCleanerTask task = new LaunchCleanerTask(restart, launchedInstances);
        LaunchJreUpdateCheckTask jreUpdateTask = new LaunchJreUpdateCheckTask();
        // Runtime.getRuntime().exit() must be used to kill all spawned processes and threads
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        executorService.execute(task);
        // The JRE check is queued only when not restarting, when JREs are updated in the
        // background and when running on Windows; the pool of two threads lets it run beside the
        // cleaner.
        boolean areJresUpdatedInBackground = !Updater.areJresUpdatedInForeground();
        if (!restart && areJresUpdatedInBackground && platform.isWindows()) {
            executorService.execute(jreUpdateTask);
        }
        // shutdown accepts no more tasks but lets queued ones finish; awaitTermination then blocks
        // the calling thread, which is the FX thread when called from stop(), until both tasks are
        // done.
        executorService.shutdown();
        try {
            // Long.MAX_VALUE nanoseconds is about 292 years, so in practice the wait has no time
            // limit.
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }
        catch (InterruptedException e) {
            // An interrupted wait exits with code -1; otherwise the JVM exits with 0 once the
            // tasks complete.
            System.exit(-1);
        }
        System.exit(0);
    }

    //Used to set up (minimize or close) button properties on custom bsi icon buttons.
    private void initializeControlButton(String buttonName, String borderName) {

        // The "border" pseudo-class lets the stylesheet style the wrapper as :border while the
        // control button has focus.
        final PseudoClass imageViewBorder = PseudoClass.getPseudoClass("border");

        final ImageView imageView = getNode(buttonName, ImageView.class);

        final BorderPane imageViewWrapper = getNode(borderName, BorderPane.class);

        imageViewWrapper.getStyleClass().add("image-view-wrapper");

        // invalidated runs on each change of this property and pushes its current value into the
        // wrapper's pseudo-class state.
        final BooleanProperty imageViewBorderActive = new SimpleBooleanProperty() {
            @Override
            protected void invalidated() {
                imageViewWrapper.pseudoClassStateChanged(imageViewBorder, get());
            }
        };

        imageView.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) {
                // Flips the flag on every focus change instead of copying the new focus value;
                // starting from false, gaining focus sets it true and losing focus sets it false
                // again.
                imageViewBorderActive.set(!imageViewBorderActive.get());
            }
        });

    }

    //Initializes the main launcher stage
    private void initializeStage(Stage primaryStage) throws IOException {
        // Set up the launcher stage
        setStage(primaryStage);

        // Load in the first font.
        URL font1 = getClass().getClassLoader().getResource("Novecentosanswide-Normal.otf");
        // Loading registers the font family so the stylesheet can refer to it; the size 10 only
        // applies to the returned Font, which is discarded. A resource missing from the class path
        // makes getResource return null, and toExternalForm then throws.
        Font.loadFont(font1.toExternalForm(), 10);

        // Load in the second font.
        URL font2 = getClass().getClassLoader().getResource("Oxygen-Regular.ttf");
        Font.loadFont(font2.toExternalForm(), 10);

        // Set the launcher stage title
        primaryStage.setTitle("BSI Application Launcher");

        // Allow the custom image buttons to let us remove the normal window decorations and makes window transparent
        getStage().initStyle(StageStyle.TRANSPARENT);

        // Load the main FXML document
        Pane root = FXMLLoader.load(getClass().getClassLoader().getResource("launch.fxml"));
        // The 32x32 logo from the class path becomes the window's icon.
        ObservableList<Image> icons = getStage().getIcons();
        Image image = new Image(getClass().getClassLoader().getResourceAsStream("images/BSI_logo_32x32.png"));
        icons.add(image);
        // Drag handlers go on the FXML root because the transparent style removes the title bar
        // that would normally move the window.
        setMovability(root);

        // Establish the scene
        scene = new Scene(root);
        // The drop shadow is drawn over the transparent scene fill that is set below.
        scene.getRoot().setEffect(new DropShadow());

        // Style the scene
        scene.getStylesheets().add(getClass().getClassLoader().getResource("application.css").toExternalForm());
        scene.setFill(Color.TRANSPARENT);

        // Platform.exit makes JavaFX call stop(), which runs the cleaner and exits the JVM.
        primaryStage.setOnCloseRequest(event -> {
            Platform.exit();
        });

        // getNode works from here on because the scene was assigned above.
        ComboBox<String> databaseDropdown = getNode(DATABASE_DROPDOWN, ComboBox.class);
        // Editable so that a database name not yet in the list can be typed;
        // DatabaseChangeListener handles typed and picked values alike.
        databaseDropdown.setEditable(true);
        databaseDropdown.setPromptText("Type in database name");
        setupDatabaseDropdown(databaseDropdown);

        CheckBox ssoCheckBox = getNode(SSO_CHECKBOX, CheckBox.class);
        String ssoEnabled = getSystemProp("sso_enabled");
        // Checked only when sso_enabled is exactly "1"; toggling the box writes "1" or "0" back
        // through updateSystemProperty.
        ssoCheckBox.setSelected(ssoEnabled != null && ssoEnabled.equals("1"));
        ssoCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                String value = (newValue) ? "1" : "0";
                updateSystemProperty("sso_enabled", value);
            }
        });
        Circle tooltipCircle = getNode(SSO_TOOLTIP, Circle.class);

        setupSsoTooltip(tooltipCircle);

        Label islandLabel = getNode(ISLAND_LABEL, Label.class);
        ComboBox<String> islandDropdown = getNode(ISLAND_DROPDOWN, ComboBox.class);
        // In dev mode this already selects the first island and sets currentIslandUrl from it,
        // before the check below.
        setupIslandDropdown(islandLabel, islandDropdown);
        if (!isDevLauncher) {
            // Outside dev mode the island comes from the first saved database, which
            // setupDatabaseDropdown has just written to sso_database.0 if it found any database.
            setSourceFromDatabase(props.getSystemProp("sso_database.0"));
        }
        if (currentIslandUrl != null) {
            // The instance list is reloaded only once an island URL is known; with none, it is
            // left unchanged.
            props.updateLocalInstanceList();
        }

        getStage().setScene(scene);
        getStage().show();

    }

    private void setupSsoTooltip(Node labelNode) {
        // The tooltip text comes from settings. It is shown by hand when the pointer enters, 5
        // pixels right of and 15 pixels below the pointer, and hidden when the pointer leaves.
        String message = props.getTooltip();
        Tooltip ssoTip = new Tooltip(message);
        labelNode.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                ssoTip.show(labelNode, event.getScreenX() + 5, event.getScreenY() + 15);
            }
        });
        labelNode.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                ssoTip.hide();
            }
        });
    }

    private void setupDatabaseDropdown(ComboBox<String> databaseDropdown) {
        // The list is rebuilt from settings every time this runs.
        databaseList.clear();
        // A single unindexed sso_database value takes priority over the indexed keys.
        String ssoDatabase = props.getSystemProp("sso_database");
        if (ssoDatabase != null && !ssoDatabase.isBlank()) {
            // load existing database property
            databaseList.add(ssoDatabase);
            // clear the property
            updateSystemProperty("sso_database", "");
        }
        else {
            Set<String> dbProperties = props.getDatabaseProperties();
            // Check for up to 99 different databases
            for (int i = 0; i < 99; i++) {
                String key = "sso_database." + i;
                if (dbProperties.contains(key)) {
                    String dbName = props.getSystemProp(key);
                    if (dbName != null && !dbName.isBlank()) {
                        databaseList.add(dbName);
                    }
                }
            }
        }
        if (!databaseList.isEmpty()) {
            // Writes the list back as sso_database.0 through sso_database.(n-1).
            updateDatabases();
            databaseDropdown.getItems().addAll(databaseList);
            // The first saved database is shown as the current value; the listener is attached
            // only afterwards, so this initial value does not run DatabaseChangeListener.
            databaseDropdown.setValue(databaseList.get(0));
        }
        databaseDropdown.valueProperty().addListener(new DatabaseChangeListener());
    }

    private void setupIslandDropdown(Label islandLabel, ComboBox<String> islandDropdown) {
        List<String> islands = new ArrayList<>();
        // Each configured island is turned into its string form for the dropdown.
        for (Object source : props.getIslands()) {
            islands.add(source.toString());
        }
        if (isDevLauncher) {
            islandDropdown.getItems().addAll(islands);
            // The first island is selected before the listener is attached, so setSelectedSource
            // is called directly on the next line and not through IslandChangeListener.
            islandDropdown.getSelectionModel().selectFirst();
            islandDropdown.valueProperty().addListener(new IslandChangeListener());
            setSelectedSource(islandDropdown.getSelectionModel().getSelectedItem(), false);
        }
        else {
            // Outside dev mode the island follows the chosen database, so the island controls are
            // hidden.
            islandLabel.setVisible(false);
            islandDropdown.setVisible(false);
        }
    }

    // initialize About tab and launcher version information obtained from the manifest
    private void initializeAboutTab() throws LaunchException {
        Label versionLabel = getNode(VERSION_LABEL, Label.class);
        Label buildLabel = getNode(BUILD_LABEL, Label.class);
        Label dateLabel = getNode(DATE_LABEL, Label.class);
        String version = ERROR;
        String buildDate = ERROR;
        String buildHash = ERROR;

        // Using try here because we don't want to be caught off guard by the jar containing the launcher not being here
        // If that is the case, the default text in the tab will be used
        try (JarFile jar = new JarFile("launcher.jar")) {
            Manifest manifest = jar.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            // The version label shows the Implementation-Version attribute. The build hash comes
            // from the "Version" attribute.
            version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            buildDate = attributes.getValue("Build-Date");
            buildHash = attributes.getValue("Version");
        }
        catch (Exception e) {
            // If logging itself fails, the LaunchException propagates to showMainStage, which logs
            // it there.
            LogUtils.getLog().logLauncherError("Error getting manifest values", Level.SEVERE, e);
        }
        //Set version and hash tabs in about tab
        versionLabel.setText(version);
        buildLabel.setText(buildHash);
        dateLabel.setText(buildDate);
    }

    private void initializeNews() throws LaunchException, MalformedURLException {
        // News is always requested for the fixed name "Launcher", whichever island is selected.
        String island = "Launcher";
        // The fetch runs on the news task's thread, not on the FX thread.
        List<NewsItem> newsItems = SquishBroker.getNewsItems(island);

        // The ListView lives in the shown scene, so filling it is posted to the FX thread.
        Platform.runLater(() -> {
            ListView<NewsItem> newsList = getNode(NEWS_LIST, ListView.class);
            newsList.getStyleClass().add("news-list");

            // Every row is drawn by a new NewsListCell.
            newsList.setCellFactory(new Callback<ListView<NewsItem>, ListCell<NewsItem>>() {
                @Override
                public ListCell<NewsItem> call(ListView<NewsItem> arg) {
                    return new NewsListCell();
                }
            });
            newsList.getItems().addAll(newsItems);
            // Any selection is cleared right after it happens, so news rows do not stay
            // highlighted; the clearing is deferred with runLater so the selection model is not
            // changed during its own change notification.
            newsList.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Object>() {
                @Override
                public void changed(ObservableValue<?> observable, Object oldvalue, Object newValue) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            newsList.getSelectionModel().select(-1);
                        }
                    });
                }
            });
        });
        // Logged once the UI update is queued, which can be before the list is actually filled.
        LogUtils.getLog().logLauncher("NEWS INITIALIZED");
    }

    // Will set up instance drop down and add all possible instance from instance map
    // Also adds listener for when user selects an instance to update the Launch button url.
    private void initializeInstanceDropdown() {
        ObservableList<String> list = FXCollections.observableArrayList();
        Collection<InstanceInfo> allInstances = getInstanceMap().values();
        for (InstanceInfo info : allInstances) {
            String name = info.getName();
            // Instances with a null or empty name are left out of the dropdown.
            if (name != null && !name.equals("")) {
                list.add(name);
            }
        }

        ComboBox<String> comboBox = getNode(INSTANCE_DROPDOWN, ComboBox.class);
        comboBox.setAccessibleText("Choose an instance");
        comboBox.setItems(list);
        // Add listener.
        comboBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldInstanceValue, String newInstanceValue) {
                if (newInstanceValue != null) {
                    updateLaunchButton(newInstanceValue);
                }
            }
        });
        comboBox.getSelectionModel().selectFirst();
        Label chooseInstanceLabel = getNode(CHOOSE_INSTANCE_LABEL, Label.class);
        chooseInstanceLabel.setLabelFor(comboBox);
        String selectedDatabase = props.getSystemProp("sso_database.0");
        // The dropdown stays disabled while no database is saved as sso_database.0 or while there
        // are no instances to offer.
        boolean setDisable = selectedDatabase == null || selectedDatabase.isBlank() || list.isEmpty();
        comboBox.setDisable(setDisable);
    }

    // Called to update the instance list after the island has changed.
    private void updateInstanceDropdown() {
        ComboBox<String> comboBox = getNode(INSTANCE_DROPDOWN, ComboBox.class);
        // The selection is read before the items are cleared, since clearing drops it.
        String selectedInstance = comboBox.getSelectionModel().getSelectedItem();
        ObservableList<String> list = comboBox.getItems();
        //Clear out the list for a fresh fill.
        list.clear();
        Collection<InstanceInfo> allInstances = getInstanceMap().values();
        boolean containsInstance = false;
        for (InstanceInfo info : allInstances) {
            String name = info.getName();
            if (name != null && !name.equals("")) {
                // Records whether the previous selection is still offered under the new island.
                if (name.equals(selectedInstance)) {
                    containsInstance = true;
                }
                list.add(name);
            }
        }
        comboBox.setItems(list);
        // Example: with "alpha" selected and a new list of ["beta", "alpha"], "alpha" stays
        // selected; with ["beta", "gamma"], "beta" is selected. A selection that changes the value
        // runs updateLaunchButton through the listener.
        if (containsInstance) {
            comboBox.getSelectionModel().select(selectedInstance);
        }
        else {
            comboBox.getSelectionModel().selectFirst();
        }
        String selectedDatabase = props.getSystemProp("sso_database.0");
        boolean setDisable = selectedDatabase == null || selectedDatabase.isBlank() || list.isEmpty();
        // The same disabling rule as in initializeInstanceDropdown.
        disableInstanceDropdown(setDisable);
    }

    private void disableInstanceDropdown(boolean disable) {

        ComboBox<String> comboBox = getNode(INSTANCE_DROPDOWN, ComboBox.class);
        comboBox.setDisable(disable);
    }

    //Lets the window be dragged around the desktop.
    private void setMovability(Pane root) {
        // The press position inside the window is stored so the drag handler can keep that point
        // under the pointer.
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Example: a press at scene (100, 20) followed by a drag to screen (500, 300)
                // moves the window to (400, 280).
                getStage().setX(event.getScreenX() - xOffset);
                getStage().setY(event.getScreenY() - yOffset);
            }
        });
    }

    //HELPER METHODS

    // Should return the currently selected instance name
    @SuppressWarnings("unchecked")
    public static String getSelectedInstance() {
        // Reads the scene directly, so it can be used only after the main scene exists; it returns
        // null when no instance is selected.
        ComboBox<String> comboBox = (ComboBox<String>)scene.lookup(INSTANCE_DROPDOWN);
        return comboBox.getSelectionModel().getSelectedItem();
    }

    // Return the launch progress bar.
    public static ProgressBar getProgressBar() {
        // The lookup result is cast directly; a node missing from the layout gives null.
        return (ProgressBar)getScene().lookup(LAUNCH_PROGRESS);
    }

    // Return launch info
    public static Text getLaunchInfo() {
        return (Text)getScene().lookup(LAUNCH_INFORMATION_TEXT);
    }

    // Return launch status
    public static  Text getLaunchStatus() {
        // Unlike the other getters this tolerates a missing scene and returns null, which the
        // updateLaunchStatus methods check for.
        Text launchStatus = null;
        Scene theScene = getScene();
        if (theScene != null) {
            launchStatus = (Text)theScene.lookup(LAUNCH_STATUS_TEXT);
        }
        return launchStatus;
    }

    public static Scene getScene() {
        return scene;
    }

    //UPDATE METHODS

    public static void updateLaunchStatus(String currentStatus, String instance) throws LaunchException {
        // The status is logged for the instance before the screen is updated, so it is recorded
        // even when no status text is present.
        LogUtils.getLog().log(instance, currentStatus);
        Text launchStatus = getLaunchStatus();
        if (launchStatus != null) {
            launchStatus.setText(currentStatus);
        }

    }

    public static void updateLaunchStatus(String currentStatus, double overallProgress, String instance) throws LaunchException {
        LogUtils.getLog().log(instance, currentStatus);
        // overallProgress is a percentage; 45 becomes 0.45, in the 0 to 1 range that ProgressBar
        // uses.
        double value = overallProgress / 100;
        getProgressBar().setProgress(value);
        Text launchStatus = getLaunchStatus();
        if (launchStatus != null) {
            launchStatus.setText(currentStatus);
        }
    }

    // Add the instance provided to launched instances.
    protected static void addLaunchedInstance(String launchedInstance) {
        // Repeated names collapse in the set; the whole set goes to the cleaner at exit.
        launchedInstances.add(launchedInstance);
    }

    /**
     * JavaFX calls stop when the application exits, including after the Platform.exit in the close
     * handler; the reset flag decides whether the cleaner restarts the launcher.
     */
    public void stop() {
        launchCleanerAndExit(isReset());
    }

    //For use when user selects an instance from the drop down menu
    private void updateLaunchButton(String instance) {

        // The instance directory is prepared before the properties file is downloaded into it.
        FileUtils.initializeInstanceDir(instance);
        InstanceInfo info = getServerInstanceInfo(instance);
        String propertiesUrl = info.getPropertiesUrl();

        // A null or whitespace-only properties URL disables the launch button without any
        // download.
        boolean disableButton = propertiesUrl == null || propertiesUrl.trim().equals("");
        if (!disableButton) {
            String localInstanceDirectory = FileUtils.getInstanceDirectory(info.getName());
            //After setting the folder, we can set the destination for the property file.
            String destinationPath = FileUtils.BSI_INSTANCES_DIR + localInstanceDirectory + "/local.instance.properties";
            //Download the instance properties
            try {
                // A failed download or validation is logged and disables the launch button.
                FileUtils.downloadAndValidate(propertiesUrl, destinationPath, instance);
            } catch (LaunchException e) {
                logException("Error accessing instance properties file.", Level.SEVERE, e);
                disableButton = true;
            }
        }

        disableLaunchButton(disableButton);
        if (!disableButton) {
            // After a successful download the database list is written back to settings.
            updateDatabases();
        }
    }

    public static void disableLaunchButton(boolean shouldDisable) {
        // Button state is changed directly in the main scene.
        Button button = getNode(LAUNCH_BUTTON, Button.class);
        button.setDisable(shouldDisable);
    }

    // For updating the dev version's status
    private static void updateInstanceStatus(String islandName) {
        Label instanceLabel = getNode(CHOOSE_INSTANCE_LABEL, Label.class);
        // Example: the island name "Dev" gives the label "Select from the Dev Island:".
        instanceLabel.setText(String.format(DEV_CHOOSE_ISLAND_LABEL, islandName));
    }

    // Utility method to aid in getting named nodes from the FXML.
    @SuppressWarnings("unchecked")
    public static <T extends Node> T getNode(String name, Class<T> type) {
        // Scene.lookup takes a CSS selector, hence the "#id" names; the cast is unchecked, so a
        // wrong type fails only where the result is used.
        return (T) scene.lookup(name);
    }

    public Stage getStage() {
        return stage;
    }

    public static synchronized void setStage(Stage stage) {
        // Holds the main window only; the splash stage passed to start is never stored here.
        LaunchMain.stage = stage;
    }

    /**
     * Null until showMainStage has run.
     */
    public static LaunchMain instance() {
        return instance;
    }

    private static void setInstance(LaunchMain instance) {
        LaunchMain.instance = instance;
    }

    public static boolean isReset() {
        return reset;
    }

    /**
     * Read by stop(); true makes the cleaner restart the launcher after exit.
     */
    public static void setReset(boolean reset) {
        LaunchMain.reset = reset;
    }

    //---------------------------------------------------
    // Reset launch code.
    //---------------------------------------------------
    public void reset() {
        // Deletes local instances and the cleaner, downloads a fresh cleaner and launcher, then
        // asks whether to restart. Progress updates are posted with runLater, while the deletes
        // and downloads run on the calling thread.
        Text text = getNode(RESET_STATUS_TEXT, Text.class);
        text.setText("BSI will be restarted after an update.");
        // first delete the instance directory (with all its contents), redownload and run the launcher.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                updateProgress(0, "Deleting BSI instances");
            }
        });
        // Removes the instances directory, resolved against the working directory, with all its
        // contents.
        FileUtils.deleteDirectory(new File("instances/"));
        // Delete the cleaner.jar in preparation for re-downloading a fresh one.
        File cleanerJar = new File("cleaner.jar");
        // The result of delete is not checked, so a missing cleaner.jar does not stop the reset.
        cleanerJar.delete();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                updateProgress(33, "Downloading BSI Installation Cleaner");
            }
        });
        // The download URL is the base_url setting with the file name appended.
        String url = LaunchMain.props.getSystemProp("base_url") + "cleaner.jar";
        String destinationPath = FileUtils.BSI_ROOT_DIRECTORY + "cleaner.jar";
        String selectedInstance = getSelectedInstance();
        try {
            FileUtils.downloadAndValidate(url, destinationPath, selectedInstance);
        } catch (LaunchException e) {
            // A failed cleaner download is logged and the reset carries on.
            logException("Error Resetting BSI Launcher", Level.SEVERE, e);
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                updateProgress(66, "Downloading New BSI Launcher");
            }
        });
        // Re-download the launcher.jar to reset the launcher.
        url = LaunchMain.props.getSystemProp("base_url") + "launcher.jar";
        // The new launcher is saved as launcher.jar.tmp in the root directory, not over
        // launcher.jar.
        destinationPath = FileUtils.BSI_ROOT_DIRECTORY + "launcher.jar.tmp";
        try {
            FileUtils.downloadAndValidate(url, destinationPath, selectedInstance);
        } catch (LaunchException e) {
            try {
                LogUtils.getLog().logLauncherError("Error Resetting BSI Launcher", Level.SEVERE, e);
            } catch (LaunchException e1) {
                // The reset is aborted with an exception only when logging the download failure
                // also fails.
                throw new RuntimeException("Error Resetting BSI Launcher", e);
            }
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                updateProgress(100, "");
            }
        });
        // Let user know the launcher will be reset
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.getStylesheets().add(getClass().getClassLoader().getResource("application.css").toExternalForm());

        dialogPane.getStyleClass().add("alert");
        //Remove outside app border
        alert.initStyle(StageStyle.UNDECORATED);
        alert.setTitle("BSI Launcher Reset");
        alert.setHeaderText(null);
        alert.setContentText("The BSI Launcher has been reset.  Would you like to restart with the latest changes?");
        // showAndWait blocks until the user answers the alert.
        Optional<ButtonType> result = alert.showAndWait();
        // OK sets the reset flag and calls stop(), which exits the JVM with a restart; any other
        // answer closes the alert and leaves the launcher running.
        if (result.get() == ButtonType.OK) {
            // If they select ok, exit the launcher.
            LaunchMain.setReset(true);
            instance().stop();
        }
        else {
            alert.close();
        }

    }
    //---------------------------------------------------
    // End Reset launch code.
    //---------------------------------------------------

    //---------------------------------------------------
    // Launcher settings dialog code.
    //---------------------------------------------------

    public void showSettingsDialog() throws LaunchException {
        // Lets the user edit the four proxy settings; the fields start from the stored values, and
        // only OK writes them back.
        Dialog<Properties> dialog = new Dialog<>();
        dialog.setTitle("Edit Launcher Settings");

        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.getStylesheets().add(getClass().getClassLoader().getResource("application.css").toExternalForm());

        dialogPane.getStyleClass().add("settings");

        //Remove outside app border
        dialog.initStyle(StageStyle.UNDECORATED);

        //Make the dialog draggable
        final Delta dragDelta = new Delta();

        Node root = dialog.getDialogPane().getScene().getRoot();
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {

                // The offset of the dialog from the pointer is stored on press. Example: dialog at
                // (200, 100) and a press at screen (250, 130) give (-50, -30), so dragging to
                // (400, 300) moves the dialog to (350, 270).
                dragDelta.x = dialog.getX() - event.getScreenX();
                dragDelta.y = dialog.getY() - event.getScreenY();
            }
        });
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                dialog.setX(event.getScreenX() + dragDelta.x);
                dialog.setY(event.getScreenY() + dragDelta.y);
            }
        });

        // Set the button types.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        // The custom OK type carries OK_DONE and is matched by identity in the result converter;
        // Cancel uses the built-in type.
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create the fields and labels
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20, 150, 10, 10));

        // Get the values from the properties (if any)
        String proxyPasswordProp = (props.getSystemProp("proxy_password") == null) ? "" : props.getSystemProp("proxy_password");
        PasswordField proxyPassword = new PasswordField();
        proxyPassword.setText(proxyPasswordProp);
        proxyPassword.setAccessibleText("Proxy Password");

        gridPane.add(createLabel("Proxy Host:"), 0, 0);

        TextField proxyHostField = createTextField("proxy_host");
        proxyHostField.setAccessibleText("Proxy host");
        gridPane.add(proxyHostField, 1, 0);

        gridPane.add(createLabel("Proxy Port:"), 0, 1);

        TextField proxyPortField = createTextField("proxy_port");
        proxyPortField.setAccessibleText("Proxy port");
        gridPane.add(proxyPortField, 1, 1);

        gridPane.add(createLabel("Proxy User:"), 0, 2);

        TextField proxyUserField = createTextField("proxy_user");
        proxyUserField.setAccessibleText("Proxy user");
        gridPane.add(proxyUserField, 1, 2);

        gridPane.add(createLabel("Proxy Password:"), 0, 3);

        gridPane.add(proxyPassword, 1, 3);

        dialogPane.setContent(gridPane);

        // Only the OK button yields a Properties object; Cancel or closing the dialog yields null,
        // which showAndWait reports as an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                Properties properties = new Properties();
                // Every field is stored, so a cleared field writes an empty string instead of
                // removing the setting.
                properties.setProperty("proxy_host", proxyHostField.getText());
                properties.setProperty("proxy_port", proxyPortField.getText());
                properties.setProperty("proxy_user", proxyUserField.getText());
                properties.setProperty("proxy_password", proxyPassword.getText());

                return properties;
            }
            return null;
        });

        Stage launcherStage = getStage();
        // Placed at a fixed offset of 68 by 118 pixels from the launcher window's top-left corner.
        dialog.setX(launcherStage.getX() + 68);
        dialog.setY(launcherStage.getY() + 118);

        Optional<Properties> result = dialog.showAndWait();

        // Each entry is written through props; a LaunchException from any write ends the loop and
        // reaches the caller, with earlier keys already written.
        if (!result.equals(Optional.empty())) {
            Properties properties = result.get();
            Set<String> keySet = properties.stringPropertyNames();

            for (String key : keySet) {
                props.updateSystemProperty(key, properties.getProperty(key));
            }
        }
    }

    private TextField createTextField(String propName) {
        String propValue = props.getSystemProp(propName);
        // A missing setting shows as an empty field.
        propValue = (propValue == null) ? "" : propValue;

        TextField field = new TextField();
        field.setText(propValue);
        field.setPrefWidth(600);

        return field;
    }

    private Label createLabel(String text) {
        Label label = new Label(text);
        // The style class lets application.css style these labels apart from the rest.
        label.getStyleClass().add("settings-label");

        return label;
    }

    private void updateProgress(double progress, String message) {
        // Looks the reset controls up in the live scene, which is why reset posts its calls with
        // runLater; for example, 33 sets the bar to 0.33.
        ProgressBar progressBar = getNode(RESET_PROGRESS, ProgressBar.class);
        Text text = getNode(RESET_STATUS_TEXT, Text.class);
        // Callers pass a percentage, which the bar needs as 0..1.
        progressBar.setProgress(progress / 100);
        text.setText(message);
    }

    //---------------------------------------------------
    // End Launcher settings dialog code.
    //---------------------------------------------------

    //---------------------------------------------------
    // SQUISH SOURCE SETTING CODE
    // 1) Basic tie between drop-down and properties setup is call to setSourceFromDatabase(database) in ComboBox listener.
    // 2) Instance drop-down list is updated with call to updateInstanceDropdown().
    //---------------------------------------------------

    private boolean setSourceFromDatabase(String databaseName) {
        // Returns true only when it has called setSelectedSource; a null or blank name returns
        // false without logging.
        if (databaseName != null && !databaseName.isBlank()) {
            // Configured database names are compared in upper case, so "sales" matches "SALES".
            String parsedName = databaseName.toUpperCase();
            String islandName = null;

            //  if currentSource is null, need to default to a source.  Call is slightly different!
            boolean setupInitialSource = (currentIslandUrl == null);

            // While no island URL is set, the name from getInitialSource is applied directly; a
            // null result falls through to the "no island" log and returns false.
            try {
                LogUtils.getLog().logLauncher("-------------- Set Source from Database STARTED ---------------");
                List<String> configuredDatabases = props.getConfiguredDatabases();
                if (setupInitialSource) {
                    // LOCATE A NAME
                    islandName = getInitialSource(databaseName);
                    if (islandName != null) {
                        setSelectedSource(islandName, false);
                        LogUtils.getLog().logLauncher("-------------- Set Source from Database FINISHED.  Initial Island set as :" + islandName);
                        return true;
                    }
                }
                else {
                    // check if database has configured source, if so then update launcher according to source
                    if (configuredDatabases.contains(parsedName)) {
                        // Example: current URL X and "sales" configured for island East with URL
                        // Y; since Y differs from X, East is selected and true returned. If East's
                        // URL equals X, the call falls through, logs that no island was found and
                        // returns false.
                        islandName = props.getDatabaseIsland(parsedName);
                        if (islandName != null && !props.getIslandUrl(islandName).equals(currentIslandUrl)) {
                            setSelectedSource(islandName, false);
                            LogUtils.getLog().logLauncher("-------------- Set Source from Database FINISHED.  Database '" + parsedName + "' configured for island: " + islandName);
                            return true;
                        }
                    }
                    else if (configuredDatabases.contains("ALLOW_ALL_DATABASES")) {
                        // The ALLOW_ALL_DATABASES island is applied even when it is already
                        // current, so this branch returns true whenever its steps succeed.
                        islandName = props.getDatabaseIsland("ALLOW_ALL_DATABASES");
                        setSelectedSource(islandName, false);
                        LogUtils.getLog().logLauncher("-------------- Set Source from Database FINISHED. '" + parsedName + "' was not configured, island set from ALLOW_ALL_DATABASES as :" + islandName);
                        return true;
                    }
                }
                LogUtils.getLog().logLauncher("-------------- Set Source from Database FINISHED. No island was found, source has not been updated. -------------------");
            } catch (LaunchException e) {
                // Failures to read settings or to log are logged at WARNING and reported as false.
                logException("Exception setting source from database", Level.WARNING, e);
            }
        }
        return false;
    }

    /**
     * Picks an island in three tiers, where the first match wins: the database's own island, then
     * the ALLOW_ALL_DATABASES island, then the first configured island.
     */
    private String getInitialSource(String databaseName) throws LaunchException {
        String parsedName = databaseName.toUpperCase();
        String islandName = null;
        List<String> configuredDatabases = props.getConfiguredDatabases();

        if (configuredDatabases.contains(parsedName)) {
            // Database was found
            islandName = props.getDatabaseIsland(parsedName);
            LogUtils.getLog().logLauncher("--- Initial island set as " + islandName + " configured for " + parsedName);
        }
        else if (configuredDatabases.contains("ALLOW_ALL_DATABASES")) {
            // Use the island configured for ANY database
            islandName = props.getDatabaseIsland("ALLOW_ALL_DATABASES");
            LogUtils.getLog().logLauncher("--- Initial island set as as the ALLOW_ALL_DATABASES island: " + islandName);
        }
        else {
            // If the above two options fail, use the first island found.  There has to be one!

            if (props.getIslands().isEmpty()) {
                String message = "There are no islands defined!";
                LogUtils.getLog().logLauncher(message);
                // With no islands the launcher logs the message and ends the JVM with code 1, so
                // the get(0) below is not reached on an empty list.
                System.exit(1);
            }

            islandName = props.getIslands().get(0);
            LogUtils.getLog().logLauncher("--- Initial island set as as the first configured island: " + islandName);
        }

        return islandName;
    }

    // Clears out contents of database list.
    public static void clearDatabaseList() {
        try {
            // A failure to clear is logged at WARNING and not thrown.
            props.clearDatabases();
        } catch (LaunchException e) {
            String message = "Error clearing databases.";
            logException(message, Level.WARNING, e);
        }
    }

    private void updateDatabases() {
        // Example: ["B", "A"] writes sso_database.0 = "B" and sso_database.1 = "A"; an empty list
        // writes nothing.
        if (!databaseList.isEmpty()) {
            for (int i = 0; i < databaseList.size(); i++) {
                updateSystemProperty("sso_database." + i, databaseList.get(i));
            }
        }
    }

    // Updates a system property, logging any failure.
    private void updateSystemProperty(String property, String value) {
        try {
            // Failures are logged at WARNING and not thrown, so callers keep going.
            props.updateSystemProperty(property, value);
        } catch (LaunchException e) {
            String message = "Error updating property (" + property + ", " + value + ")";
            logException(message, Level.WARNING, e);
        }
    }

    //---------------------------------------------------
    // HELPER METHODS FOR ACCESSING DATA OUT OF THE INSTANCE MAP
    //---------------------------------------------------
    public static String getLocalProperty(String propName, String instance) {
        // Looks the instance up by name in the shared map and reads one of its properties.
        return instanceMap.get(instance).getProperty(propName);
    }

    public static InstanceInfo getServerInstanceInfo(String instance) {
        return instanceMap.get(instance);
    }
    // END - HELPER METHODS

    //---------------------------------------------
    // Methods dealing with support for islands.
    //---------------------------------------------
    public static void setSelectedSource(String islandName, boolean updateDropdown) {
        // The URL is read from settings for the given island name and stored with the name.
        currentIslandUrl = props.getIslandUrl(islandName);
        currentIslandName = islandName;
        if (updateDropdown) {
            // When requested, the island dropdown is moved to match; in dev mode, where
            // IslandChangeListener is attached, selecting a different item also makes that
            // listener reload the instance list.
            ComboBox<String> islandDropdown = getNode(ISLAND_DROPDOWN, ComboBox.class);
            islandDropdown.getSelectionModel().select(islandName);
        }
        if (isDevLauncher) {
            // The instance label follows the island only in dev mode, where the island dropdown is
            // shown.
            updateInstanceStatus(currentIslandName);
        }
    }

    public static Map<String, InstanceInfo> getInstanceMap() {
        return instanceMap;
    }

    public static String getSystemProp(String propertyName) {
        return props.getSystemProp(propertyName);
    }

    // Determine whether or not obfuscation will be used.
    public static boolean relaxObfuscation() {
        // True only when the setting is exactly "1"; a missing setting or any other value gives
        // false.
        String relaxProperty = LaunchMain.getSystemProp("relax_obfuscation");
        return relaxProperty != null && relaxProperty.equals("1");
    }

    //Logs exception message
    private static void logException(String message, Level level, Exception e) {
        try {
            // In dev mode a failure to log is rethrown as a RuntimeException; otherwise it is
            // dropped.
            LogUtils.getLog().logLauncherError(message, level, e);
        } catch (LaunchException e1) {
            // For dev, it is important to know this did not work.
            // If not in dev, this isn't expected to have an issue.
            if (isDevLauncher) {
                throw new RuntimeException("Error logging exception message: " + e.getMessage(), e1);
            }
        }
    }

    public static String getCurrentSourceUrl() {
        return currentIslandUrl;
    }

    public static String getCurrentIslandName() {
        return currentIslandName;
    }

    /**
     * Callback run once, on the FX thread, when the update task succeeds or fails.
     */
    public interface InitCompletionHandler {
        void complete();
    }

    /**
     * Attached only in dev mode, by setupIslandDropdown, after its first selection.
     */
    private class IslandChangeListener implements ChangeListener<String> {

        @Override
        public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
            // Null or blank values are ignored.
            if (newValue != null && !newValue.isBlank()) {

                setSelectedSource(newValue, false);
                // The order matters: the island is set before the instance list is reloaded, and
                // the list is reloaded before the dropdown is refilled from the instance map.
                props.updateLocalInstanceList();
                updateInstanceDropdown();
            }
        }
    }

    /**
     * Attached in setupDatabaseDropdown after the initial value is set, so it handles only later
     * choices of a database.
     */
    private class DatabaseChangeListener implements ChangeListener<String> {

        /**
         * Set while one change is being handled. updateDatabaseDropdown clears and refills the
         * items, which fires this listener again. A nested call skips its body and leaves the
         * flag set; only the outer call clears it.
         */
        private boolean isChanging = false;

        @Override
        public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
            if (!isChanging) {
                if (newValue != null && !newValue.isBlank()) {
                    // The launch button is disabled while the change is processed and enabled
                    // again at the end. Example: with ["A", "B", "C"] and " b " typed, the trimmed
                    // "b" matches "B" at position 1 case-insensitively; that entry is removed,
                    // giving ["b", "A", "C"].
                    isChanging = true;
                    disableLaunchButton(true);
                    String value = newValue.trim();
                    int position = positionOfValue(value);
                    if (position > -1) {
                        databaseList.remove(position);
                    }
                    // Put the database in the first position
                    databaseList.add(0, value);
                    if (!isDevLauncher) {
                        // The instance list is reloaded and the dropdown refilled only when the
                        // island actually changed.
                        if (setSourceFromDatabase(value)) {
                            props.updateLocalInstanceList();
                            updateInstanceDropdown();
                        }
                    }
                    // Refilling the items and selecting the first fires this listener again, and
                    // isChanging makes that nested call return at once.
                    updateDatabaseDropdown();
                    // Saved after reordering, so sso_database.0 holds the database just chosen.
                    updateDatabases();
                    disableInstanceDropdown(false);
                    disableLaunchButton(false);
                }
                else {
                    // An empty or blank database name disables both the instance dropdown and the
                    // launch button.
                    disableInstanceDropdown(true);
                    disableLaunchButton(true);
                }
                isChanging = false;
            }
        }

        private void updateDatabaseDropdown() {
            ComboBox<String> databaseDropdown = getNode(DATABASE_DROPDOWN, ComboBox.class);
            databaseDropdown.getItems().clear();
            databaseDropdown.getItems().addAll(databaseList);
            // Selects the first entry, which is the database just moved to the front.
            databaseDropdown.getSelectionModel().selectFirst();
        }

        private int positionOfValue(String value) {
            for (int i = 0; i < databaseList.size(); i++) {
                // The match ignores case, so names that differ only in case count as the same
                // database; -1 means the name is absent.
                if (value.equalsIgnoreCase(databaseList.get(i))) {
                    return i;
                }
            }
            return -1;
        }
    }

    // class to store the drag offset of the mouse cursor
    private class Delta {
        /**
         * Offsets from the pointer to the dialog's corner, set on mouse press and added back on
         * each drag.
         */
        double x;
        double y;
    }
}
