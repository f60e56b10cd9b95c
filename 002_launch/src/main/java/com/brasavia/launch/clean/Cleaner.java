package com.brasavia.launch.clean;

import com.brasavia.launch.ui.LaunchMain;
import com.brasavia.launch.update.JreVersionData;
import com.brasavia.launch.update.Updater;
import com.brasavia.launch.utils.BsiPlatform;
import com.brasavia.launch.utils.FileUtils;
import com.brasavia.launch.utils.InstanceInfo;
import com.brasavia.launch.utils.LaunchException;
import com.brasavia.launch.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Command-line entry point run after the launcher starts. The first argument picks the mode:
 * -silent means a JRE update, and anything else is read as the restart flag for clean up.
 */
public class Cleaner {

    public static final String UPDATE_LAUNCHER_JRE = "-updateLauncherJre";
    public static final String UPDATE_BSI_JRE = "-updateBsiJre";
    public static final String SILENT = "-silent";

    public static final String JRE_TMP = "jre_tmp/";
    public static final String JRE_VERSION = "jre_version";
    public static final String UPDATE_URL = "update_url";
    public static final String JARLIST = "jarlist";
    public static final String LIB = "/lib/";

    private static final int LOG_RETENTION_DAYS = 3;
    /**
     * A double, so the age division in removeOldLogs is done in floating point: 24 * 60 * 60 *
     * 1000 = 86,400,000 ms.
     */
    private static final double DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    private static LogUtils log;

    /**
     * Method to clean up old launcher log files and old BSI jar files, or to silently update the JREs.
     * <p>
     * Cleaner is meant to be run in the background after the launch of BSI.  If the BSI client application needs
     * to be launched/restarted, the 'restart' flag needs to be set and passed in via the command line parameters.
     *
     * @param args - command line argument.  First element is a flag ('1' or '0') signifying if BSI client needs to be launched after clean up.
     *             After the flag, the next element(s) should be in terms of the BSI instance names that the clean up should be run for.  For example,
     *             the command line:  0 BSI_Demo will run the clean up process for the BSI_Demo instance.
     */
    public static void main(String[] args) throws InterruptedException {
        System.setProperty("launcherApp", "cleaner");
        try {

            ArrayList<String> argList = new ArrayList<>(Arrays.asList(args));

            // With no arguments only the usage text is printed, but the end-of-clean-up line below
            // is still logged.
            boolean isUsageMode = argList.size() == 0;
            if (isUsageMode) {
                usage();

            } else {

                //Delay clean up/jre updates for 2 seconds.
                Thread.sleep(2000);

                // Any first argument other than -silent falls through to clean-up mode, where it
                // is read as the 0/1 restart flag.
                boolean isSilentJreUpdateMode = argList.get(0).equals(SILENT);
                boolean isCleanUpMode =  !isSilentJreUpdateMode;

                if (isSilentJreUpdateMode) {
                    // Drops -silent so only the update flags are parsed. The untouched args array
                    // is still passed along for the length check.
                    argList.remove(0);
                    updateJresSilently(args, argList);

                } else if (isCleanUpMode) {
                    validateArgs(args);
                    cleanUp(argList);
                }
            }

            // Not reached when clean up restarts the launcher, because launchLauncherAndExit
            // always ends the process.
            log("----------End post launch clean up----------");
        } catch (LaunchException e) {
            // Only LaunchException is caught here. Any other exception leaves main uncaught.
            getLog().logLauncherError(e.getDescription() + e.getSuggestedSolution(), Level.SEVERE, e);
        }
    }


    private static void log(String message) {
        getLog().logCleaner(message);
    }

    private static void usage() {
        StringBuilder msg = new StringBuilder();
        msg.append("This module has two execution modes: Silent JRE Update mode and Clean Up mode.\n\n");
        msg.append("Silent JRE Update mode checks for and downloads and installs the most recent supported launcher and BSI JREs.\n");
        msg.append("Clean Up mode deletes older logs, BSI jars and updates file names for newly downloaded launcher jars.\n\n");
        msg.append("Each mode has a distinct set of arguments\n\n");
        msg.append("Silent JRE Update mode usage:\n");
        msg.append("   Cleaner -silent -updateBsiJre:optional -updateLauncherJre:optional\n\n");
        msg.append("Clean Up mode usage:\n");
        msg.append("   Cleaner <restart:0|1:required> <BSI instance name> <BSI instance name> ...\n\n");

        System.out.println(msg);
    }

    /**
     * Unrecognised flags are collected but only printed when args has fewer than two elements. In
     * that case usage is shown and the process exits before any update.
     */
    private static void updateJresSilently(String[] args, ArrayList<String> argList) throws LaunchException {
        boolean updateBsiJre = false;
        boolean updateLauncherJre = false;
        StringBuilder invalidCommands = new StringBuilder();

        // Loop through remaining command line args after -silent.  Can be UPDATE_BSI_JRE or UPDATE_LAUNCHER_JRE
        for (String arg : argList) {
            switch (arg) {
                case UPDATE_BSI_JRE:
                    updateBsiJre = true;
                    break;
                case UPDATE_LAUNCHER_JRE:
                    updateLauncherJre = true;
                    break;
                default:
                    invalidCommands.append(arg).append(" ");
                    break;
            }
        }

        // Runs before any download, so a bare -silent exits with -1 without touching either JRE.
        validateSilentRunArgs(args, invalidCommands);

        if (updateBsiJre) {
            Updater.updateBsiJre(true);
        }
        if (updateLauncherJre) {
            // The new launcher JRE is downloaded and unpacked before older ones are cleared, so a
            // usable launcher JRE remains if the download or unpack throws.
            Updater.downloadLauncherJreZip();
            Updater.unpackLauncherJre(getLog());
            Updater.clearOlderLauncherJres();
        }
    }

    private static void validateArgs(String[] args) {
        if (args.length < 1) {
            log("Invalid arguments passed into cleaner: " + Arrays.toString(args));
            System.out.println("Invalid arguments passed into cleaner: " + Arrays.toString(args));
            System.out.println("usage: Cleaner <restart:0|1:required> <BSI instance name> <BSI instance name> ...");
            System.exit(-1);
        }
    }

    private static void validateSilentRunArgs(String[] args, StringBuilder invalidCommands) {
        // args still includes -silent, so fewer than two elements means no update flag was given.
        if (args.length < 2) {
            log("Invalid arguments passed into cleaner: " + Arrays.toString(args));
            System.out.println("Invalid arguments passed into cleaner silent mode: " + Arrays.toString(args));
            StringBuilder message = new StringBuilder();
            message.append("usage: Cleaner <");
            message.append(SILENT).append(":required> <");
            message.append(UPDATE_BSI_JRE).append(":optional> <");
            message.append(UPDATE_LAUNCHER_JRE).append(":optional>");

            if (invalidCommands.length() > 0) {
                message.append(" Invalid commands: " + invalidCommands);
            }
            System.out.println(message.toString());
            System.exit(-1);
        }
    }

    private static void cleanUp(ArrayList<String> argList) throws LaunchException {
        // Only the exact string "1" restarts. "0", typos and anything else mean no restart.
        boolean restart = argList.get(0).equals("1");

        argList.remove(0);
        List<String> logInstancesToCleanUp = new ArrayList<>();
        for (String arg : argList) {
            if (arg != null) {
                // Command-line names use underscores for spaces and may carry quotes. Both are
                // normalised to the display form.
                String instanceName = getInstanceName(arg);
                logInstancesToCleanUp.add(instanceName);
            }
        }

        log("----------Start post launch clean up----------");

        //Get all Instances from directories of Instances -- jars are cleaned up for all instances, not only the launched ones
        List<String> allInstances = new ArrayList<>();
        File instancesDir = new File("instances/");
        // listFiles returns null when there is no instances/ directory: then there are no instances.
        File[] subDirectories = instancesDir.listFiles();
        if (subDirectories == null) {
            subDirectories = new File[0];
        }
        for (File subDirectory : subDirectories) {
            // Only directories with a lib subdirectory count as instances.
            boolean isInstanceDirectory = subDirectory.isDirectory() && new File(subDirectory, "lib").exists();

            if (isInstanceDirectory) {
                String instanceName = getInstanceName(subDirectory.getName());
                allInstances.add(instanceName);
            }
        }

        //Cleanup Files
        cleanUpOldJars(allInstances);
        cleanupOldLogs(logInstancesToCleanUp);
        renameTempFiles();

        if (restart) {
            //launch client
            launchLauncherAndExit();
        }
    }

    public static void launchLauncher() throws LaunchException {
        log("Launching launcher after clean.");

        //Get platform-specific objects
        BsiPlatform platform = FileUtils.getPlatform();
        File[] dirArray = Updater.getArrayOfLauncherJreDirectories(new File("jre/"));
        Map<JreVersionData, File> jreVersionMap = Updater.getOrderedJavaVersionMap(dirArray, true);
        // Takes the first entry of the ordered map as the JRE to launch with. An empty map throws
        // NoSuchElementException.
        File mostCurrentJreDir = jreVersionMap.entrySet().iterator().next().getValue();
        String launchCommand = buildLaunchCommand(mostCurrentJreDir.getAbsolutePath());
        log("Launching with command: " + launchCommand);
        platform.executeCommand(launchCommand, "Launcher", "");
    }


    /**
     * Example: jrePath "/opt/jre" with an empty exe extension gives "/opt/jre/bin/java -cp
     * <classpath> com.brasavia.launch.ui.LaunchMain", before the platform adjusts spaces and
     * local-directory text.
     */
    private static String buildLaunchCommand(String jrePath) {
        BsiPlatform platform = FileUtils.getPlatform();
        String exeExt = platform.getExeExt();
        String classpath = platform.formatClasspath("launcher.jar");

        //Launch with -cp <jars> and the launcher main class.
        String javaBin = jrePath + "/bin/java" + exeExt;
        javaBin = platform.processSpacesInPath(javaBin);
        String launchCommand = javaBin + " -cp " + classpath + " com.brasavia.launch.ui.LaunchMain";
        launchCommand = platform.convertLocalDirectoryString(launchCommand);
        return launchCommand;
    }


    //This is used when 'restart' flag is set in clean up mode.
    private static void launchLauncherAndExit() {
        try {
            launchLauncher();
        } catch (Exception e) {
            log("Error starting launcher process: " + e.getMessage());
            // Exit code -1 on failure and 0 on success. The cleaner process never returns from
            // this method.
            System.exit(-1);
        }

        //exit the installer after launching launcher process
        System.exit(0);
    }


    //Utility method to trim off .tmp from newly downloaded .tmp jars. This call assumes that any '.tmp' files in the root directory are newly downloaded jar files from an update.
    public static void renameTempFiles() {
        File rootDirectory = new File(FileUtils.BSI_ROOT_DIRECTORY);
        renameTempFilesInDirectory(rootDirectory);
    }

    private static void renameTempFilesInDirectory(File rootDirectory) {
        String[] fileList = rootDirectory.list();

        for (String fileName : fileList) {
            boolean isTmpFile = fileName.endsWith(".tmp");
            if (isTmpFile) {
                // Removes every ".tmp" in the name, for example "core.jar.tmp" becomes "core.jar".
                String originalFileName = fileName.replace(".tmp", "");
                File originalFile = new File(originalFileName);
                // Renames when the old file was deleted or never existed. If it exists and cannot
                // be deleted, the .tmp file is left in place and logged.
                boolean renameFile = originalFile.delete() || !originalFile.exists();

                if (renameFile) {
                    File newFile = new File(fileName);
                    boolean renameSuccess = newFile.renameTo(originalFile);
                    if (!renameSuccess) {
                        log("Error updating jars, unable to rename: " + fileName);
                    }
                } else {
                    log("Error deleting jar for update: " + fileName);
                }
            }
        }
    }


    private static void cleanupOldLogs(List<String> instances) throws LaunchException {
        //Clean up launch logs
        String launcherLogDirName = LogUtils.getLog().getLauncherLogDirName();
        File logDir = new File(launcherLogDirName);
        File[] logFiles = logDir.listFiles();
        removeOldLogs(logFiles);

        //Clean up logs for specified instances
        for (String instance : instances) {
            // new File for instances/instancename/instancename
            File instanceLogDir = new File(FileUtils.BSI_INSTANCES_DIR + FileUtils.getInstanceDirectory(instance) + "/" + FileUtils.getInstanceDirectory(instance));
            File[] instanceLogFiles = instanceLogDir.listFiles();
            //If log directory does not exist, then don't do any clean up for this instance.
            if (instanceLogFiles != null) {
                removeOldLogs(instanceLogFiles);
            }
        }
    }

    // Private method to remove log files older than the 'LOG_RETENTION_DAYS' Constant
    private static void removeOldLogs(File[] files) {
        long now = new Date().getTime();
        for (File file : files) {
            long lastModified = file.lastModified();
            // The age is truncated to whole days, so a file must be at least 4 full days old to
            // go. 96 hours gives 4 and is deleted; 95 hours gives 3.96, truncated to 3, and is
            // kept.
            int daysOld = (int) ((now - lastModified) / DAY_IN_MILLISECONDS);
            if (daysOld > LOG_RETENTION_DAYS) {
                file.delete();
                log("Deleted: " + file.getName());
            }
        }
    }


    private static String getInstanceName(String instance) {
        // Example: "\"BSI_Demo\"" becomes "BSI Demo". getDirectoryName reverses only the
        // space/underscore part.
        String updatedInstance = instance.replace("_", " ");
        updatedInstance = updatedInstance.replace("\"", "");

        return updatedInstance;
    }

    private static String getDirectoryName(String instance) {
        // Example: "BSI Demo" becomes "BSI_Demo", the form used for directory names under the
        // instances directory.
        return instance.replace(" ", "_");
    }


    //Utility method to recursively delete a directory and its contents
    public static boolean deleteDirectory(File directoryToBeDeleted) {
        // listFiles returns null for plain files, which ends the recursion. Children are removed
        // before the parent because File.delete fails on a non-empty directory.
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        // Only the top-level delete decides the result. Failures on children are not reported.
        return directoryToBeDeleted.delete();
    }

    // Method used to clean up old jar files and platform specific jar files for the specified instances.
    public static void cleanUpOldJars(List<String> instances) throws LaunchException {
        for (String instance : instances) {
            InstanceInfo serverInstanceInfo = LaunchMain.getServerInstanceInfo(instance);
            // Instances without server info keep all their jars but still get the per-instance log
            // entry below.
            if (serverInstanceInfo == null) {
                log("Cannot find instance info for: " + instance + ".  Jars not cleaned up for this instance.");

            } else {
                String jars = serverInstanceInfo.getJarListString();
                // The jar list is comma separated. Trailing empty entries are dropped by split.
                String[] jarArray = jars.split(",");
                List<String> jarList = Arrays.asList(jarArray);

                //Add jars downloaded based on the current platform
                BsiPlatform platform = FileUtils.getPlatform();
                String platformJarString = platform.getPlatformJarList(instance);
                String[] platformJarArray = platformJarString.split(",");
                List<String> platformJarList = Arrays.asList(platformJarArray);

                //Concatenate the instance and platform jar lists.
                List<String> fullJarList = Stream.concat(jarList.stream(), platformJarList.stream()).collect(Collectors.toList());

                String libDirName = FileUtils.BSI_INSTANCES_DIR + getDirectoryName(instance) + LIB;

                // Files in the instance lib directory named in neither the instance list nor the
                // platform list are treated as old and deleted.
                File[] oldJars = FileUtils.getNonMatchingJarFiles(libDirName, fullJarList);
                if (oldJars.length > 0) {
                    try {
                        FileUtils.deleteFiles(oldJars);

                    } catch (IOException e) {
                        log("Error deleting jars for instance '" + instance + "': " + e.getMessage());
                    }
                }
                log("Cleaned jars for instance: " + instance);
            }
            // Written to the instance's own log whether or not its jars were cleaned.
            getLog().log(instance, "Cleaned jars for instance: " + instance);
        }
    }


    // Singleton method to initialize the logger for the cleaner
    public static LogUtils getLog() {

        if (log == null) {
            try {
                // If the logger cannot be created the process exits with -1, so this method never
                // returns null.
                log = LogUtils.getLog("cleaner");

            } catch (LaunchException e) {
                e.printStackTrace();
                System.exit(-1);
            }
        }
        return log;
    }
}
