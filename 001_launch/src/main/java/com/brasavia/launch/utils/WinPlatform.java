/*
 * Windows implementation of the platform operations. The constructor maps os.name to a Version,
 * and getLogDirectoryRoot uses that Version to choose a data directory for log files.
 * getIORedirectString builds a shell redirection into a per-minute log file under that root and
 * the selected instance directory. Commands run through cmd.exe and paths use backslashes.
 * updateBatchFiles refreshes the launcher batch files when their checksums differ from the copies
 * published under the base URL.
 */
package com.brasavia.launch.utils;

import com.brasavia.launch.ui.LaunchMain;
import com.brasavia.launch.update.Updater;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class WinPlatform extends BsiPlatform {

    protected enum Version {
        UNKNOWN,
        WIN9X,
        WINNT,
        WIN2K,
        WINXP,
        VISTA,
        WIN7,
        WIN8,
        WIN10
    }

    /**
     * Maps os.name prefixes to versions; filled once in the static block below.
     */
    protected static final HashMap<String, Version> versions;

    /**
     * Set once by determineOS during construction and read by getLogDirectoryRoot.
     */
    protected Version version;

    static {
        versions = new HashMap<>();
        versions.put("Windows 98", Version.WIN9X);
        versions.put("Windows NT", Version.WINNT);
        versions.put("Windows 2000", Version.WIN2K);
        versions.put("Windows XP", Version.WINXP);
        versions.put("Windows Vista", Version.VISTA);
        versions.put("Windows 7", Version.WIN7);
        versions.put("Windows 8", Version.WIN8);
        versions.put("Windows 10", Version.WIN10);
    }

    public WinPlatform() throws LaunchException {
        determineOS();
    }

    private String getOSName() {
        return System.getProperty("os.name");
    }

    /**
     * Matches by prefix against each key. "Windows 10" maps to WIN10, while a name such as
     * "Windows 11" matches no key and stays UNKNOWN.
     */
    private void determineOS() {
        String name = getOSName();
        version = Version.UNKNOWN;
        for (String prefix : versions.keySet()) {
            if (name.startsWith(prefix))
                version = versions.get(prefix);
        }
    }

    @Override
    public String convertLocalDirectoryString(String localFileDirectory) {
        // Only forward slashes change, so "a/b/c" becomes "a\b\c".
        return localFileDirectory.replace("/", "\\");
    }

    @Override
    public String getExeExt() {
        return ".exe";
    }

    @Override
    public void executeCommand(String launchCommand, String appName, String directory) throws LaunchException {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();

            // cmd /c terminates after the command has run
            processBuilder.command("cmd.exe", "/c", launchCommand);

            // The process is started and not waited on; its exit status is never read.
            processBuilder.start();
        }
        catch (IOException e) {
            throw new LaunchException("Unable to launch process with command: " + launchCommand, "Please contact BSI support.", e);
        }
    }

    @Override
    public String getShortName() {
        return "win";
    }

    @Override
    public void updateFilePermissions(String path) {
        // Do nothing here, no file permissions in windows.
    }

    @Override
    public String getJreBinPath(String instance) throws LaunchException {
        return Updater.getCurrentBsiJreDirectory() + "/bin/java";
    }

    @Override
    public boolean isWindows() {
        return true;
    }

    @Override
    public String getPlatformJarList(String instance) {
        return LaunchMain.getServerInstanceInfo(instance).getWinJarListString();
    }

    @Override
    protected String getIORedirectString() {
        SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm");
        String dateString = fileDateFormat.format(new Date());
        // The log directory is the log root plus the selected instance directory, and it is
        // created below if missing.
        String bsiLogDirectory = getLogDirectoryRoot().getAbsolutePath() + "\\" + Updater.getSelectedInstanceDirectory();
        // The file name carries the date down to the minute, followed by _bsi_client.log.
        // processSpacesInPath is applied only to this file path; the directory is created from the
        // unprocessed path.
        String bsiLogFilePath = bsiLogDirectory + "\\" + dateString + "_bsi_client.log";
        bsiLogFilePath = processSpacesInPath(bsiLogFilePath);
        FileUtils.createIfNotExists(new File(bsiLogDirectory));
        // Sends standard output to the file and standard error to the same place, in cmd.exe
        // syntax.
        return "> " + bsiLogFilePath + " 2>&1";
    }

    @Override
    public File getLogDirectoryRoot() {
        // Tries the shared data folder for the detected version, then the matching folder under
        // the home directory, then C:\. Any version other than XP, Vista, 7, 8 and 10 leaves
        // appData null at both steps and falls straight to C:\. The result is always a fixed
        // subfolder of whichever root wins.
        File appData = null;
        if (version == Version.WINXP)
            appData = new File("C:\\Documents and Settings\\All Users\\Application Data");
        else if (version == Version.VISTA || version == Version.WIN7 || version == Version.WIN8 || version == Version.WIN10)
            appData = new File("C:\\Users\\Default\\AppData\\Roaming");

        // If the root app data directory doesn't exist, let's try the home directory
        if (appData == null || !appData.exists() || !isDirectoryWritable(appData)) {
            File homeDirectory = getHomeDirectory();
            if (version == Version.WINXP)
                appData = new File(homeDirectory, "Application Data");
            else if (version == Version.VISTA || version == Version.WIN7 || version == Version.WIN8 || version == Version.WIN10)
                appData = new File(homeDirectory, "AppData\\Roaming");
        }

        // If appdata still doesn't exists, let's pretty much give up and write to the root of c:\
        if (appData == null || !appData.exists() || !isDirectoryWritable(appData))
            appData = new File("C:\\");

        return new File(appData, "BSI");
    }

    /**
     * Probes by creating and then deleting a marker file. Any exception, including the one thrown
     * for a failed delete, counts as not writable.
     */
    private static boolean isDirectoryWritable(File dir) {

        // If it doesn't even exist, it can't be writable
        if (!dir.exists())
            return false;

        // Make a temp file in this directory, and then delete it
        try {
            File tmpFile = new File(dir, "._bsi_write_test");
            // Removes any leftover marker first, because createNewFile returns false for an
            // existing file and the directory would then be reported unwritable.
            tmpFile.delete();
            boolean couldCreate = tmpFile.createNewFile();

            //If we couldn't create a file in the directory, let's consider it unwritable
            if (!couldCreate)
                return false;

            // Delete the temp file.
            boolean didDelete = tmpFile.delete();
            if (!didDelete)
                throw new IOException("Error deleting temp file after testing directory writability.");
            else
                return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    @Override
    public String getDirectorySlash() {
        return "\\";
    }

    @Override
    public void updateBatchFiles(String baseUrl) throws LaunchException {
        String batFileName = "run_launcher.bat";
        String newBatFileName = "run_launcher.bat.new";
        String batFileLocation = FileUtils.BSI_ROOT_DIRECTORY + batFileName;
        String newFileLocation = FileUtils.BSI_ROOT_DIRECTORY + newBatFileName;

        // Compares the local batch file with the checksum published at baseUrl plus the file name
        // plus .md5.
        boolean isRunBatFileCurrent = FileUtils.validateChecksum(batFileLocation, baseUrl + batFileName + ".md5");

        File newFile = new File(newFileLocation);
        // A stale file is not overwritten in place; the new copy is downloaded beside it as
        // run_launcher.bat.new. Nothing is fetched while such a copy already exists, and write
        // permission is removed again whether or not the download worked.
        if (!isRunBatFileCurrent && !newFile.exists()) {
            try {
                FileUtils.addFileWritePermission(newFileLocation);
                FileUtils.updateFile(FileUtils.BSI_ROOT_DIRECTORY, baseUrl, batFileName, newBatFileName, "");
            }
            catch (Exception e) {
                LogUtils.getLog().logLauncher("Unable to delete new batch file.  It should be deleted on next launcher bat execution.");
            }

            // Remove the file write permission again.
            FileUtils.removeFileWritePermission(newFileLocation);
        }

        // Check the status of the back up bat file.
        boolean isBackupBatFileCurrent = false;
        String backupBatFile = "no_cert_check_run_launcher.bat";
        String backUpBatFileLocation = FileUtils.BSI_ROOT_DIRECTORY + backupBatFile;
        File backupFile = new File(backUpBatFileLocation);
        // A missing backup file keeps the flag false, so it counts as out of date and is
        // downloaded.
        if (backupFile.exists())
            isBackupBatFileCurrent = FileUtils.validateChecksum(backUpBatFileLocation, baseUrl + backupBatFile + ".md5");

        // Update failures are only logged, and write permission on the backup file is removed
        // afterwards in every case.
        if (!isBackupBatFileCurrent) {
            try {
                FileUtils.addFileWritePermission(backUpBatFileLocation);
                FileUtils.updateFile(FileUtils.BSI_ROOT_DIRECTORY, baseUrl, backupBatFile, "");
            }
            catch (Exception e) {
                LogUtils.getLog().logLauncher("Unable to delete new batch file.  It should be deleted on next launcher bat execution.");
            }

            // Remove the file write permission again.
            FileUtils.removeFileWritePermission(backUpBatFileLocation);
        }
    }
}
