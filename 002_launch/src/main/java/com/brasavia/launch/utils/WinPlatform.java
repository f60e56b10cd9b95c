/*
 * Windows-specific launcher platform behaviour. The constructor reads the os.name property to pick
 * a Windows version, and getLogDirectoryRoot uses that version to choose a writable log root.
 * executeCommand runs commands through cmd.exe, and getIORedirectString builds a cmd redirect to a
 * timestamped log file under that root. updateBatchFiles refreshes two launcher batch files whose
 * checksums differ from the server's .md5 files. processVmArgs keeps the JxBrowser verification
 * flag only when JxBrowser 7.34.1 is both installed locally and listed in the instance's jars.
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

    protected static enum Version {
        UNKNOWN,
        WIN9X,
        WINNT,
        WIN2K,
        WINXP,
        VISTA,
        WIN7,
        WIN8,
        WIN10,
        WIN11
    }

    /**
     * Keys are os.name prefixes matched by startsWith in determineOS; none of these keys is a
     * prefix of another, so at most one can match and HashMap iteration order does not affect the
     * result.
     */
    protected static final HashMap<String, Version> versions;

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
        versions.put("Windows 11", Version.WIN11);
    }

    protected Version version;

    /**
     * Removed by processVmArgs unless both JxBrowser 7.34.1 checks pass.
     */
    public static final String JX_BROWSER_VERIFICATION_FLAG = "-Djxbrowser.chromium.verification.off";

    public WinPlatform() throws LaunchException {
        super();
        determineOS();
    }

    private String getOSName() {
        return System.getProperty("os.name");
    }

    /**
     * version stays UNKNOWN when no prefix matches, for example a server edition name that begins
     * differently from every key.
     */
    private void determineOS() {
        String name = getOSName();
        version = Version.UNKNOWN;

        for (String prefix : versions.keySet())
            if (name.startsWith(prefix))
                version = versions.get(prefix);
    }

    @Override
    public String convertLocalDirectoryString(String localFileDirectory) {
        // Only separators change, so "a/b/c" becomes "a\\b\\c".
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

            // Running under cmd /c lets shell syntax in launchCommand, such as a redirect like the
            // one getIORedirectString returns, be interpreted. start() returns without waiting, so
            // the child's exit status is never seen here.
            processBuilder.command("cmd.exe", "/c", launchCommand);
            processBuilder.start();

            return;
        }
        catch (IOException e) {
            //We couldn't find the process or something else went wrong
            throw new LaunchException("Unable to launch process with command: " + launchCommand, "Please contact BSI support.", e);
        }
    }

    @Override
    public String getShortName() {
        return "win";
    }

    @Override
    public void updateFilePermissions(String path) {
    }

    @Override
    public String getJreBinPath(String instance) throws LaunchException {
        // The path uses forward slashes and no getExeExt suffix.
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
        //Create the proper filename:  "yyyy-MM-dd_HH_mm_bsi_client.log"
        SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm");
        // The name has minute resolution, so launches within the same minute get the same file
        // name.
        String dateString = fileDateFormat.format(new Date());
        String bsiLogDirectory = getLogDirectoryRoot().getAbsolutePath() + "\\" + Updater.getSelectedInstanceDirectory();
        String bsiLogFilePath = bsiLogDirectory + "\\" + dateString + "_bsi_client.log";

        //Include proper quotes for spaces in path if necessary
        bsiLogFilePath = processSpacesInPath(bsiLogFilePath);

        //Make sure directory exists
        FileUtils.createIfNotExists(new File(bsiLogDirectory));

        // The 2>&1 comes after the stdout redirect, so stderr follows stdout into the log file
        // rather than the console.
        return "> " + bsiLogFilePath + " 2>&1";
    }

    @Override
    public File getLogDirectoryRoot() {
        File appData = null;
        // Shared all-users locations are tried first, but only for XP and Vista through Windows
        // 10. WIN11, WIN9X, WINNT, WIN2K and UNKNOWN leave appData null and go straight to the
        // home-directory fallback.
        if (version == Version.WINXP)
            appData = new File("C:\\Documents and Settings\\All Users\\Application Data");
        else if ((version == Version.VISTA) || (version == Version.WIN7) || (version == Version.WIN8) || (version == Version.WIN10))
            appData = new File("C:\\Users\\Default\\AppData\\Roaming");

        if ((appData == null) || !appData.exists() || !isDirectoryWritable(appData)) {
            File homeDirectory = getHomeDirectory();
            // XP uses "Application Data" under the home directory, and every other version,
            // UNKNOWN included, uses AppData\Roaming.
            if (version == Version.WINXP)
                appData = new File(homeDirectory, "Application Data");
            else {
                appData = new File(homeDirectory, "AppData\\Roaming");
            }
        }

        if ((appData == null) || !appData.exists() || !isDirectoryWritable(appData))
            appData = new File("C:\\");
        // The BSI folder itself is not created here; getIORedirectString creates its instance
        // subdirectory before logging.
        return new File(appData, "BSI");
    }

    /**
     * Writability is proven by creating and deleting a real marker file rather than trusting
     * File.canWrite.
     */
    private static boolean isDirectoryWritable(File dir) {

        // If it doesn't exist, it's technically not writable
        if (!dir.exists()) {
            return false;
        }

        // Attempt to create a temporary file within the directory
        try {
            File tmpFile = new File(dir, "._bsi_write_test");
            // A leftover marker is removed first, because createNewFile returns false for an
            // existing file and would make a writable directory look unwritable.
            tmpFile.delete();

            boolean couldCreate = tmpFile.createNewFile();
            if (!couldCreate) {
                return false;
            }

            // If no exception was thrown, try to delete it immediately
            // (because the API does not assert success deleting)
            boolean didDelete = tmpFile.delete();
            if (!didDelete) {
                // Throwing here sends control to the catch, so a marker that cannot be removed
                // makes the directory count as not writable.
                throw new IOException("Error deleting temp file after testing directory writability.");
            }
            return true;
        }
        catch (Exception ex) {
            // If any exceptions are thrown, no, we can't write into this directory
            return false;
        }
    }

    @Override
    public String getDirectorySlash() {
        return "\\";
    }

    @Override
    public void updateBatchFiles(String baseUrl) throws LaunchException {
        //UPDATE RUN LAUNCHER
        String batFileName = "run_launcher.bat";
        String newBatFileName = "run_launcher.bat.new";
        String batFileLocation = FileUtils.BSI_ROOT_DIRECTORY + batFileName;
        String newFileLocation = FileUtils.BSI_ROOT_DIRECTORY + newBatFileName;

        // run_launcher.bat is not replaced in place. A fresh copy is downloaded as
        // run_launcher.bat.new, and only when the checksum differs and no pending .new file
        // already exists.
        boolean isRunBatFileCurrent = FileUtils.validateChecksum(batFileLocation, baseUrl + batFileName + ".md5");
        File newFile = new File(newFileLocation);
        if (!isRunBatFileCurrent && !newFile.exists()) {
            try {
                FileUtils.addFileWritePermission(newFileLocation);
                FileUtils.updateFile(FileUtils.BSI_ROOT_DIRECTORY, baseUrl, batFileName, newBatFileName, "");
            }
            catch (Exception e) {
                LogUtils.getLog().logLauncher("Unable to delete new batch file.  It should be deleted on next launcher bat execution.");
            }
            // Write permission is withdrawn whether or not the download succeeded, and failures
            // are only logged, so an update failure never aborts the launch.
            FileUtils.removeFileWritePermission(newFileLocation);
        }
        //BACKUP BATCH FILES
        boolean isBackupBatFileCurrent = false;
        String backupBatFile = "no_cert_check_run_launcher.bat";
        String backUpBatFileLocation = FileUtils.BSI_ROOT_DIRECTORY + backupBatFile;
        File backupFile = new File(backUpBatFileLocation);
        if (backupFile.exists()) {
            isBackupBatFileCurrent = FileUtils.validateChecksum(backUpBatFileLocation, baseUrl + backupBatFile + ".md5");
        }

        if (!isBackupBatFileCurrent) {
            try {
                FileUtils.addFileWritePermission(backUpBatFileLocation);
                FileUtils.updateFile(FileUtils.BSI_ROOT_DIRECTORY, baseUrl, backupBatFile, "");
            }
            catch (Exception e) {
                LogUtils.getLog().logLauncher("Unable to delete new batch file.  It should be deleted on next launcher bat execution.");
            }
            FileUtils.removeFileWritePermission(backUpBatFileLocation);
        }
    }

    /**
     * Checks whether the application needs the JxBrowser vm argument and whether it can currently be added.
     */
    @Override
    public String processVmArgs(String vmArgs, String instance) {
        // When bypassing, every VM argument is discarded, not just the JxBrowser flag.
        boolean ignoreVmArgs = checkForVmArgBypass();
        if (ignoreVmArgs) {
            vmArgs = "";
        }
        else { //VM Args are expected...
            //If the VM argument for JxBrowser to work is being added, we make sure we can use the integrated JxBrowser
            if (vmArgs.contains(JX_BROWSER_VERIFICATION_FLAG)) {

                boolean jx734InstalledAlready = checkIfJxBrowserVersion7_34Exists();
                try {
                    LogUtils.getLog().logLauncher("JxBrowser 7.34 installed: " + jx734InstalledAlready);
                } catch (LaunchException e) {
                    // If logging the install check throws, the build is treated as not installed,
                    // which strips the flag below. A failure in the second log call is ignored.
                    jx734InstalledAlready = false;
                }
                boolean usingjx734 = usingJxBrowserVersion7_34(instance);
                try {
                    LogUtils.getLog().logLauncher("Using JxBrowser 7.34: " + usingjx734);
                } catch (LaunchException e) {
                }
                if (!jx734InstalledAlready || !usingjx734) {
                    //If we aren't using JxBrowser 7.34, we can't bypass verification.
                    vmArgs = vmArgs.replace(JX_BROWSER_VERIFICATION_FLAG, "");
                }
            }
        }
        return vmArgs;
    }

    private boolean checkForVmArgBypass() {
        boolean bypassVmArgs = false;
        String ignoreVmArgsString = LaunchMain.getSystemProp("ignore_vm_args");
        // Only the exact lowercase string "true" enables the bypass; "TRUE" or "yes" do not.
        boolean ignoreVmString = (ignoreVmArgsString != null) && (ignoreVmArgsString.equals("true"));
        if (ignoreVmString) {
            bypassVmArgs = true;
        }
        return bypassVmArgs;
    }

    /**
     * Checks whether JxBrowser version 7.34 already exists.
     */
    private boolean checkIfJxBrowserVersion7_34Exists() {
        String appDataDir = System.getenv("LOCALAPPDATA");
        // If LOCALAPPDATA is unset, the concatenation yields "null\\JxBrowser\\7.34.1", which
        // normally does not exist, so the check returns false.
        String jxBrowserDirName = appDataDir + "\\JxBrowser\\7.34.1";
        File jxBrowserDir = new File(jxBrowserDirName);
        return jxBrowserDir.exists();
    }

    private boolean usingJxBrowserVersion7_34(String instance) {
        InstanceInfo instanceInfo = LaunchMain.getServerInstanceInfo(instance);
        String jars = instanceInfo.getJarListString();
        // This is a substring test on the general jar list, not on the Windows list that
        // getPlatformJarList returns.
        return jars.contains("jxbrowser.7.34.1.jar");
    }
}
