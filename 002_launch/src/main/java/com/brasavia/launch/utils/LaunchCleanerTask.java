/*
 * Starts the separate Cleaner program for a set of instances, using the java binary of the JRE
 * that comes first in Updater's ordered map of the launcher's jre/ folder. call() wraps
 * launchCleaner, logs failures and writes them to the launcher status label, and returns whether
 * the command reached the platform. buildLaunchCommand produces positional arguments in a fixed
 * order: restart flag, unpack-JRE flag, then each instance directory.
 */
package com.brasavia.launch.utils;

import com.brasavia.launch.ui.LaunchMain;
import com.brasavia.launch.update.JreVersionData;
import com.brasavia.launch.update.Updater;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Task for launching cleaner.
 *
 */
public class LaunchCleanerTask extends LaunchTask
{
    private boolean restart;
    private Set<String> instanceNames;
    
    public LaunchCleanerTask(boolean restart, Set<String> instanceNames)
    {
        this.restart = restart;
        this.instanceNames = instanceNames;
    }
    
    @Override
    protected Boolean call() throws Exception 
    {                    
        Boolean success = false;
        
        try {
            launchCleaner(restart, instanceNames);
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
    
    public void launchCleaner(boolean reset, Set<String> instanceNames) throws LaunchException
    {
        LogUtils.getLog().logLauncher("Launching cleaner for instances: " + instanceNames);
                
        BsiPlatform platform = FileUtils.getPlatform();
        
        // Automatically just use the most current JRE in the launcher jre folder
        File[] dirArray = Updater.getArrayOfLauncherJreDirectories(new File("jre/"));
        
        Map<JreVersionData,File> jreVersionMap = Updater.getOrderedJavaVersionMap(dirArray, true);
        
        // If jre/ holds no JRE directories, the map is empty and next() throws
        // NoSuchElementException. call() catches that as a general exception and shows its
        // message.
        File mostCurrentJreDir = jreVersionMap.entrySet().iterator().next().getValue();
        
        // The restart flag comes from the task's field
        String launchCommand = buildLaunchCommand(restart, instanceNames, mostCurrentJreDir.getAbsolutePath());
        
        LogUtils.getLog().logLauncher("Launching with command: " + launchCommand);
        
        // Launch Cleaner!
        platform.executeCommand(launchCommand, "Cleaner", "");
    }
    
    /**
     * Builds the command line args for launching the Cleaner files.
     *    
     * @return
     */
    private String buildLaunchCommand(boolean restart, Set<String> instanceNames, String jrePath)
    {        
        BsiPlatform platform = FileUtils.getPlatform();
            
        String exeExt = platform.getExeExt();
        
        String classpath = platform.formatClasspath("cleaner.jar");
        
        String binPath = platform.processSpacesInPath(jrePath + "/bin/java" + exeExt);
        
        // Classpath
        String launchCommand = binPath + " -cp " +
                classpath + " com.brasavia.launch.clean.Cleaner";
        
        // Restart after cleanup?
        String restartString = (restart ? " 1" : " 0");
        // Example: restart true with instances A and B gives ... Cleaner 1 0 "dirA" "dirB", where
        // dirA and dirB come from FileUtils.getInstanceDirectory. The directories follow the set's
        // own iteration order.
        launchCommand += restartString;
        
        // Unpack the jre or not?
        String unpackJreString = " 0";
        // The unpack flag is always 0 in this command.
        launchCommand += unpackJreString;
        
        // Instance directories are quoted
        for(String instanceName : instanceNames)
        {
            // Each directory is quoted whether or not it has spaces, unlike the java path, which
            // gets quotes only when needed. An empty set adds no directories.
            launchCommand += " \"" + FileUtils.getInstanceDirectory(instanceName) + "\"";
        }
        
        // This runs on the whole command line, so every path in it, not just the directories, goes
        // through the platform's separator conversion.
        launchCommand = platform.convertLocalDirectoryString(launchCommand);
                
        return launchCommand;
    }
}
