package com.brasavia.launch.update;

import com.brasavia.launch.ui.LaunchMain;
import com.brasavia.launch.utils.BsiPlatform;
import com.brasavia.launch.utils.FileUtils;
import com.brasavia.launch.utils.InstanceInfo;
import com.brasavia.launch.utils.LaunchException;
import com.brasavia.launch.utils.LogUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Performs the primary function for this program: Keeping the BSI application
 * up to date.  This class contains three distinct parts:
 * <p>
 * <b>Launcher</b><br>
 * <ul>
 * <li>The launcher (this program) and the cleaner are updated.</li>
 * </ul>
 * <p>
 * <b>Java Runtime Environment (JRE)</b>
 * <ul>
 * <li>This is checked for version change before the JRE is considered for updating</li>
 * <li>If the JRE version changed, then the new JRE is downloaded and replaces the
 * existing JRE.</li>
 * <li>The current launcher JRE is not updated (and cannot be).  A new JRE
 * zip file is downloaded.  When the zip file is unpacked, it unpacks to a
 * pre-determined directory name based on the new JRE version.</li>
 * <li>The instance JRE and launcher JRE each have old JRE directories cleaned up.</li>
 * </ul>
 * <p>
 * <b>BSI Files</b><br>
 * <ul>
 * <li>The JARs of the selected instance are checked and downloaded if they changed.</li>
 * </ul>
 */
public class Updater {

    /**
     * Marker file placed in a launcher JRE directory once its java binary was found executable.
     */
    private static final String IS_EXECUTABLE = ".isExecutable";

    /**
     * Prefix for version-named JRE directories, for example "jre_17.0.2".
     */
    private static final String JRE_DIR_PREFIX = "jre_";

    /**
     * Cache for the BSI JRE path. It is null until the first getCurrentBsiJreDirectory call.
     */
    private static String bsiJreDirectory = null;

    // Constants for this class
    public static final String JRE = "jre";

    /**
     * Main class for updating the launcher
     */
    public static void updateBsi(String instance) throws LaunchException {

        // Create the instances directory
        String libDirName = FileUtils.BSI_INSTANCES_DIR + getSelectedInstanceDirectory() + "/lib/";

        // instances root directory
        initDirectory(FileUtils.BSI_INSTANCES_DIR);
        // selected instance directory
        initDirectory(FileUtils.BSI_INSTANCES_DIR + getSelectedInstanceDirectory());
        // selected instance /lib/ directory
        initDirectory(libDirName);

        // Update the BSI Application
        LogUtils.getLog("updater").log(instance, "Starting update process");
        LaunchMain.updateLaunchStatus("Starting update", 0D, instance);

        // Update the main jars (for the BSI application)
        String relaxBsiValue = LaunchMain.getSystemProp("relax_bsi_update");
        // Only the exact value "1" skips the application update. Any other value, or no value,
        // lets it run.
        boolean relaxBsiUpdate = (relaxBsiValue != null && relaxBsiValue.equals("1"));
        if (!relaxBsiUpdate) {
            updateBsiApp(instance);
        }

        // Update both the Launcher and the Cleaner
        String relaxLauncherValue = LaunchMain.getSystemProp("relax_launcher_update");
        // The cleaner and the launcher are skipped together. The same exact "1" rule applies.
        boolean relaxLauncherUpdate = (relaxLauncherValue != null && relaxLauncherValue.equals("1"));
        if (!relaxLauncherUpdate) {
            updateCleaner(true);
            updateLauncher(true);
        }

        // Determine if the JRE needs to be updated.
        // This depends primarily on the platform (since some platforms have different
        // JRE requirements).
        boolean shouldUpdateJreForPlatform = FileUtils.getPlatform().shouldUpdateJre();
        boolean updateJresInForeground = areJresUpdatedInForeground();
        if (shouldUpdateJreForPlatform) {
            if (updateJresInForeground) {
                updateAndCleanAllJres();
            }
            else {
                // In background mode, the BSI JRE is installed here only when none is present at
                // all.
                if (isBsiJreDirectoryMissing()) {
                    updateBsiJre(false);
                }
            }
        }
    }

    /**
     * Makes a request to the BSI web site to verify the files used by the
     * BSI application.  If changed, these will automatically be downloaded
     * to the local file system.
     * @throws LaunchException if there is an error.  Please note that the update
     * will also prompt for a message via Swing if there is any problem that can
     * be fixed by the end user.  LaunchException is thrown in cases where the
     * end user cannot fix the error (or if it is otherwise undesirable for
     * the Launcher to continue)
     */
    private static void updateBsiApp(String instance)
        throws LaunchException {
        int overallProgress = 10;
        LaunchMain.updateLaunchStatus("Updating Application", overallProgress, instance);

        InstanceInfo instanceInfo = LaunchMain.getServerInstanceInfo(instance);
        String jars = instanceInfo.getJarListString();

        // Check to see if any platform specific jar files need to be downloaded
        BsiPlatform platform = FileUtils.getPlatform();
        // A trailing comma from an empty platform list does no harm. split drops trailing empty
        // strings, so "a.jar,b.jar," gives two names.
        jars += "," + platform.getPlatformJarList(instance);

        String[] jarArray = jars.split(",");

        // The same list serves as the download list and as the set of names kept during cleanup,
        // so platform jars are not removed.
        List<String> jarList = Arrays.asList(jarArray);

        // Create the instances directory
        String libDirName = FileUtils.BSI_INSTANCES_DIR + getSelectedInstanceDirectory() + "/lib/";

        // instances root directory
        initDirectory(FileUtils.BSI_INSTANCES_DIR);
        // selected instance directory
        initDirectory(FileUtils.BSI_INSTANCES_DIR + getSelectedInstanceDirectory());
        // selected instance /lib/ directory
        initDirectory(libDirName);

        String remoteDirectory = instanceInfo.getUpdateUrl();
        for (String jarName : jarList) {
            LogUtils.getLog("updater").logLauncher("----------Start update: lib/" + jarName + "----------");
            LogUtils.getLog("updater").logLauncher("Checking:\t\tlib/" + jarName);
            // Progress starts at 10 and rises by one per jar. With five jars it reports 10 to 14,
            // then 15 for the old-file check and 16 for cleaning.
            LaunchMain.updateLaunchStatus("Verifying file " + jarName, overallProgress++, instance);
            FileUtils.updateFile(libDirName, remoteDirectory, jarName, instance);
            LogUtils.getLog("updater").logLauncher("----------End update: lib/" + jarName + "----------");
        }

        // Clean up the old lib files that are no longer in the jar list
        LaunchMain.updateLaunchStatus("Checking for old library files", overallProgress++, instance);
        File[] oldJars = FileUtils.getNonMatchingJarFiles(libDirName, jarList);

        try {
            if (oldJars.length > 0) {
                LaunchMain.updateLaunchStatus("Cleaning library directory", overallProgress, instance);
                FileUtils.deleteFiles(oldJars);
            }
        }
        catch (IOException e) {
            LogUtils.getLog("updater").logLauncher("   !!!!! -- Error cleaning up old client files " + e.getMessage());
        }
    }

    public static void updateCleaner(boolean updateStatus) throws LaunchException {
        LogUtils.getLog("updater").logLauncher("----------Start updating cleaner----------");

        if (updateStatus) {
            LaunchMain.updateLaunchStatus("Checking Cleaner Version", 85D, "");
        }

        // Unlike the launcher, the cleaner is written straight to its final name.
        FileUtils.updateFile(FileUtils.BSI_ROOT_DIRECTORY, LaunchMain.getSystemProp("base_url"), "cleaner.jar", "cleaner.jar", "");

        LogUtils.getLog("updater").logLauncher("----------End updating cleaner----------");

    }

    /**
     * Updates the launcher jar and the batch/shell scripts that call the launcher.
     * @return true if the launcher jar was updated
     */
    public static boolean updateLauncher(boolean updateStatus) throws LaunchException {
        try {
            boolean launcherUpdated = false;
            LogUtils.getLog("updater").logLauncher("----------Start updating launcher----------");
            if (updateStatus) {
                LaunchMain.updateLaunchStatus("Checking Launcher Version", 90D, "");
            }

            // Grab the launcher jar (stored as a temporary file)
            String baseUrl = LaunchMain.getSystemProp("base_url");
            // The new launcher is written beside the running jar as launcher.jar.tmp rather than
            // over it.
            launcherUpdated = FileUtils.updateFile(FileUtils.BSI_ROOT_DIRECTORY, baseUrl, "launcher.jar", "launcher.jar.tmp", "");

            // Grab all of the batch/shell scripts that call the launcher
            BsiPlatform platform = FileUtils.getPlatform();
            platform.updateBatchFiles(baseUrl);

            LogUtils.getLog("updater").logLauncher("----------End updating launcher----------");

            return launcherUpdated;
        }
        catch (Exception e) {
            // General error copying the base jars, etc.
            throw new LaunchException("General error updating Launcher", "Please contact BSI support.", e);
        }
    }


    /**
     * Updates the BSI JRE and the launcher JRE, then removes older launcher JREs.
     * 1) Update the BSI JRE
     * 2) Download launcher JRE ZIP
     * 3) Unpack the ZIP to the new location
     * 4) Clean up the old launcher JREs
     * @throws LaunchException
     */
    private static void updateAndCleanAllJres() throws LaunchException {
        LogUtils.getLog("updater").logLauncher("----------Start update and clean all JRES----------");

        // Order matters here: the new launcher JRE must be unpacked and marked executable before
        // cleanup, so that it can be kept as the newest executable one.
        updateBsiJre(false);
        downloadLauncherJreZip();
        unpackLauncherJre(LogUtils.getLog("updater"));
        clearOlderLauncherJres();

        LogUtils.getLog("updater").logLauncher("----------End update and clean all JRES----------");
    }


    /**
     * Check the System Property to determine if all JRES are downloaded in the
     * foreground
     * @return true if the "update_jres_in_foreground" property is "1"
     */
    public static boolean areJresUpdatedInForeground() {
        // Note that this value is only true when a specific system property
        // is activated so that all JREs are updated.
        String updateJresInForegroundValue = LaunchMain.getSystemProp("update_jres_in_foreground");
        // Any value other than the exact string "1", including null, means background mode.
        return (updateJresInForegroundValue != null && updateJresInForegroundValue.equals("1"));
    }


    /**
     * Checks to see if the "instances/jre" directory contains a BSI JRE.
     * This assumes that any "jre" entry in that directory is a real JRE.
     * @return true if the BSI JRE directory is missing, false otherwise
     */
    private static boolean isBsiJreDirectoryMissing() {
        boolean bsiJreIsMissing = false;

        // The parent is created first, since initDirectory creates only one level.
        initDirectory("instances/");
        // selected instance /jre/ directory
        initDirectory(FileUtils.BSI_JRE_DIR);

        File bsiJreDir = new File(FileUtils.BSI_JRE_DIR);
        // Any entry whose name starts with "jre" counts, file or directory alike.
        FilenameFilter filter = (dir, name) -> name.startsWith("jre");
        File[] jreDirs = bsiJreDir.listFiles(filter);
        if (jreDirs.length == 0) {
            bsiJreIsMissing = true;
        }

        return bsiJreIsMissing;
    }


    /**
     * Downloads the zipped launcher JRE from the platform directory of the base URL,
     * unless the local version is current or a valid zip is already present.
     */
    public static void downloadLauncherJreZip() throws LaunchException {

        LogUtils.getLog("updater").logLauncher("----------Start download launcher JRE----------");

        String platform = FileUtils.getPlatform().getShortName();
        String baseUrl = LaunchMain.getSystemProp("base_url") + platform + "/";

        // FIRST, check to see if the current version of the launcher jre is posted.
        // If that exists at the root directory, then that should be the most current version.
        File launcherJreVersion = new File("launcher_jre.version");
        boolean isLaunchJreCurrent = false;
        if (launcherJreVersion.exists()) {
            isLaunchJreCurrent = FileUtils.validateChecksum("launcher_jre.version", baseUrl + "launcher_jre.version.md5");
        }

        // SECOND, check to see if the new version exists in the bsi_root directory AND
        // if the checksum is valid.
        File jreZip = new File(FileUtils.BSI_ROOT_DIRECTORY + "launcher_jre.zip");
        boolean zipExists = jreZip.exists();
        boolean isZipValid = false;
        if (zipExists) {
            isZipValid = FileUtils.validateChecksum("launcher_jre.zip", baseUrl + "launcher_jre.zip.md5");
        }

        // Downloads only when the local version file does not match the server checksum and no zip
        // with a valid checksum is already waiting. A valid leftover zip is reused as-is.
        if (!isLaunchJreCurrent && (!zipExists || !isZipValid)) {
            FileUtils.downloadAndValidate(baseUrl + "launcher_jre.zip", "launcher_jre.zip", FileUtils.BSI_ROOT_DIRECTORY);
        }
        LogUtils.getLog("updater").logLauncher("----------End download launcher JRE----------");
    }


    /**
     * Clears out the older launcher JREs.
     *
     * The algorithm is:
     * 1) Read all the JRE directories in the jre/ directory (including jre/ itself).  Ignore any
     * directories that do not start with "jre".
     * 2) Sort the versions in descending order.
     * 3) Keep the newest version that is marked as executable.
     * 4) Keep the current launcher JRE.
     * 5) All remaining versions are deleted.  For the top-level jre/ directory only its
     * contents are deleted.
     * 6) Partially deleted JRE directories are cleaned up.
     */
    public static void clearOlderLauncherJres() throws LaunchException {

        LogUtils.getLog("updater").logLauncher("----------Start Clearing Older Launcher JREs ----------");

        File topLauncherJreDir = new File("jre/");
        File[] dirArray = getArrayOfLauncherJreDirectories(topLauncherJreDir);
        LogUtils.getLog("updater").logLauncher("All JRE dirs: " + Arrays.toString(dirArray));

        // Get a map of all the JRE versions that were discovered.
        Map<JreVersionData, File> jresToDeleteMap = getOrderedJavaVersionMap(dirArray, false);

        try {
            // Keep the most current executable version.
            Map.Entry<JreVersionData, File> mostCurrentExecutableJre = getMostCurrentExecutableJre(jresToDeleteMap);
            // Removing this entry first means the newest JRE with the marker file is never
            // deleted. That holds even when it is not the JRE currently running.
            jresToDeleteMap.remove(mostCurrentExecutableJre.getKey());
            LogUtils.getLog("updater").logLauncher("Most current installed JRE: " + mostCurrentExecutableJre.getValue().getAbsolutePath());

            // Get the active JRE for the launcher (the one that is used to invoke the
            // launcher, so it must not be deleted either).
            String javaVersion = System.getProperty("java.version");
            LogUtils.getLog("updater").logLauncher("Current Launcher JRE Version: " + javaVersion);
            JreVersionData activeJreData = new JreVersionData(javaVersion);

            // A TreeMap lookup goes through its comparator rather than equals. This finds the
            // entry with the same major, minor and patch as the running JRE.
            File activeJreDir = jresToDeleteMap.get(activeJreData);
            // This is null when the running JRE's version is not among the discovered directories.
            // Later code must allow for that.
            if (activeJreDir != null) {
                LogUtils.getLog("updater").logLauncher("Active installed JRE: " + activeJreDir.getAbsolutePath());
                jresToDeleteMap.remove(activeJreData);
            }

            LogUtils.getLog("updater").logLauncher("Deleting JREs: " + jresToDeleteMap);
            for (JreVersionData jreData : jresToDeleteMap.keySet()) {
                File jreToDelete = jresToDeleteMap.get(jreData);

                LogUtils.getLog("updater").logLauncher("Deleting Older Launcher JRE: " + jreToDelete.getAbsolutePath());
                // The top-level jre/ directory is part of the list and can be mapped if its
                // release file is readable. Only its contents are removed, so the directory itself
                // stays.
                if (jreToDelete.getAbsolutePath().equals(topLauncherJreDir.getAbsolutePath())) {
                    // Don't delete the main jre directory.  Instead, delete the directories INSIDE of the jre
                    // directory.
                    deleteJreInternalDirectories(jreToDelete);
                }
                else {
                    FileUtils.deleteDirectory(jreToDelete);
                    // The explicit delete follows the recursive delete and targets the JRE
                    // directory itself.
                    jreToDelete.delete();
                }
            }

            // This scans every listed entry, including directories the version map skipped. Only
            // the two kept JREs are protected.
            cleanUpPartiallyDeletedJreDirectories(dirArray, activeJreDir, mostCurrentExecutableJre.getValue());
        }
        catch (LaunchException e) {
            LogUtils.getLog("updater").logLauncherError("Error deleting older JREs. Existing JREs to remain in place", Level.SEVERE, e);
        }

        LogUtils.getLog("updater").logLauncher("----------End Clearing Older Launcher JREs ----------");
    }

    private static Map.Entry<JreVersionData, File> getMostCurrentExecutableJre(Map<JreVersionData, File> jresToDeleteMap) throws LaunchException {
        Map.Entry<JreVersionData, File> mostCurrentExecutableJre = null;
        Iterator<Map.Entry<JreVersionData, File>> iterator = jresToDeleteMap.entrySet().iterator();
        boolean executableJreFound = false;
        // The map is ordered from newest to oldest, so the first candidate carrying the marker is
        // the newest executable JRE. The loop stops there.
        while (!executableJreFound && iterator.hasNext()) {
            Map.Entry<JreVersionData, File> candidate = iterator.next();
            File candidateFile = candidate.getValue();
            File successFile = new File(candidateFile.getAbsolutePath() + "/" + IS_EXECUTABLE);
            executableJreFound = successFile.exists();
            if (executableJreFound) {
                mostCurrentExecutableJre = candidate;
            }
        }
        // This ends the whole cleanup. The caller catches the exception and leaves every JRE in
        // place.
        if (!executableJreFound) {
            // No JRE directory carries the executable marker file.
            throw new LaunchException("No executable launcher JRE directories found.", "Please contact BSI support.");
        }
        return mostCurrentExecutableJre;
    }


    /**
     * Removes partially deleted launcher JRE directories, except the active
     * and the most current ones.
     * @param dirArray
     * @param activeJreDir
     * @param mostCurrentJreDir
     * @throws LaunchException
     */
    private static void cleanUpPartiallyDeletedJreDirectories(File[] dirArray, File activeJreDir, File mostCurrentJreDir) throws LaunchException {

        for (File dir : dirArray) {

            LogUtils.getLog("updater").logLauncher("Checking if delete needed for launcher JRE: " + dir.getAbsolutePath());
            boolean isJreDir = dir.getName().startsWith("jre");
            boolean isPartiallyDeleted = isPartiallyDeleted(dir);
            // A null active directory means the running JRE was not found, so only the most
            // current one is protected.
            boolean isActiveJreDir = (activeJreDir != null && dir.getAbsolutePath().equals(activeJreDir.getAbsolutePath()));
            boolean isMostCurrentJreDir = dir.getAbsolutePath().equals(mostCurrentJreDir.getAbsolutePath());
            boolean isOkToDelete = (!isActiveJreDir && !isMostCurrentJreDir);
            if (isJreDir && isPartiallyDeleted && isOkToDelete) {
                LogUtils.getLog("updater").logLauncher("Deleting partially deleted launcher JRE: " + dir.getAbsolutePath());
                deleteJreInternalDirectories(dir);
            }
        }
    }


    private static boolean isPartiallyDeleted(File jreDir) {
        File conf = new File(jreDir.getAbsolutePath() + "/conf");
        File include = new File(jreDir.getAbsolutePath() + "/include");
        File legal = new File(jreDir.getAbsolutePath() + "/legal");
        File bin = new File(jreDir.getAbsolutePath() + "/bin");
        boolean confExists = conf.exists();
        boolean includeExists = include.exists();
        boolean legalExists = legal.exists();
        boolean binExists = bin.exists();

        // This is the flag - if /bin exists, and other directories do not...
        boolean isPartiallyDeleted = (binExists && !confExists && !includeExists && !legalExists);
        return isPartiallyDeleted;
    }


    /**
     * Only these known subdirectories and the release file are removed. The directory itself and
     * any other entries, such as the .isExecutable marker, are left behind.
     */
    private static void deleteJreInternalDirectories(File jreToDelete) {
        File bin = new File(jreToDelete.getAbsolutePath() + "/bin");
        File conf = new File(jreToDelete.getAbsolutePath() + "/conf");
        File include = new File(jreToDelete.getAbsolutePath() + "/include");
        File legal = new File(jreToDelete.getAbsolutePath() + "/legal");
        File lib = new File(jreToDelete.getAbsolutePath() + "/lib");
        File release = new File(jreToDelete.getAbsolutePath() + "/release");
        FileUtils.deleteDirectory(bin);
        FileUtils.deleteDirectory(conf);
        FileUtils.deleteDirectory(include);
        FileUtils.deleteDirectory(legal);
        FileUtils.deleteDirectory(lib);
        release.delete();
    }


    /**
     * Gets all the launcher JRE directories and adds them to an array for further processing
     * @param launcherJreDir location of launcher JRE directories
     * @return File array of all launcher JRE directories
     */
    public static File[] getArrayOfLauncherJreDirectories(File launcherJreDir) {
        List<File> dirList = new ArrayList<>();
        // The parent directory is included deliberately, so an old JRE unpacked directly into jre/
        // is also considered.
        dirList.add(launcherJreDir);

        String[] launcherJreDirContents = launcherJreDir.list();
        for (int i = 0; i < launcherJreDirContents.length; i++) {
            // Paths are built relative to the working directory under "jre/", matching the "jre/"
            // directory the caller passes. Plain files are also added; later steps filter them by
            // isDirectory or the missing bin.
            String dirPath = "jre/" + launcherJreDirContents[i];
            dirList.add(new File(dirPath));
        }

        return dirList.toArray(new File[0]);
    }


    /**
     * Reads the JRE version file stored on the server and, if that version is not
     * installed, pulls down the new JRE version.
     * @param silent
     * @throws LaunchException
     */
    public static void updateBsiJre(boolean silent) throws LaunchException {

        LogUtils.getLog("updater").logLauncher("----------Start updating BSI JRE version----------");
        if (!silent) {
            LaunchMain.updateLaunchStatus("Checking JRE Version", 60D, "");
        }

        initDirectory("instances/");
        // selected instance /jre/ directory
        initDirectory(FileUtils.BSI_JRE_DIR);

        // First, read the platform's URL that has the JRE version that the server wants.
        String serverBsiJreVersion = getBsiJreVersionFromServer();
        // For a server version "17.0.2", the zip is "jre17.0.2.zip" and it unpacks into the BSI
        // JRE directory as "jre_17.0.2".
        String jreZipName = "jre" + serverBsiJreVersion + ".zip";
        String newJreDir = FileUtils.BSI_JRE_DIR + JRE_DIR_PREFIX + serverBsiJreVersion;

        boolean isZipDownloaded = (new File(FileUtils.BSI_JRE_DIR + jreZipName)).exists();
        boolean dirExistsForNewVersion = (new File(newJreDir)).exists();

        // The JRE for the version doesn't exist - create that directory and make it
        // the location for the latest version of the JRE.
        if (!dirExistsForNewVersion) {

            String jreZipUrl = getPlatformUrl() + jreZipName;
            String jreZipPath = FileUtils.BSI_JRE_DIR + jreZipName;

            // If the zip version of the JRE isn't downloaded, download it.
            if (!isZipDownloaded) {
                FileUtils.downloadAndValidate(jreZipUrl, jreZipPath, FileUtils.BSI_ROOT_DIRECTORY);
            }

            // Now that the zip exists, unpack it to the subdirectory.
            if (!dirExistsForNewVersion) {
                dirExistsForNewVersion = FileUtils.unzip(jreZipPath, newJreDir);
            }

            // If the new JRE is downloaded correctly, then make sure all the files that need to be
            // executable are executable.
            if (dirExistsForNewVersion) {

                FileUtils.getPlatform().updateFilePermissions(newJreDir + "/bin/");
            }
            // The zip is deleted whether or not unpacking worked. A failed unpack is therefore
            // retried with a fresh download on the next run.
            File zipFile = new File(jreZipPath);
            zipFile.delete();
        }

        // Finally, if the JRE has been updated, then remove old instances of the JRE.
        if (dirExistsForNewVersion) {
            cleanUpBsiJres(newJreDir);
        }

        LogUtils.getLog("updater").logLauncher("----------End updating BSI JRE version----------");
    }


    private static String getBsiJreVersionFromServer()
        throws LaunchException {
        String platformUrl = getPlatformUrl();
        String bsiJreVersionUrl = platformUrl + "CurrentBsiJreVersion.txt";
        return FileUtils.readLineFromFile(bsiJreVersionUrl);
    }


    private static String getPlatformUrl() {
        String platformName = FileUtils.getPlatform().getShortName();
        return LaunchMain.getSystemProp("base_url") + platformName + "/";
    }


    /**
     * Gets the real path for the current, supported BSI JRE.  That JRE may be
     * the one returned from the server "CurrentBsiJreVersion.txt", but if that one
     * is not installed, the newest installed JRE is used.
     * @return the full path to the directory containing the most current BSI supported
     * JRE.
     * @throws LaunchException
     */
    public static String getCurrentBsiJreDirectory() throws LaunchException {

        String serverBsiJreVersion = getBsiJreVersionFromServer();
        String serverJreDirName = FileUtils.BSI_JRE_DIR + JRE_DIR_PREFIX + serverBsiJreVersion;

        // The lookup should only happen once during a run.  Cache it in a static location.
        if (bsiJreDirectory == null) {

            // If the server's version is there, use that.
            File serverJreDir = new File(serverJreDirName);
            if (serverJreDir.exists()) {
                bsiJreDirectory = serverJreDirName;
            }

            // Otherwise, find the most updated JRE and use that.
            else {

                File bsiJreDir = new File(FileUtils.BSI_JRE_DIR);
                String[] jreDirContents = bsiJreDir.list();

                File[] jreDirs = new File[jreDirContents.length];

                for (int i = 0; i < jreDirContents.length; i++) {
                    String dirName = jreDirContents[i];
                    jreDirs[i] = new File(FileUtils.BSI_JRE_DIR + dirName);
                }

                // Validation is required here, so a directory without a readable release file is
                // skipped instead of being versioned by its name.
                Map<JreVersionData, File> jreVersionMap = getOrderedJavaVersionMap(jreDirs, true);

                // The first entry is the highest version. The map is never empty, because
                // getOrderedJavaVersionMap throws when nothing qualifies.
                File mostCurrentJreDir = jreVersionMap.entrySet().iterator().next().getValue();
                bsiJreDirectory = mostCurrentJreDir.getAbsolutePath();
            }
        }
        return bsiJreDirectory;
    }


    public static Map<JreVersionData, File> getOrderedJavaVersionMap(File[] jreDirs, boolean requireReleaseFileValidation) throws LaunchException {
        Comparator<JreVersionData> comparator = Comparator.comparing(JreVersionData::getMajor).thenComparing(JreVersionData::getMinor).thenComparing(JreVersionData::getPatch);
        // The comparator is reversed, so iteration starts at the highest version; for example
        // 17.0.2 comes before 11.0.15. Keys compare only on major, minor and patch, so two
        // directories with the same version share one entry and the later one replaces the
        // earlier.
        Map<JreVersionData, File> jreVersionMap = new TreeMap<>(comparator.reversed());
        for (File dir : jreDirs) {
            boolean isDirectory = dir.isDirectory();
            String dirName = dir.getName();
            if (isDirectory && dirName.startsWith(JRE)) {

                // Get the version from the [jre_####]/release file
                String versionName;
                try {
                    versionName = readJreVersion(dir.getAbsolutePath());
                }
                catch (LaunchException e) {

                    // Without a readable release file, fall back to the directory name
                    // unless validation is required or the name has no version prefix.
                    if (requireReleaseFileValidation || !dirName.startsWith(JRE_DIR_PREFIX)) {
                        LogUtils.getLog("updater").logLauncher("JRE directory invalid and skipped: " + dirName);
                        continue;
                    }
                    else {
                        // This fallback applies only to names with the version prefix, so
                        // "jre_17.0.2" is read as "17.0.2". The plain top-level "jre" directory is
                        // always skipped here.
                        versionName = dirName.replace(JRE_DIR_PREFIX, "");
                    }
                }

                // Only versions with exactly three dot-separated parts are kept. "17.0.2" becomes
                // 17, 0, 2, while a bare "21" is logged and skipped.
                String[] split = versionName.split("[.]");
                if (split.length == 3) {
                    Integer major = Integer.valueOf(split[0]);
                    Integer minor = Integer.valueOf(split[1]);
                    Integer patch = Integer.valueOf(split[2]);
                    JreVersionData versionData = new JreVersionData(major, minor, patch);
                    jreVersionMap.put(versionData, dir);
                }
                else {
                    LogUtils.getLog("updater").logLauncher("JRE version invalid and skipped: " + versionName + "/" + dirName);
                }
            }
        }

        if (jreVersionMap.size() == 0) {
            throw new LaunchException("No JRE directories found in " + FileUtils.BSI_JRE_DIR, "Please contact BSI support.");
        }
        return jreVersionMap;
    }


    private static String readJreVersion(String jreDir) throws LaunchException {

        Path jreVersionPath = Paths.get(jreDir + "/release");

        String localBsiJreVersion = null;
        try {
            String releaseText = Files.readString(jreVersionPath);

            localBsiJreVersion = findJreVersionInText(releaseText);
        }
        catch (Exception e) {
            LogUtils.getLog("updater").logLauncher("Unable to read JRE version from: " + jreVersionPath);

            // Send an exception back to the method in case it needs to know what's happening
            throw new LaunchException("Problem reading jre version for launcher JRE", "Please contact BSI support.", e);
        }
        return localBsiJreVersion;
    }


    /**
     * Reads the version from a JRE release file containing a line of the format:
     * JAVA_VERSION="x.y.z"
     */
    private static String findJreVersionInText(String releaseText) throws LaunchException {
        String localBsiJreVersion = null;
        // The non-greedy group stops at the first closing quote, and only the first match is used.
        // JAVA_VERSION="17.0.2" yields "17.0.2". Returns null when the line is absent.
        Pattern pattern = Pattern.compile("(JAVA_VERSION=\\\")(.*?)(\\\")");
        Matcher matcher = pattern.matcher(releaseText);
        if (matcher.find()) {
            localBsiJreVersion = matcher.group(2);
        }
        return localBsiJreVersion;
    }


    private static void cleanUpBsiJres(String newJreFullPath) {

        File instanceJreDir = new File(FileUtils.BSI_JRE_DIR);
        File newJreDir = new File(newJreFullPath);
        String newJreDirName = newJreDir.getName();
        String jreDirPath = instanceJreDir.getPath();
        String[] dirList = instanceJreDir.list();

        for (String jreDirName : dirList) {
            String jreDir = jreDirPath + "/" + jreDirName;
            File dir = new File(jreDir);
            boolean isDirectory = dir.isDirectory();
            if (isDirectory) {
                String name = dir.getName();
                // Every directory starting with "jre" other than the new one is deleted, including
                // names without the "jre_" prefix.
                if (name.startsWith(JRE) && !name.equals(newJreDirName)) {
                    FileUtils.deleteDirectory(dir);
                }
            }
        }
    }


    public static String getSelectedInstanceDirectory() {
        // The instance key joins the island name and the selected instance with an underscore.
        String selectedInstance = LaunchMain.getCurrentIslandName() + "_" + LaunchMain.getSelectedInstance();
        return FileUtils.getInstanceDirectory(selectedInstance);
    }


    /**
     * mkdir creates only the last path level. That is why callers create each parent first, from
     * the instances root down to lib.
     */
    private static void initDirectory(String installDirName) {
        File installDir = new File(installDirName);
        if (!installDir.exists()) {
            installDir.mkdir();
        }
    }


    /**
     * Unpacks the launcher_jre.zip to a directory identified by the jre version.
     * @param log
     * @throws LaunchException
     */
    public static void unpackLauncherJre(LogUtils log) throws LaunchException {
        try {
            LogUtils.getLog("updater").logLauncher("----------Start unpack launcher JRE----------");
            File jreZip = new File(FileUtils.BSI_ROOT_DIRECTORY + "launcher_jre.zip");
            boolean exists = jreZip.exists();
            if (exists) {
                LogUtils.getLog("updater").logLauncher("Zip file exists");

                // Unpack the downloaded jre into a directory named after its version.
                String jreVersionNumber = getJreVersionFromZipFile(jreZip);
                LogUtils.getLog("updater").logLauncher("Read version from zip file: " + jreVersionNumber);
                String newJreDirPath = FileUtils.BSI_ROOT_DIRECTORY + JRE + "/" + JRE_DIR_PREFIX + jreVersionNumber;
                File newJreDir = new File(newJreDirPath);
                // The target directory is created before unzipping into it.
                if (!newJreDir.exists()) {
                    newJreDir.mkdir();
                }
                LogUtils.getLog("updater").logLauncher("New launcher JRE directory: " + newJreDirPath);

                FileUtils.unzip("launcher_jre.zip", newJreDirPath, true);

                // Double check to make sure the unzip was successful.  This can be tested by
                // looking at the release file and verifying the same version number appears in the
                // zip file.

                String unzippedReleaseVersion = readJreVersion(newJreDirPath);

                // Success first requires the unpacked release file to report the same version as
                // the zip and an executable bin/java. It is then combined with creating the marker
                // file.
                boolean unzipSuccess = unzippedReleaseVersion.equals(jreVersionNumber);
                String exeExt = FileUtils.getPlatform().getExeExt();
                File binFile = new File(newJreDirPath + "/bin/java" + exeExt);
                boolean isJavaBinExecutable = Files.isExecutable(binFile.toPath());
                unzipSuccess &= isJavaBinExecutable;
                // The marker is written only when bin/java is executable. Without it this JRE is
                // never chosen as the most current executable one during cleanup.
                if (isJavaBinExecutable) {
                    String isExecutableFilePath = newJreDirPath + "/" + IS_EXECUTABLE;
                    File successFile = new File(isExecutableFilePath);
                    if (!successFile.exists()) {
                        unzipSuccess &= successFile.createNewFile();
                    }
                }

                LogUtils.getLog("updater").logLauncher("New launcher unzipped successfully: " + unzipSuccess);

                // If it was successful, then
                // modify the JRE version by overwriting the version file stored in the
                // root directory.
                if (unzipSuccess) {

                    String baseUrl = LaunchMain.getSystemProp("base_url");
                    String platformDirectory = FileUtils.getPlatform().getShortName() + "/";

                    // Download the new JRE version file to the root directory, then remove the zip.
                    FileUtils.downloadAndValidate(baseUrl + platformDirectory + "launcher_jre.version", "launcher_jre.version", FileUtils.BSI_ROOT_DIRECTORY);
                    LogUtils.getLog("updater").logLauncher("Downloaded new JRE version file");
                    // The zip is kept on failure, so a valid copy can be unpacked again without
                    // downloading it.
                    jreZip.delete();
                    LogUtils.getLog("updater").logLauncher("Deleted launcher JRE zip file");
                }
                else {
                    log.logLauncher("Unable to rename or delete the original JRE directory.  Update manually.");
                }
            }

            LogUtils.getLog("updater").logLauncher("----------END unpack launcher JRE----------");
        }
        catch (Exception e) {
            LogUtils.getLog("updater").logLauncherError(e.getMessage(), Level.SEVERE, e);
        }
    }


    /**
     * Reads the JRE version from the contents of the "jre/release" file in the JRE zip.
     * @param jreZip
     * @return the JRE version, or null if none is found in the release file
     * @throws LaunchException
     */
    private static String getJreVersionFromZipFile(File jreZip) throws LaunchException {

        String jreVersion;
        try (ZipFile zipFile = new ZipFile(jreZip)) {
            // The zip must contain its release file at "jre/release".
            ZipEntry release = zipFile.getEntry("jre/release");
            LogUtils.getLog("updater").logLauncher(release.toString());
            try (InputStream stream = zipFile.getInputStream(release)) {
                LogUtils.getLog("updater").logLauncher("Reading release info from launcher JRE ZIP");
                String releaseText = IOUtils.toString(stream);
                LogUtils.getLog("updater").logLauncher("Completed reading release info from launcher JRE ZIP");
                jreVersion = findJreVersionInText(releaseText);
            }
        }
        catch (IOException e) {
            throw new LaunchException("Error reading launcher JRE zip file.", "Please contact BSI support.", e);
        }
        return jreVersion;
    }
}
