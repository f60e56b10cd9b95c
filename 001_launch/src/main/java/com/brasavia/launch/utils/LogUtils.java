/*
 * Gives each log name (launcher, cleaner, updater or an instance) its own cached LogUtils. Each
 * one writes through its own java.util.logging Logger to a dated file in the launcher log
 * directory. The constructor creates the BSI root, instances and log directories, attaches an
 * appending FileHandler, and formats records as one timestamped line followed by the exception
 * message and stack frames of the exception and its cause. getLog is the only way to obtain an
 * instance, and it creates each one on first request.
 */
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

public class LogUtils
{
	private String launcherLogDirName;

	/**
	 * Maps each log name to its LogUtils, so each name's file handler is attached only once.
	 */
	private static Map<String, LogUtils> singletonMap = new HashMap<>();
	
	private Logger logger;

	public static final String LOGS = "logs";
	public static final String LOG_FILE_DATE_FORMAT = "yyyy-MM-dd_hh_mm";
	public static final String LAUNCHER = "launcher";
	public static final String CLEANER = "cleaner";
	public static final String UPDATER = "updater";

	private LogUtils(String instanceName)
		throws LaunchException
	{
		// Must run first, because the constructor reads getLauncherLogDirName to find the
		// directory for the log file.
		setLauncherLogDirName();

		try
		{
			final File rootDir = new File(FileUtils.BSI_ROOT_DIRECTORY);
			FileUtils.createIfNotExists(rootDir);

			final File instanceDir = new File(FileUtils.BSI_INSTANCES_DIR);
			FileUtils.createIfNotExists(instanceDir);

			BsiPlatform platform = FileUtils.getPlatform();
			final File logRoot = platform.getLogDirectoryRoot();
			FileUtils.createIfNotExists(logRoot);

			final String logInstanceDirName = getLauncherLogDirName();
			final File logInstanceDir = new File(logInstanceDirName);
			FileUtils.createIfNotExists(logInstanceDir);

			final SimpleDateFormat fileDateFormat = new SimpleDateFormat(LOG_FILE_DATE_FORMAT);
			final String dateString = fileDateFormat.format(new Date());
			final String logFileName = buildLogFileName(logInstanceDir.getAbsolutePath(), dateString, instanceName);

			// append = true, so messages written within the same minute (matching date string) go
			// to the same file.
			Handler fileHandler = new FileHandler(logFileName, true);

			fileHandler.setFormatter(new SimpleFormatter());
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new SimpleFormatter()
			{
				// Produces "[date time] [LEVEL padded to 7] message", then a line holding the
				// thrown exception's message, which is empty when nothing was thrown.
				private static final String format = "[%1$tF %1$tT] [%2$-7s] %3$s %n";

				@Override
				public synchronized String format(LogRecord lr)
				{
					String errMsg = String.format(format, new Date(lr.getMillis()), lr.getLevel().getLocalizedName(), lr.getMessage());
					Throwable thrown = lr.getThrown();
					String message = "";

					if (thrown != null)
					{
						message = thrown.getMessage();
					}

					errMsg = errMsg + message + "\n";

					if (thrown != null)
					{
						errMsg = getStackTraceString(errMsg, thrown);

						Throwable cause = thrown.getCause();

						if (cause != null)
						{
							// The cause is printed as its class and message, then "Caused by:" and
							// its own frames; deeper causes are not followed.
							errMsg = errMsg + cause.getClass() + " " + cause.getMessage() + "\n";
							errMsg = errMsg + "Caused by: \n";
							errMsg = getStackTraceString(errMsg, cause);
						}
					}

					return errMsg;
				}

				private String getStackTraceString(String errMsg, Throwable thrown)
				{
					StackTraceElement[] stackTrace = thrown.getStackTrace();

					// Writes every stack frame, from the one where it was thrown
					for (int i = 0; i < stackTrace.length; i++)
					{
						errMsg = errMsg + "\tat " + stackTrace[i] + "\n";
					}

					return errMsg;
				}
			});

			// Each LogUtils uses its own Logger, named after FileUtils and its instance, so its
			// messages reach only its own file.
			logger = Logger.getLogger(FileUtils.class.getName() + "." + instanceName);
			logger.addHandler(fileHandler);
		}
		catch (IOException e)
		{
			// Any IOException from creating directories or the file handler becomes a
			// LaunchException, so getLog callers see one exception type.
			throw new LaunchException("Unable to create log file", "Please contact BSI support.");
		}
	}

	private String buildLogFileName(String logDirName, String dateString, String instance)
	{
		String suffix;

		// Example: for a path containing "launcher", name "cleaner" and date string "D", the file
		// is "<dir><slash>D_cleaner.log".
		if (logDirName.contains("launcher"))
		{
			suffix = "_" + instance + ".log";
		}
		else
		{
			suffix = "bsi_update " + instance + ".log";
		}

		return logDirName + FileUtils.getPlatform().getDirectorySlash() + dateString + suffix;
	}

	public void logLauncher(String message)
	{
		log(LAUNCHER, message, Level.INFO);
	}

	public void logLauncherError(String message, Level level, Exception e)
	{
		log(LAUNCHER, message, level, e);
	}

	public void logCleaner(String message)
	{
		log(CLEANER, message, Level.INFO);
	}

	public void log(String instance, String message)
	{
		log(instance, message, Level.INFO);
	}

	private void log(String instance, String message, Level level)
	{
		log(instance, message, level, null);
	}

	public void log(String instance, String message, Level level, Exception e)
	{
		// Every message is prefixed with the upper-cased name, for example "CLEANER: Deleted:
		// old.log".
		message = instance.toUpperCase() + ": " + message;

		if (e != null)
		{
			logger.log(level, message, e);
		}
		else
		{
			logger.log(level, message);
		}
	}

	public String getLauncherLogDirName()
	{
		return launcherLogDirName;
	}

	public void setLauncherLogDirName()
	{
		final File root = new File(FileUtils.BSI_ROOT_DIRECTORY);
		final String installName = root.getName();
		final BsiPlatform platform = FileUtils.getPlatform();
		final String logRootPath = platform.getLogDirectoryRoot().getAbsolutePath();

		// Example: if the BSI root directory is named "bsi", this gives "<log
		// root><slash>launcher-bsi".
		this.launcherLogDirName = logRootPath + platform.getDirectorySlash() + "launcher-" + installName;
	}
	
	public static LogUtils getLog()
		throws LaunchException
	{
		return getLog(LAUNCHER);
	}

	/**
	 * The first call for a name builds the LogUtils and may throw LaunchException; later calls
	 * return the cached object.
	 */
	public static LogUtils getLog(String instance)
		throws LaunchException
	{
		if(singletonMap.get(instance) == null)
		{
			LogUtils logger = new LogUtils(instance);
			singletonMap.put(instance, logger);
		}
		
		return singletonMap.get(instance);
	}
}
