package com.brasavia.launch.utils;

import java.io.File;

/**
 * Platform-specific functionality
 *
 */
public abstract class BsiPlatform 
{
    public abstract boolean isWindows();

    
    public abstract String getExeExt();

    /**
     * By default, just returns the input string
     * @param classpath
     * @return
     */
    public String formatClasspath(String classpath)
    {
        // just return the input string
        return classpath;
    }
    
    public abstract void executeCommand(String launchCommand, String instanceName, String directory) throws LaunchException;
 
    /**
     * Gets the app data directory.  This is different from the install directory.
     * @return
     */
    public File getAppDirectory()
    {
        String dirName = System.getenv("ProgramData");
        if (dirName == null || dirName.equals("")) {
            dirName = System.getenv("ALLUSERSPROFILE");
        }
        return new File(dirName);
    }
    
    /**
     * Get the directory where we are running from.
     *    
     * @return
     */
    public File getInstallDirectory()
    {       
        File here = new File("");
        return here.getAbsoluteFile();
    }
    
    /**
     * Gets directory to use for temporary file storage.
     * @return
     */
    public File getTempFileDirectory()
    {
        return new File(getInstallDirectory(), "temp");
    }
    
    public abstract File getLogDirectoryRoot();
    
    public abstract String getShortName();
    
    public abstract void updateFilePermissions(String directory) throws LaunchException;
    
    /**
     * Get the full path to the JRE bin we need to use, platform-dependent.
     * @param bsiInstance 
     * @return
     */
    public abstract String getJreBinPath(String bsiInstance) throws LaunchException;
    
    public boolean shouldUpdateJre()
    {
        return true;
    }
    
    /**
     * Converts the input file-separated directory string to the local convention, usually "/" or "\"
     *    
     * @param localFileDirectory
     * @return converted string
     */
    public String convertLocalDirectoryString(String localFileDirectory)
    {
        // Default is to just return the directory
        return localFileDirectory;
    }
    
    /**
     * Use this if a string may have spaces, e.g. directory
     * @param filePath
     * @return
     */
    public String processSpacesInPath(String filePath) 
    {
        // Quote file paths with spaces
        if (filePath.contains(" ")) {
            filePath = "\"" + filePath + "\"";
        }
        
        return filePath;
    }
    
    public abstract String getPlatformJarList(String instanceName);
    
    /**
     * Get the string to redirect IO in commands we want to execute from the Launcher
     * @return
     */
    protected abstract String getIORedirectString();
    
    public abstract String getDirectorySlash();
    
    /**
     * Update any required batch files per install.
     * @param baseUrl
     * @throws LaunchException 
     */
    public abstract void updateBatchFiles(String baseUrl) throws LaunchException;


    public File getHomeDirectory()
    {
        return new File(System.getProperty("user.home"));
    }
    
    public String processVmArgs(String vmArgs, String instance)
    {
        // Do nothing by default
        return vmArgs;
    }
}
