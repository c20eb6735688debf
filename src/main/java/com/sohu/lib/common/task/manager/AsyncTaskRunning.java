package com.sohu.lib.common.task.manager;

/**
 * Base of an object that runs work in the background and can be aborted.
 */
public abstract class AsyncTaskRunning {

	/**
	 * Stops the running work; true when it was aborted.
	 */
	public abstract boolean abort();
}
