package com.brasavia.launch.utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Singleton class for logging.
 * 
 */
public class LogUtils {
	private String launcherLogDirName;
	/**
	 * We store a map of singletons (by name)
	 */
	private static Map<String, LogUtils> singletonMap = new HashMap<String, LogUtils>();
	private Logger logger;

	public static final String LOGS = "logs";
	public static final String LOG_FILE_DATE_FORMAT = "yyyy-MM-dd_hh_mm";
	public static final String LAUNCHER = "launcher";
	public static final String CLEANER = "cleaner";
	public static final String UPDATER = "updater";

	/**
	 * Private Constructor to prevent instantiation.
	 * @throws LaunchException
	 */
	private LogUtils(String instanceName) throws LaunchException {
		// Must run first: it sets launcherLogDirName, read back below, which would otherwise be null.
		setLauncherLogDirName();
		try {
			// Make sure the root directory exists
			File rootDir = new File(FileUtils.BSI_ROOT_DIRECTORY);
			FileUtils.createIfNotExists(rootDir);

			File instanceDir = new File(FileUtils.BSI_INSTANCES_DIR);
			FileUtils.createIfNotExists(instanceDir);

			// Make sure the log directory exists
			BsiPlatform platform = FileUtils.getPlatform();
			File logRoot = platform.getLogDirectoryRoot();
			FileUtils.createIfNotExists(logRoot);

			String logInstanceDirName = getLauncherLogDirName();
			File logInstanceDir = new File(logInstanceDirName);
			FileUtils.createIfNotExists(logInstanceDir);

			// Set up logging framework
			SimpleDateFormat fileDateFormat = new SimpleDateFormat(LOG_FILE_DATE_FORMAT);
			// Date/time String for log file
			String dateString = fileDateFormat.format(new Date());
			// The name is the launcher directory, the slash, the time in LOG_FILE_DATE_FORMAT,
			// then "_" plus the instance and ".log".
			String logFileName = buildLogFileName(logInstanceDir.getAbsolutePath(), dateString, instanceName);

			// Append mode: hh is a 12-hour clock, so runs in the same minute twelve hours apart
			// share one file and add to it.
			Handler fileHandler = new FileHandler(logFileName, true);
			fileHandler.setFormatter(new SimpleFormatter());
			fileHandler.setLevel(Level.ALL);
			// This replaces the formatter set just above.
			fileHandler.setFormatter(new SimpleFormatter() {
				// Time stamp, level padded to 7 characters, message, then a line break.
				private static final String format = "[%1$tF %1$tT] [%2$-7s] %3$s %n";

				@Override
				public synchronized String format(LogRecord lr) {
					String errMsg = String.format(format, new Date(lr.getMillis()), lr.getLevel().getLocalizedName(), lr.getMessage());
					Throwable thrown = lr.getThrown();
					// With no throwable an empty string is added, so every record is followed by
					// an extra line break.
					String message = "";
					if(thrown != null) {
						message = thrown.getMessage();
					}
					errMsg += message + "\n";
					if(thrown != null) {
						errMsg = getStackTraceString(errMsg, thrown);
						Throwable cause = thrown.getCause();
						if(cause != null) {
							// Only the first cause is written; deeper causes are not.
							errMsg += cause.getClass() + " " + cause.getMessage() + "\n";
							errMsg += "Caused by: \n";
							errMsg = getStackTraceString(errMsg, cause);

						}
					}
					return errMsg;
				}

				private String getStackTraceString(String errMsg, Throwable thrown) {
					StackTraceElement[] stackTrace = thrown.getStackTrace();
					// Starts at 0, so the topmost frame, where it was thrown, is written too.
					for(int i = 0; i < stackTrace.length; i++) {
						errMsg += "\tat " + stackTrace[i] + "\n";
					}
					return errMsg;
				}
			});

			// Each LogUtils asks for its own Logger, named after FileUtils and its instance, so a
			// record reaches only that instance's file.
			logger = Logger.getLogger(FileUtils.class.getName() + "." + instanceName);
			logger.addHandler(fileHandler);

		} catch(IOException e) {
			throw new LaunchException("Unable to create log file", "Please contact BSI support.");
		}
	}

	private String buildLogFileName(String logDirName, String dateString, String instance) {
		String suffix;
		// The check is on the full path, so any "launcher" in a parent directory also selects the
		// first suffix.
		if(logDirName.contains(LAUNCHER))
			suffix = "_" + instance + ".log";
		else
			suffix = "bsi_update " + instance + ".log";
		return logDirName + FileUtils.getPlatform().getDirectorySlash() + dateString + suffix;
	}

	/**
	 * Log a launch message.
	 * 
	 * @param message
	 */
	public void logLauncher(String message) {
		log(LAUNCHER, message, Level.INFO);
	}

	/**
	 * Log error message
	 * @param message
	 * @param level
	 * @param e
	 */
	public void logLauncherError(String message, Level level, Exception e) {
		log(LAUNCHER, message, level, e);
	}

	/**
	 * Log a cleaner message.
	 * @param message
	 */
	public void logCleaner(String message) {
		log(CLEANER, message, Level.INFO);
	}

	public void log(String instance, String message) {
		log(instance, message, Level.INFO);
	}

	private void log(String instance, String message, Level level) {
		log(instance, message, level, null);
	}

	public void log(String instance, String message, Level level, Exception e) {
		// The instance name is upper-cased as a prefix, e.g. "cleaner" gives "CLEANER: message".
		message = instance.toUpperCase() + ": " + message;
		if(e != null) {
			logger.log(level, message, e);
		}
		else {
			logger.log(level, message);
		}
	}

	public String getLauncherLogDirName() {
		return launcherLogDirName;
	}

	/**
	 * Gives the log root, the slash, then "launcher-" plus the last path element of the root
	 * directory.
	 */
	public void setLauncherLogDirName() {
		File root = new File(FileUtils.BSI_ROOT_DIRECTORY);
		String installName = root.getName();
		BsiPlatform platform = FileUtils.getPlatform();
		String logRootPath = platform.getLogDirectoryRoot().getAbsolutePath();

		this.launcherLogDirName = logRootPath + platform.getDirectorySlash() + LAUNCHER + "-" + installName;
	}

	public static LogUtils getLog() throws LaunchException {
		return getLog(LAUNCHER);
	}

	/**
	 * Gets the instance.
	 * @throws LaunchException 
	 */
	public static LogUtils getLog(String instance) throws LaunchException {
		// One LogUtils per name, made on first use; if the constructor throws, nothing is stored
		// and the next call tries again.
		if(singletonMap.get(instance) == null) {
			LogUtils logger = new LogUtils(instance);
			singletonMap.put(instance, logger);
		}
		return singletonMap.get(instance);
	}
}
