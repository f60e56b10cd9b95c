package com.brasavia.launch.utils;

import java.io.File;

/**
 * Platform abstraction intended to allow platform specific features such as command line calls to be used across numerous platforms when required
 */
public abstract class Platform {

    private String shortName;

    /**
     * Formats a list of classpath items into a compatible platform-specific string
     * (mostly used to differentiate between unix environments that are : delimited and win that is ; delimited)
     * @param classpath the classpath to format
     * @return the formatted classpath
     */
    public String formatClasspath(String classpath) {
        // The base version returns the classpath unchanged; platforms needing a different
        // separator override this.
        return classpath;
    }

    /**
     * Fetches the platform specific executable extension (Unix generally is empty string, Windows is .exe)
     * @return the executable extension
     */
    public abstract String getExeExt();

    /**
     * Executes a command-line call from the Launcher
     * @param classpath the classpath to use
     * @param mainClass the main class
     * @param workingDirectory the working directory
     * @throws LaunchException if anything goes wrong
     */
    public abstract void executeCommand(String classpath, String mainClass, String workingDirectory) throws LaunchException;

    /***
     * Returns the appropriate location on the file system for application specific data, taken from %ProgramData%
     * and falling back to %ALLUSERSPROFILE% when that is not set
     * @return a File representing the root of the app dir
     */
    public File getAppDirectory() {
        String dirName = System.getenv("ProgramData");
        // An empty ProgramData counts as unset, so the fallback variable is read in that case too.
        if (dirName == null || dirName.equals("")) {
            dirName = System.getenv("ALLUSERSPROFILE");
        }
        return new File(dirName);
    }

    /***
     * Returns the bin path for a given JRE directory
     * @return return the full path to the jre bin from the jre root
     */
    public abstract String getJreBinPath(String jreHome);

    /***
     * Returns the appropriate location on the file system to put temporary files such as download caches or staging of the JRE
     * @return a File representing the location of the temp file dir for that os
     */
    public File getTempFileDirectory() {
        // Built from getConfigDirectory(), so a subclass that overrides that method moves the temp
        // folder as well.
        return new File(getConfigDirectory(), "temp");
    }

    /***
     * Returns the appropriate location for the config folder (depending on the platform).
     * @return - a File representing the root of where the config is stored
     */
    public File getConfigDirectory() {
        File here = new File("");
        // An empty path made absolute resolves to the process working directory (the user.dir
        // property), so the config folder, and the temp folder under it, follow wherever the
        // launcher was started from.
        return here.getAbsoluteFile();
    }

    /***
     * Returns the short name for the os/platform
     * @return a string
     */
    public abstract String getShortName();

    /***
     * Whether the JRE should be updated at this point in time
     * @return true if JRE should be updated
     */
    public boolean shouldUpdateJre() {
        // The base version always asks for an update.
        return true;
    }

    /**
     * Marks all the specified file as executable.
     * @param path the location of the parent directory
     * @throws LaunchException - any issues updating permissions
     */
    public abstract void updateFilePermissions(String path) throws LaunchException;
}
