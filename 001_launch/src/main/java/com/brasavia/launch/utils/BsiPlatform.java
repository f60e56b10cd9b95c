package com.brasavia.launch.utils;

import java.io.File;

/**
 * Per-platform behaviour. The non-abstract methods here are defaults that a platform overrides
 * where it differs.
 */
public abstract class BsiPlatform
{

	/**
	 * Returns the file extension for executables for this platform
	 */
	public abstract String getExeExt();

	/**
	 * Formats the classpath string.
	 */
	public String formatClasspath(String classpath)
	{
		// Default returns the list unchanged.
		return classpath;
	}

	/**
	 * Executes the supplied command.
	 * @param launchCommand
	 * @throws LaunchException
	 */
	public abstract void executeCommand(String launchCommand, String processName, String workingDirectory)
		throws LaunchException;

	/**
	 * Returns the file representation of ProgramData's directory
	 */
	public File getAppDirectory()
	{
		// Falls back to ALLUSERSPROFILE when ProgramData is unset or empty. If both are unset, new
		// File(null) throws NullPointerException.
		String dirName = System.getenv("ProgramData");

		if (dirName == null || dirName.equals(""))
		{
			dirName = System.getenv("ALLUSERSPROFILE");
		}

		return new File(dirName);
	}

	/**
	 * Returns the file representation of the installation directory
	 */
	public File getInstallDirectory()
	{
		// An empty path made absolute resolves to the working directory, so the result depends on
		// where the process was started.
		final File here = new File("");
		return here.getAbsoluteFile();
	}

	/**
	 * Returns the temp file directory
	 */
	public File getTempFileDirectory()
	{
		return new File(getInstallDirectory(), "temp");
	}

	/**
	 * Returns the root directory for logs
	 */
	public abstract File getLogDirectoryRoot();
	
	/**
	 * Returns a short name for this platform
	 */
	public abstract String getShortName();
	
	/**
	 * Returns whether this is a Windows platform
	 */
	public abstract boolean isWindows();


	/**
	 * Updates file permissions
	 * 
	 * @param directory
	 * @throws LaunchException 
	 */
	public abstract void updateFilePermissions(String directory) 
		throws LaunchException;

	/**
	 * Returns the path to the JRE bin directory
	 */
	public abstract String getJreBinPath(String instance)
		throws LaunchException;

	/**
	 * Checks if the JRE should be updated on this platform
	 */
	public boolean shouldUpdateJre()
	{
		// Default is to always update.
		return true;
	}

	/**
	 * Converts the string to this platform's local directory form
	 */
	public String convertLocalDirectoryString(String localFileDirectory)
	{
		return localFileDirectory;
	}

	/**
	 * Wrap a string in quotes if it is a directory with spaces
	 */
	public String processSpacesInPath(String localFileDirectory)
	{
		// Quotes only when a space is present. For example, C:/Program Files/x becomes "C:/Program
		// Files/x" with quotes.
		if (localFileDirectory.contains(" "))
		{
			localFileDirectory = "\"" + localFileDirectory + "\"";
		}
		
		return localFileDirectory;
	}

	/**
	 * Returns the jars required for this platform
	 */
	public abstract String getPlatformJarList(String instanceName);
	
	/**
	 * Returns the IO redirect string for this platform
	 */
	abstract protected String getIORedirectString();
	
	/**
	 * Returns the directory path character
	 */
	abstract public String getDirectorySlash();
	
	/**
	 * Returns the home directory for this user
	 */
	public File getHomeDirectory()
	{
		return new File(System.getProperty("user.home"));
	}

	/**
	  * Updates the batch files
	  * @param baseUrl
	  * @throws LaunchException 
	  */
	public abstract void updateBatchFiles(String baseUrl) throws LaunchException;
}
