package com.sohu.lib.common.task.manager;

/**
 * Told about an entry that a full queue refuses.
 */
public interface IQueueFull {

	/**
	 * Gets the refused entry; called on the thread that called offer.
	 */
	void queueFullWhenOffer(Object obj);
}
