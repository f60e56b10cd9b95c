/*
 * Background task for launching Engage for one instance. It reports errors the same way as the
 * other launch tasks: failures are logged and posted to the status label through
 * Platform.runLater. Because launchEngage has an empty body, call() reaches success = true and
 * returns true.
 */
package com.brasavia.launch.utils;

import com.brasavia.launch.ui.LaunchMain;

import java.util.logging.Level;

import javafx.application.Platform;

/**
 * Task for launching Engage.
 *
 */
public class LaunchEngageTask extends LaunchTask
{
    public String instanceName;
    
    public LaunchEngageTask(String instanceName)
    {
        this.instanceName = instanceName;
    }
    
    @Override
    protected Boolean call() throws Exception 
    {                    
        Boolean success = false;
        
        try {
            launchEngage(instanceName);
            success = true;
        } catch(LaunchException e) {
            
            try {
                // If logging itself fails, the queued "Error generating log" text is overwritten
                // by the exception text posted next.
                LogUtils.getLog().logLauncherError("Error encountered launching Engage", Level.SEVERE, e);
            } catch (LaunchException e2) {
                Platform.runLater(() -> LaunchMain.getLaunchStatus().setText("Error generating log"));
            }
            
            Platform.runLater(() -> LaunchMain.getLaunchStatus().setText(e.getDescription() + ". " + e.getSuggestedSolution()));
                                    
        } catch(Exception ex) {
            LogUtils.getLog().logLauncherError("Error encountered", Level.SEVERE, ex);
            
            Platform.runLater(() -> LaunchMain.getLaunchStatus().setText(ex.getMessage()));
        }
        
        return success;
    }
    
    /**
     * Launch Engage. Currently does nothing.
     * @param instance 
     */
    public static void launchEngage(String instance) throws LaunchException
    {
    }
}
