/*
 * Connects the launcher window's FXML buttons and key handlers to launcher actions. Launch actions
 * wrap the selected instance in a LaunchTask and pass it to executeLaunch, which disables the
 * database dropdown, instance dropdown, SSO checkbox and the pressed button while the task runs,
 * then re-enables them whether it succeeds or fails. Each key handler mirrors its click action and
 * fires on SPACE or ENTER. Window, settings and reset actions go through LaunchMain's shared
 * instance.
 */
package com.brasavia.launch.ui;

import com.brasavia.launch.utils.LaunchBsiTask;
import com.brasavia.launch.utils.LaunchEngageTask;
import com.brasavia.launch.utils.LaunchException;
import com.brasavia.launch.utils.LaunchTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Controller Class associated with our FXML document.  Any time the javaFX app is altered by user (moving ui, minimizing, settings etc), then that has to be communicated to the JavaFX application thread.
 */
public class LaunchController {
    /**
     * On a key-typed event the key code is UNDEFINED and Enter arrives only as this character, so
     * launchClientKey checks it alongside the pressed-key codes.
     */
    private static final String RETURN_CHAR = "\r";

    //--------------------------------------------------------
    //Launcher Window Methods
    //--------------------------------------------------------

    @FXML
    public void exit() {
        // Ends the JavaFX application, which closes the launcher window.
        Platform.exit();
    }

    @FXML
    public void minimize() {
        LaunchMain.instance().getStage().setIconified(true);
    }


    //--------------------------------------------------------
    //Launcher Functionality
    //--------------------------------------------------------

    @FXML
    void launchClient() throws LaunchException {
        String selectedInstance = LaunchMain.getSelectedInstance();
        // The instance is recorded before the task is built, so it stays recorded even if the
        // launch later fails.
        LaunchMain.addLaunchedInstance(selectedInstance);

        LaunchTask task = new LaunchBsiTask(selectedInstance);
        executeLaunch(task, "#LaunchButton");
    }

    //--------------------------------------------------------
    //Task Handler Methods
    //--------------------------------------------------------

    private void executeLaunch(LaunchTask task, String actionbutton) {

        // Looked up once and captured by all three handlers, so the same button that started the
        // task is the one disabled and re-enabled.
        Button button = LaunchMain.getNode(actionbutton, Button.class);

        //When task starts
        task.setOnRunning((WorkerStateEvent runningEvent) -> {
            // These handlers receive worker state events, which JavaFX delivers on the application
            // thread, so controls can be changed here directly.
            ComboBox databaseDropdown = LaunchMain.getNode("#DatabaseDropdown", ComboBox.class);
            databaseDropdown.setDisable(true);

            ComboBox dropdownComboBox = LaunchMain.getNode("#InstanceDropdown", ComboBox.class);
            dropdownComboBox.setDisable(true);

            CheckBox ssoCheckBox = LaunchMain.getNode("#SsoCheckbox", CheckBox.class);
            ssoCheckBox.setDisable(true);

            // Disabling the button blocks a second launch of the same task while this one is
            // running.
            button.setDisable(true);

        });

        //When task completes successfully
        task.setOnSucceeded((WorkerStateEvent successEvent) -> {
            //Re-enable buttons when task completes
            ComboBox databaseDropdown = LaunchMain.getNode("#DatabaseDropdown", ComboBox.class);
            databaseDropdown.setDisable(false);

            ComboBox dropdownComboBox = LaunchMain.getNode("#InstanceDropdown", ComboBox.class);
            dropdownComboBox.setDisable(false);

            CheckBox ssoCheckBox = LaunchMain.getNode("#SsoCheckbox", CheckBox.class);
            ssoCheckBox.setDisable(false);

            button.setDisable(false);
            // Only the success path returns focus to the button, so keyboard users can launch
            // again with SPACE or ENTER.
            button.requestFocus();

        });

        //When task fails
        task.setOnFailed((WorkerStateEvent failureEvent) -> {
            //Re-enable controls when task fails
            ComboBox databaseDropdown = LaunchMain.getNode("#DatabaseDropdown", ComboBox.class);
            databaseDropdown.setDisable(false);

            ComboBox dropdownComboBox = LaunchMain.getNode("#InstanceDropdown", ComboBox.class);
            dropdownComboBox.setDisable(false);

            CheckBox ssoCheckBox = LaunchMain.getNode("#SsoCheckbox", CheckBox.class);
            ssoCheckBox.setDisable(false);

            // Unlike the success path, no focus is requested after a failure.
            button.setDisable(false);
        });

        // Each launch gets its own one-thread pool. shutdown lets the already queued task run to
        // completion but refuses new work, so the pool's thread ends once the task finishes.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(task);

        //shutdown service once task is complete
        executorService.shutdown();
    }

    @FXML
    void launchClientKey(KeyEvent event) throws LaunchException {
        KeyCode code = event.getCode();
        String character = event.getCharacter();

        // Pressing ENTER matches on the key code; typing ENTER gives code UNDEFINED with character
        // "\r" and is matched by the third test. Either way launchClient runs.
        if (code.equals(KeyCode.SPACE) || code.equals(KeyCode.ENTER) || character.equals(RETURN_CHAR)) {
            launchClient();
        }
    }

    @FXML
    void launchEngage() {
        String selectedInstance = LaunchMain.getSelectedInstance();
        LaunchTask task = new LaunchEngageTask(selectedInstance);
        executeLaunch(task, "#LaunchEngageButton");
    }

    @FXML
    void launchEngageKey(KeyEvent event) {
        KeyCode code = event.getCode();
        // Unlike launchClientKey, this handler does not check the typed character, so only events
        // that carry the SPACE or ENTER code trigger it.
        if (code.equals(KeyCode.SPACE) || code.equals(KeyCode.ENTER)) {
            launchEngage();
        }
    }

    //--------------------------------------------------------
    //Accessibility and Button Methods
    //--------------------------------------------------------

    @FXML
    void exitKey(KeyEvent event) {
        KeyCode code = event.getCode();
        if (code.equals(KeyCode.SPACE) || code.equals(KeyCode.ENTER)) {
            exit();
        }
    }


    @FXML
    public void minimizeKey(KeyEvent event) {
        KeyCode code = event.getCode();
        if (code.equals(KeyCode.SPACE) || code.equals(KeyCode.ENTER)) {
            minimize();
        }
    }

    @FXML
    void emailSupportKey(KeyEvent event) {
        KeyCode code = event.getCode();
        if (code.equals(KeyCode.SPACE) || code.equals(KeyCode.ENTER)) {
            emailSupport();
        }
    }


    @FXML
    void launchUserGuideKey(KeyEvent event) {
        KeyCode code = event.getCode();
        if (code.equals(KeyCode.SPACE) || code.equals(KeyCode.ENTER)) {
            launchUserGuide();
        }
    }

    //--------------------------------------------------------
    // Accessibility and Reset Button Functionality
    //--------------------------------------------------------

    @FXML
    void emailSupport() {
        // Hands the mail link to the platform's host services, which open it in the system mail
        // client.
        LaunchMain.instance().getHostServices().showDocument("mailto:support@helpdesk.example");
    }


    @FXML
    void launchUserGuide() {
        LaunchMain.instance().getHostServices().showDocument("https://userguide.example/page/guide");
    }


    @FXML
    void resetBsiInstaller() {
        // The database list is cleared before the main window resets.
        LaunchMain.clearDatabaseList();
        LaunchMain.instance().reset();
    }


    @FXML
    void resetBsiInstallerKey(KeyEvent event) {
        KeyCode code = event.getCode();
        if (code.equals(KeyCode.SPACE) || code.equals(KeyCode.ENTER)) {
            resetBsiInstaller();
        }
    }

    //--------------------------------------------------------
    // Settings and Instance Dropdown Keyboard Accessibility Methods
    //--------------------------------------------------------
    @FXML
    void showSettingsDialog() throws LaunchException {
        LaunchMain.instance().showSettingsDialog();
    }


    @FXML
    void showSettingsDialogKey(KeyEvent event) throws LaunchException {
        KeyCode code = event.getCode();
        if (code.equals(KeyCode.SPACE) || code.equals(KeyCode.ENTER)) {
            showSettingsDialog();
        }
    }

    @FXML
    void instanceMenuKey(KeyEvent event) {
        KeyCode code = event.getCode();
        if (code.equals(KeyCode.SPACE) || code.equals(KeyCode.ENTER)) {
            // The lookup can return null when no node has this id, which the check below guards
            // against.
            ComboBox<String> comboBox = LaunchMain.getNode("#InstanceDropdown", ComboBox.class);

            if (comboBox != null) {
                // Toggles the dropdown, so one key press opens the list and the next closes it.
                if (comboBox.isShowing()) {
                    comboBox.hide();

                } else {
                    comboBox.show();
                }
            }
        }
    }


}
