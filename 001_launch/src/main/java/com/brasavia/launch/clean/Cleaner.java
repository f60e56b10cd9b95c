/*
 * Runs after the launcher in one of two modes picked by the first argument: a silent JRE update
 * mode that hands off to Updater, or a clean-up mode. Clean-up deletes stale jars from each
 * instance's lib directory, deletes log files older than the retention period, and swaps
 * downloaded ".tmp" files into place. It can then start the launcher again from a JRE found under
 * jre/ and exit. Every method logs through the shared static log, which main assigns before
 * anything else runs.
 */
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

public class Cleaner
{

	public static final String UPDATE_LAUNCHER_JRE = "-updateLauncherJre";
	public static final String UPDATE_BSI_JRE = "-updateBsiJre";
	public static final String SILENT = "-silent";
	public static final String JRE_TMP = "jre_tmp/";
	public static final String JRE_VERSION = "jre_version";
	public static final String UPDATE_URL = "update_url";
	public static final String JARLIST = "jarlist";
	public static final String LIB = "/lib/";
	/**
	 * Compared against whole days of age, so a log is deleted only once it is at least four full
	 * days old.
	 */
	private static final int LOG_RETENTION_DAYS = 3;
	/**
	 * 1000*60*60*24 = 86,400,000; declaring it double makes the age division fractional before
	 * removeOldLogs truncates it to int.
	 */
	private static final double DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;
	private static LogUtils log;

	public static void main(String[] args)
		throws InterruptedException
	{
		System.setProperty("launcherApp", LogUtils.CLEANER);

		try
		{
			ArrayList<String> argList = new ArrayList<String>(Arrays.asList(args));
			log = LogUtils.getLog(LogUtils.CLEANER);

			// An empty argument list only prints the usage text and then falls through to the
			// end-of-clean-up log line.
			boolean isUsageMode = argList.size() == 0;

			if (isUsageMode)
			{
				usage();
			}
			else
			{
				Thread.sleep(2000);

				// Only an exact "-silent" as the first argument selects silent mode; any other
				// first value is read by cleanUp as the restart flag.
				boolean isSilentJreUpdateMode = argList.get(0).equals(SILENT);
				boolean isCleanUpMode = !isSilentJreUpdateMode;

				if (isSilentJreUpdateMode)
				{
					// The flag is dropped so the loop in updateJresSilently sees only option
					// flags, while the untouched args array is still passed for the count check.
					argList.remove(0);
					updateJresSilently(args, argList);
				}
				else
				if (isCleanUpMode)
				{
					validateArgs(args);
					cleanUp(argList);
				}
			}

			log("----------End post launch clean up----------");
		}
		catch (LaunchException e)
		{
			// LaunchExceptions from either mode end here and are logged as description followed by
			// suggested solution.
			log.logLauncherError(e.getDescription() + e.getSuggestedSolution(), Level.SEVERE, e);
		}
	}

	private static void log(String message)
	{
		log.logCleaner(message);
	}

	private static void usage()
	{
		final StringBuilder msg = new StringBuilder();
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
	 * Flags may come in any order and repeat; each recognised flag just sets its boolean, and
	 * anything else is collected as text for the usage message.
	 */
	private static void updateJresSilently(final String[] args, ArrayList<String> argList)
		throws LaunchException
	{
		boolean updateBsiJre = false;
		boolean updateLauncherJre = false;
		final StringBuilder invalidCommands = new StringBuilder();

		for (final String arg : argList)
		{
			switch (arg)
			{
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

		// Checks the original array, so "-silent" alone (length 1) prints usage and exits with -1
		// before any update runs.
		validateSilentRunArgs(args, invalidCommands);

		if (updateBsiJre)
		{
			Updater.updateBsiJre(true);
		}

		if (updateLauncherJre)
		{
			// The launcher JRE is downloaded, unpacked and only then are older launcher JREs
			// cleared, so these three calls must stay in this order.
			Updater.downloadLauncherJreZip();
			Updater.unpackLauncherJre(log);
			Updater.clearOlderLauncherJres();
		}
	}

	private static void validateArgs(final String[] args)
	{
		if (args.length < 1)
		{
			log("Invalid arguments passed into cleaner: " + args);
			System.out.println("Invalid arguments passed into cleaner: " + args);
			System.out.println("usage: Cleaner <restart:0|1:required> <BSI instance name> <BSI instance name> ...");
			System.exit(-1);
		}
	}

	private static void validateSilentRunArgs(final String[] args, StringBuilder invalidCommands)
	{
		if (args.length < 2)
		{
			log("Invalid arguments passed into cleaner: " + args);
			System.out.println("Invalid arguments passed into cleaner silent mode: " + args);

			final StringBuilder message = new StringBuilder();
			message.append("usage: Cleaner <");
			message.append(SILENT);
			message.append(":required> <");
			message.append(UPDATE_BSI_JRE);
			message.append(":optional> <");
			message.append(UPDATE_LAUNCHER_JRE);
			message.append(":optional>");

			if (invalidCommands.length() > 0)
			{
				message.append(" Invalid commands: " + invalidCommands);
			}

			System.out.println(message.toString());
			System.exit(-1);
		}
	}

	/**
	 * Example: arguments ["1", "Site_A"] give restart = true and log clean-up for "Site A". Jar
	 * clean-up, however, covers every instance found on disk, not just the named ones.
	 */
	private static void cleanUp(ArrayList<String> argList)
		throws LaunchException
	{
		final boolean restart = argList.get(0).equals("1");
		argList.remove(0);

		List<String> logInstancesToCleanUp = new ArrayList<>();

		for (String arg : argList)
		{
			if (arg != null)
			{
				logInstancesToCleanUp.add(getInstanceName(arg));
			}
		}

		log("----------Start post launch clean up----------");

		List<String> allInstances = new ArrayList<>();

		File instancesDir = new File("instances/");
		File[] subDirectories = instancesDir.listFiles();
		// Without an instances/ directory there are no instances.
		if (subDirectories == null)
		{
			subDirectories = new File[0];
		}

		for (File subDirectory : subDirectories)
		{
			// A sub-directory counts as an instance only if it contains a lib entry; other folders
			// under instances/ are skipped.
			boolean isInstanceDirectory = subDirectory.isDirectory() && new File(subDirectory, "lib").exists();

			if (isInstanceDirectory)
			{
				String instanceName = getInstanceName(subDirectory.getName());
				allInstances.add(instanceName);
			}
		}

		// Jars are cleaned and logs pruned before the ".tmp" renames, and any restart comes last,
		// after all files are in place.
		cleanUpOldJars(allInstances);
		cleanupOldLogs(logInstancesToCleanUp);
		renameTempFiles();

		if (restart)
		{
			launchLauncherAndExit();
		}
	}

	/**
	 * Takes the first entry in the iteration order of the map built by getOrderedJavaVersionMap.
	 * If no JRE directories exist, next() throws NoSuchElementException, which
	 * launchLauncherAndExit turns into exit code -1.
	 */
	public static void launchLauncher() 
		throws LaunchException
	{
		log("Launching launcher after clean.");

		final BsiPlatform platform = FileUtils.getPlatform();
		final File[] dirArray = Updater.getArrayOfLauncherJreDirectories(new File("jre/"));
		final Map<JreVersionData, File> jreVersionMap = Updater.getOrderedJavaVersionMap(dirArray, true);
		final File mostCurrentJreDir = jreVersionMap.entrySet().iterator().next().getValue();
		final String launchCommand = buildLaunchCommand(mostCurrentJreDir.getAbsolutePath());

		log("Launching with command: " + launchCommand);
		platform.executeCommand(launchCommand, "Launcher", "");
	}

	/**
	 * Example: jrePath "C:/app/jre/x" with exeExt ".exe" gives "C:/app/jre/x/bin/java.exe -cp
	 * launcher.jar com.brasavia.launch.ui.LaunchMain". In the base platform, a java path
	 * containing spaces is wrapped in quotes first.
	 */
	private static String buildLaunchCommand(String jrePath)
	{
		final BsiPlatform platform = FileUtils.getPlatform();

		String exeExt = platform.getExeExt();
		final String classpath = platform.formatClasspath("launcher.jar");
		String javaBin = jrePath + "/bin/java" + exeExt;
		javaBin = platform.processSpacesInPath(javaBin);

		String launchCommand = javaBin + " -cp " + classpath + " com.brasavia.launch.ui.LaunchMain";
		launchCommand = platform.convertLocalDirectoryString(launchCommand);
		return launchCommand;
	}

	/**
	 * Ends the process in every case: exit code 0 once the launch command has been handed to the
	 * platform, -1 if starting it threw.
	 */
	private static void launchLauncherAndExit()
	{
		try
		{
			launchLauncher();
		}
		catch (Exception e)
		{
			log("Error starting launcher process: " + e.getMessage());
			System.exit(-1);
		}

		System.exit(0);
	}

	public static void renameTempFiles()
	{
		File rootDirectory = new File(FileUtils.BSI_ROOT_DIRECTORY);
		renameTempFilesInDirectory(rootDirectory);
	}

	/**
	 * Names are listed from rootDirectory, but the File objects are built from bare names, so they
	 * resolve against the process working directory.
	 */
	private static void renameTempFilesInDirectory(File rootDirectory)
	{
		String[] fileList = rootDirectory.list();

		for (String fileName : fileList)
		{
			boolean isTmpFile = fileName.endsWith(".tmp");

			if (isTmpFile)
			{
				// Example: "launcher.jar.tmp" becomes "launcher.jar"; replace removes every ".tmp"
				// occurrence, not only the suffix.
				String originalFileName = fileName.replace(".tmp", "");
				File originalFile = new File(originalFileName);
				// The rename goes ahead when the old file was deleted or never existed; if it
				// still exists after a failed delete, the ".tmp" file is left as is and the
				// failure is logged.
				boolean renameFile = originalFile.delete() || !originalFile.exists();

				if (renameFile)
				{
					File newFile = new File(fileName);
					boolean renameSuccess = newFile.renameTo(originalFile);

					if (!renameSuccess)
					{
						log("Error updating jars, unable to rename: " + fileName);
					}
				}
				else
				{
					log("Error deleting jar for update: " + fileName);
				}
			}
		}
	}

	private static void cleanupOldLogs(List<String> instances)
		throws LaunchException
	{
		String launcherLogDirName = LogUtils.getLog().getLauncherLogDirName();
		File logDir = new File(launcherLogDirName);
		File[] logFiles = logDir.listFiles();

		removeOldLogs(logFiles);

		for (String instance : instances)
		{
			File instanceLogDir = new File(FileUtils.BSI_INSTANCES_DIR + FileUtils.getInstanceDirectory(instance) + "/" + FileUtils.getInstanceDirectory(instance));
			File[] instanceLogFiles = instanceLogDir.listFiles();

			if (instanceLogFiles != null)
			{
				removeOldLogs(instanceLogFiles);
			}
		}
	}

	/**
	 * Example: a file modified 4.5 days ago gives (int)4.5 = 4 > 3 and is deleted; one 3.9 days
	 * old gives 3 and is kept.
	 */
	private static void removeOldLogs(File[] files)
	{
		long now = new Date().getTime();

		for (File file : files)
		{
			long lastModified = file.lastModified();
			int daysOld = (int) ((now - lastModified) / DAY_IN_MILLISECONDS);

			if (daysOld > LOG_RETENTION_DAYS)
			{
				file.delete();
				log("Deleted: " + file.getName());
			}
		}
	}

	/**
	 * Turns a directory-style name into an instance name: "Site_A" becomes "Site A", and double
	 * quotes are stripped.
	 */
	private static String getInstanceName(String instance)
	{
		String updatedInstance = instance.replace("_", " ").replace("\"", "");
		return updatedInstance;
	}

	/**
	 * Reverses getInstanceName for path building: "Site A" becomes "Site_A".
	 */
	private static String getDirectoryName(String instance)
	{
		return instance.replace(" ", "_");
	}

	/**
	 * Deletes depth-first, children before the parent. For a plain file listFiles returns null and
	 * the file itself is deleted. Only the top-level delete result is returned.
	 */
	public static boolean deleteDirectory(File directoryToBeDeleted)
	{
		File[] allContents = directoryToBeDeleted.listFiles();

		if (allContents != null)
		{
			for (final File file : allContents)
			{
				deleteDirectory(file);
			}
		}

		return directoryToBeDeleted.delete();
	}

	/**
	 * For each instance, keeps the jars named in its jar list plus the platform's jars, and
	 * deletes every other jar that getNonMatchingJarFiles reports in
	 * instances/<name_with_underscores>/lib/.
	 */
	public static void cleanUpOldJars(List<String> instances)
		throws LaunchException
	{
		for (String instance : instances)
		{
			final InstanceInfo serverInstanceInfo = LaunchMain.getServerInstanceInfo(instance);

			// An instance with no server info is skipped with a message, and the loop moves on to
			// the next one.
			if (serverInstanceInfo == null)
			{
				log("Cannot find instance info for: " + instance + ".  Jars not cleaned up for this instance.");
			}
			else
			{
				final String jars = serverInstanceInfo.getJarListString();
				final String[] jarArray = jars.split(",");
				final List<String> jarList = Arrays.asList(jarArray);

				final BsiPlatform platform = FileUtils.getPlatform();
				final String platformJarString = platform.getPlatformJarList(instance);
				final String[] platformJarArray = platformJarString.split(",");
				final List<String> platformJarList = Arrays.asList(platformJarArray);

				List<String> fullJarList = Stream.concat(jarList.stream(), platformJarList.stream()).collect(Collectors.toList());

				final String libDirName = FileUtils.BSI_INSTANCES_DIR + getDirectoryName(instance) + LIB;
				final File[] oldJars = FileUtils.getNonMatchingJarFiles(libDirName, fullJarList);

				if (oldJars.length > 0)
				{

					try
					{
						FileUtils.deleteFiles(oldJars);
					}
					catch (IOException e)
					{
						// A delete failure is only logged, so the remaining instances are still
						// processed.
						log("Error deleting jars for instance '" + instance + "': " + e.getMessage());
					}
				}

				log("Cleaned jars for instance: " + instance);
			}

			// Also written through the cleaner's logger, prefixed with the upper-cased instance
			// name rather than "CLEANER".
			log.log(instance, "Cleaned jars for instance: " + instance);
		}
	}
}
