/*
 * Runs as a background JavaFX Task that updates one BSI instance and then starts it as a separate
 * Java process. call() runs Updater.updateBsi before launchApp, so a failed update stops the
 * launch. Errors are logged and shown in the launcher's status label through Platform.runLater,
 * because call() runs off the FX thread. launchApp builds the java command from local and system
 * properties, proxy settings and server-supplied VM arguments, then hands it to the platform's
 * executeCommand.
 */
package com.brasavia.launch.utils;

import com.brasavia.launch.ui.LaunchMain;
import com.brasavia.launch.update.Updater;

import java.util.logging.Level;

import javafx.application.Platform;

/**
 * Task for launching BSI.
 *
 */
public class LaunchBsiTask extends LaunchTask
{
    public String instanceName;
    
    public LaunchBsiTask(String instanceName)
    {
        this.instanceName = instanceName;
    }
    
    @Override
    protected Boolean call() throws Exception 
    {                    
        Boolean success = false;
        
        try {
            Updater.updateBsi(instanceName);
            launchApp(instanceName);
            success = true;
        } catch(LaunchException e) {
            
            try {
                LogUtils.getLog().logLauncherError("Error encountered", Level.SEVERE, e);
            } catch (LaunchException e2) {
                // Both runLater calls are queued in order, so the exception text posted below
                // replaces this message straight away.
                Platform.runLater(() -> LaunchMain.getLaunchStatus().setText("Error generating log"));
            }
            
            Platform.runLater(() -> LaunchMain.getLaunchStatus().setText(e.getDescription() + ". " + e.getSuggestedSolution()));
                                    
        } catch(Exception ex) {
            // A LaunchException from this logging call is not caught here, so call() ends by
            // throwing instead of returning false.
            LogUtils.getLog().logLauncherError("Error encountered", Level.SEVERE, ex);
            
            Platform.runLater(() -> LaunchMain.getLaunchStatus().setText(ex.getMessage()));
        }
        
        return success;
    }
    
    /**
     * Launch BSI via platform-specific command.
     * @param instance 
     */
    public static void launchApp(String instance) throws LaunchException
    {
        LaunchMain.updateLaunchStatus("Launching BSI", 100, instance);
                
        BsiPlatform platform = FileUtils.getPlatform();
        
        String exeExt = platform.getExeExt();
            
        String bsiCfgUrl = LaunchMain.getLocalProperty("bsi_cfg", instance);
        String systemCfgUrl = LaunchMain.getLocalProperty("system_cfg", instance);
        String instanceDirectory = Updater.getSelectedInstanceDirectory();
        
        // Set up proxy info as vm args
        String proxyString = FileUtils.getProxy().getProxyVmArgs();
        
        String classpath = FileUtils.BSI_INSTANCES_DIR + instanceDirectory + "/lib/*";
        
        classpath = platform.formatClasspath(classpath);
        
        boolean isSsoEnabled = false;

        String ssoEnabled = LaunchMain.getSystemProp("sso_enabled");
        // Only the trimmed value "1" turns SSO on; null, "0" or "true" leave it off.
        if(ssoEnabled != null && ssoEnabled.trim().equals("1")) {
        	isSsoEnabled = true;
        }
        
        String selectedDatabase = LaunchMain.getSystemProp("sso_database.0");
        String databaseName = "";
        // With SSO on, the first SSO database is passed as the last program argument. Without it,
        // that argument is empty and the database goes in as the -Dsplashlogindb system property
        // instead.
        if(isSsoEnabled) {
        	databaseName = selectedDatabase;
        }
        else {
        	proxyString += " -Dsplashlogindb=" + selectedDatabase;
        }
          
        String localFileDirectory = FileUtils.getInstanceDirectory(instance);
        String javaBin = platform.getJreBinPath(instance) + exeExt;
                
        // Process file paths with spaces
        // See if full file path has spaces, and if so, put quotes around it.
        javaBin = platform.processSpacesInPath(javaBin);
        // The base processSpacesInPath adds double quotes only when a value contains a space. For
        // example, C:/Program Files/jre/bin/java.exe gets quotes, while /opt/jre/bin/java is left
        // as it is.
        classpath = platform.processSpacesInPath(classpath);
        localFileDirectory = platform.processSpacesInPath(localFileDirectory);
        
        String vmArgs = Props.getBsiVmArgsFromServer();
        
        vmArgs = platform.processVmArgs(vmArgs, instance);
        
        // Platform-specific IO redirect
        String logRedirect = platform.getIORedirectString();
        
        // proxyString follows javaBin with no separator, so every piece added to it starts with a
        // space, as the splashlogindb one does. The order is java, system properties, VM args,
        // classpath, main class, the two config URLs, instance directory, database name and
        // redirect.
        String launchCommand = javaBin + proxyString + " " + vmArgs + " -cp " + classpath + 
                " bsi.client.base.BsiClient " + bsiCfgUrl + " " + 
                systemCfgUrl + " " + localFileDirectory + " " + databaseName + logRedirect;
       
        LogUtils.getLog().log(instance, "Launching with command: " + launchCommand);

        platform.executeCommand(launchCommand, "BSI", instanceDirectory);
    }
}
