/*
 * Supplies the Mac answers to the BsiPlatform hooks: no executable extension or I/O redirect, "/"
 * as separator, a classpath led by the current directory and the short name "mac". Commands are
 * started through Runtime.exec, both to launch a process and to mark a directory's files
 * executable. It also picks the java binary and the log root, and never asks for a JRE update.
 */
package com.brasavia.launch.utils;

import com.brasavia.launch.ui.LaunchMain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines the attributes unique to the Mac OS
 */
public class MacPlatform extends BsiPlatform {
	/**
	 * Both folder names are relative, so the java paths built from them resolve against the
	 * process's working directory.
	 */
	private static final String JRE = "jre/";
	private static final String OLD_BSIJRE = "bsijre/";

	@Override
	public String getExeExt() {
		return "";
	}

	@Override
	public String formatClasspath(String classpath) {
		// The leading "." puts the current directory first, e.g. "a.jar:b.jar" becomes
		// ".:a.jar:b.jar".
		return ".:" + classpath;
	}

	@Override
	public void executeCommand(String launchCommand, String appName, String directory) throws LaunchException {
		try {
			System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
			// Runtime.exec splits this string on whitespace into the program and its arguments;
			// the process is started and not waited for.
			Runtime.getRuntime().exec(launchCommand);
		} catch(Exception e) {
			throw new LaunchException("Unable to launch process with command: " + launchCommand, "Please contact BSI support.", e);
		}	
	}

	@Override
	public String getShortName() {
		return "mac";
	}

	@Override
	public void updateBatchFiles(String baseUrl) throws LaunchException {

	}

	@Override
	public void updateFilePermissions(String directory) throws LaunchException {
		// Used only for the console line and the error text; the command actually run is built
		// below.
		String launchCommand = "chmod +x " + directory + "*";
		try {
			System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
			System.out.println("ATTEMPTING FILE PERMISSION CHANGE: " + launchCommand);
			// No shell expands the "*", so each file of the directory is named in the argument list.
			List<String> command = new ArrayList<>(List.of("chmod", "+x"));
			for (String name : new File(directory).list()) {
				// The directory is joined by plain concatenation, so it must already end with a
				// slash.
				command.add(directory + name);
			}
			Runtime.getRuntime().exec(command.toArray(new String[0]));
		} catch(Exception e) {
			throw new LaunchException("Unable to launch process with command: " + launchCommand, "Please contact BSI support.", e);
		}	
	}

	/**
	 * Determine location of JRE
	 */
	@Override
	public String getJreBinPath(String instance) {
		// The older bsijre folder wins whenever it exists; jre is used otherwise, without checking
		// that it exists.
		String binPath = OLD_BSIJRE + "bin/java";
		File file = new File(binPath);
		if(!file.exists()) {
			binPath = JRE + "bin/java";
		}
		return binPath;
	}

	@Override
	public boolean shouldUpdateJre() {
		return false;
	}

	@Override
	public boolean isWindows() {
		return false;
	}

	@Override
	public String getPlatformJarList(String instance) {
		return LaunchMain.getServerInstanceInfo(instance).getMacJarListString();
	}

	@Override
	protected String getIORedirectString() {
		return "";
	}

	@Override
	public File getLogDirectoryRoot() {
		File appData = new File("/Library/Application Support");
		// Fall back to the user's own Library if the system one is missing or not writable
		if(!appData.exists() || !appData.canWrite()) {
			appData = new File(getHomeDirectory(), "Library/Application Support");
		}
		return new File(appData, "BSI");
	}

	@Override
	public String getDirectorySlash() {
		return "/";
	}
}
