/*
 * Updates a BSI instance and then starts its client in a separate process; call() reports success
 * as a Boolean and turns every failure into a logged error plus a status message. launchApp builds
 * the java command line from local properties, system SSO settings, proxy VM arguments and the
 * platform's path, classpath and redirect rules, then hands it to the platform to run in the
 * instance directory.
 */
package com.brasavia.launch.utils;

import com.brasavia.launch.ui.LaunchMain;
import com.brasavia.launch.update.Updater;

import java.util.logging.Level;

public class LaunchBsiTask
	extends LaunchTask
{
	public String instanceName;

	public LaunchBsiTask(String instanceName)
	{
		this.instanceName = instanceName;
	}

	@Override
	protected Boolean call()
		throws Exception
	{
		Boolean success = false;

		try
		{
			// The update runs before the launch, and an exception from either one skips the
			// remaining steps, leaving success false.
			Updater.updateBsi(instanceName);
			launchApp(instanceName);
			success = true;
		}
		catch (LaunchException e)
		{
			// If the log itself cannot be obtained, the status briefly shows that, and is then
			// replaced by the exception's description and suggested solution.
			try
			{
				LogUtils.getLog().logLauncherError("Error encountered", Level.SEVERE, e);
			}
			catch (LaunchException e2)
			{
				LaunchMain.getLaunchStatus().setText("Error generating log");
			}

			LaunchMain.getLaunchStatus().setText(e.getDescription() + ". " + e.getSuggestedSolution());
		}
		catch (Exception ex)
		{
			LogUtils.getLog().logLauncherError("Error encountered", Level.SEVERE, ex);
			LaunchMain.getLaunchStatus().setText(ex.getMessage());
		}

		return success;
	}

	public static void launchApp(String instance)
		throws LaunchException
	{
		LaunchMain.updateLaunchStatus("Launching BSI", 100.0, instance);
		final BsiPlatform platform = FileUtils.getPlatform();

		String exeExt = platform.getExeExt();

		final String bsiCfgUrl = LaunchMain.getLocalProperty("bsi_cfg", instance);
		final String systemCfgUrl = LaunchMain.getLocalProperty("system_cfg", instance);
		final String instanceDirectory = Updater.getSelectedInstanceDirectory();
		String proxyString = FileUtils.getProxy().getProxyVmArgs();
		String classpath = FileUtils.BSI_INSTANCES_DIR + instanceDirectory + "/lib/*";
		classpath = platform.formatClasspath(classpath);

		boolean isSsoEnabled = false;
		final String ssoEnabled = LaunchMain.getSystemProp("sso_enabled");

		// SSO is on only when sso_enabled, trimmed, is exactly "1"; a missing property counts as
		// off.
		if (ssoEnabled != null)
		{
			if (ssoEnabled.trim().equals("1"))
			{
				isSsoEnabled = true;
			}
		}

		String selectedDatabase = LaunchMain.getSystemProp("sso_database.0");
		String databaseName = "";

		// With SSO on, the first SSO database is passed as the last positional argument; otherwise
		// it goes in as -Dsplashlogindb and the positional argument is empty.
		if (isSsoEnabled)
		{
			databaseName = selectedDatabase;
		}
		else
		{
			proxyString = proxyString + " -Dsplashlogindb=" + selectedDatabase;
		}

		String localFileDirectory = FileUtils.getInstanceDirectory(instance);

		String javaBin = platform.getJreBinPath(instance) + exeExt;
		
		javaBin = platform.processSpacesInPath(javaBin);
		// Java binary, classpath and local directory are each quoted separately when they contain
		// spaces, so the space-separated command still splits correctly.
		classpath = platform.processSpacesInPath(classpath);
		localFileDirectory = platform.processSpacesInPath(localFileDirectory);
		
		String logRedirect = platform.getIORedirectString();
		
		// Argument order the client receives: bsi_cfg, system_cfg, local directory, database name,
		// followed by the platform's redirect string.
		String launchCommand = javaBin + proxyString + " -cp " + classpath + " bsi.client.base.BsiClient " + bsiCfgUrl + " " + systemCfgUrl + " " + localFileDirectory + " " + databaseName + logRedirect;

		LogUtils.getLog().log(instance, "Launching with command: " + launchCommand);

		platform.executeCommand(launchCommand, "BSI", instanceDirectory);
	}
}
