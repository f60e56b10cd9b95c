/*
 * Starts the Cleaner program in silent mode to update both the launcher JRE and the BSI JRE. It
 * runs with the first JRE in Updater's ordered map of the jre/ folder. call() wraps
 * launchJreUpdater, logs failures and writes them to the launcher status label, and returns true
 * only if the command reached executeCommand.
 */
package com.brasavia.launch.utils;

import com.brasavia.launch.ui.LaunchMain;
import com.brasavia.launch.update.JreVersionData;
import com.brasavia.launch.update.Updater;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

public class LaunchJreUpdateCheckTask extends LaunchTask
{
    
    public LaunchJreUpdateCheckTask()
    {
        
    }
    
    @Override
    protected Boolean call() throws Exception 
    {                    
        Boolean success = false;
        
        try {
            launchJreUpdater();
            success = true;
        } catch(LaunchException e) {
            
            try {
                LogUtils.getLog().logLauncherError("Error encountered", Level.SEVERE, e);
            } catch (LaunchException e2) {
                LaunchMain.getLaunchStatus().setText("Error generating log");
            }
            
            LaunchMain.getLaunchStatus().setText(e.getDescription() + ". " + e.getSuggestedSolution());
                                    
        } catch(Exception ex) {
            LogUtils.getLog().logLauncherError("Error encountered", Level.SEVERE, ex);
            
            LaunchMain.getLaunchStatus().setText(ex.getMessage());
        }
        
        return success;        
    }
    
    public void launchJreUpdater() throws LaunchException
    {
        LogUtils.getLog().logLauncher("Launching JRE updater for instances");
                
        BsiPlatform platform = FileUtils.getPlatform();
        
        // Automatically just use the most current JRE in the launcher jre folder
        File[] dirArray = Updater.getArrayOfLauncherJreDirectories(new File("jre/"));
        
        Map<JreVersionData,File> jreVersionMap = Updater.getOrderedJavaVersionMap(dirArray, true);
        
        // An empty jre/ folder leaves the map empty, so next() throws NoSuchElementException,
        // which call()'s general catch handles.
        File mostCurrentJreDir = jreVersionMap.entrySet().iterator().next().getValue();
        
        String launchCommand = buildLaunchCommand(mostCurrentJreDir.getAbsolutePath());
         
        LogUtils.getLog().logLauncher("Launching with command: " + launchCommand);
        
        // Launch Updater!
        platform.executeCommand(launchCommand, "JRE_Updater", "");
    }
    
    /**
     * Builds the command line args for launching the Cleaner as JRE updater.
     *    
     * @return
     */
    private String buildLaunchCommand(String jrePath)
    {        
        BsiPlatform platform = FileUtils.getPlatform();
            
        String exeExt = platform.getExeExt();
        
        String classpath = platform.formatClasspath("cleaner.jar");
        
        // Example: a JRE at /opt/launcher/jre/jdk with an empty exe extension gives
        // /opt/launcher/jre/jdk/bin/java, which gets quotes only if it contains a space.
        String binPath = platform.processSpacesInPath(jrePath + "/bin/java" + exeExt);
        
        // Classpath
        String launchCommand = binPath + " -cp " +
                classpath + " com.brasavia.launch.clean.Cleaner -silent -updateLauncherJre -updateBsiJre";
        
        // No restart flag or instance directories follow the three switches. The whole command
        // goes through the platform's directory-string conversion, which the base class leaves
        // unchanged.
        launchCommand = platform.convertLocalDirectoryString(launchCommand);
                
        return launchCommand;
    }
}
