/*
 * Common base type for the launcher's background tasks, each returning a Boolean success flag.
 */
package com.brasavia.launch.utils;

import javafx.concurrent.Task;

public abstract class LaunchTask extends Task<Boolean> {

}
