package com.sohu.lib.common.task.manager;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A bounded blocking queue that hands out the newest entry first.
 */
public class LIFOBlockingQueue extends LinkedBlockingDeque<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is left out when the queue is serialized. Null means refusals go
	 * unreported.
	 */
	private transient IQueueFull queueFull;

	public LIFOBlockingQueue(int capacity) {
		super(capacity);
	}

	/**
	 * Registers the one to tell when offer refuses an entry.
	 */
	public void setQueueFull(IQueueFull queueFull) {
		this.queueFull = queueFull;
	}

	/**
	 * Puts the entry at the head, so poll takes it next; false when the queue is full.
	 */
	@Override
	public boolean offer(Object obj) {
		// offerFirst never blocks. At capacity it fails at once, and only then is queueFull told.
		if (offerFirst(obj)) {
			return true;
		}
		if (queueFull != null) {
			queueFull.queueFullWhenOffer(obj);
		}
		return false;
	}
}
