package com.galrevex.sdk;

import java.util.Date;
import java.util.LinkedList;

/**
 * Watches pending downloads on one background thread and times out those that run too long.
 */
class WebLoopbackController {

	static Thread loopbackController;

	public static LinkedList<WebDataDownload> threadQueue = new LinkedList<WebDataDownload>();

	private static void setLoopBackThread() {
		loopbackController = new Thread(new Runnable() {

			@Override
			public void run() {
				// Polls without sleeping until the queue is empty, then the thread ends. Each pass
				// holds the queue's lock, so it sees what other threads added and completed, and
				// the thread is let go under that lock, so startTrace starts a new one for a
				// request queued after it.
				while (true) {
					synchronized (threadQueue) {
					if (threadQueue.isEmpty()) {
						loopbackController = null;
						return;
					}
					for (int i = 0; i < threadQueue.size(); i++) {
						try {
							WebDataDownload item = threadQueue.get(i);
							if (item.isCompleted) {
								// Removing at i shifts the next item into i, so that item waits
								// for the next pass.
								threadQueue.remove(i);
							} else {
								long startTime = item.getStartTime();
								int timeout = item.getTimeout();
								long currTime = (new Date()).getTime();
								// A task that has not started has no start time yet and is left to wait.
								if (timeout > 0 && startTime > 0
										&& (currTime - startTime) >= timeout * 1000) {
									item.Timedout();
									threadQueue.remove(i);
								}

							}
						} catch (Exception e) {
						}
					}
					}
				}
			}
		});
	}

	public static void addNewWebRequestThread(WebDataDownload trd) {
		synchronized (threadQueue) {
			WebLoopbackController.threadQueue.add(trd);
		}
	}

	public static void startTrace() {
		synchronized (threadQueue) {
		if (loopbackController == null) {
			try {
				setLoopBackThread();
				loopbackController.start();
			} catch (IllegalThreadStateException e1) {
			}
		} else {
			// A terminated Thread cannot be started again, so a new one is built.
			if (loopbackController.getState() == Thread.State.TERMINATED) {
				try {
					setLoopBackThread();
					loopbackController.start();
				} catch (IllegalThreadStateException e) {
				}
			}
		}
		}
	}
	
    public static void cancelAllTasks() {

    	// Cancels and removes from the head until the queue is empty, holding the queue's lock
    	// as the monitor does.
    	synchronized (threadQueue) {
    	while (!threadQueue.isEmpty()) {
    		WebDataDownload item = threadQueue.get(0);
    		item.cancel(true);
    		threadQueue.remove(0);
		}
    	}
    }
}
