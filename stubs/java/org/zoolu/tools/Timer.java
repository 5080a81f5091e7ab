// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.tools;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** A one-shot timer with a label; the listener is called on the timers' own thread. */
public class Timer {
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Timer");
		t.setDaemon(true);
		return t;
	});

	private long time;
	private String label;
	private TimerListener listener;
	private ScheduledFuture<?> future;
	private volatile boolean active;

	public Timer(long millis, String label, TimerListener listener) {
		this.time = millis;
		this.label = label;
		this.listener = listener;
	}

	public String getLabel() {
		return label;
	}

	/** Arms the timer: after its time the listener gets onTimeout, unless halted first. */
	public synchronized void start() {
		active = true;
		future = scheduler.schedule(() -> {
			if (!active)
				return;
			active = false;
			try {
				listener.onTimeout(this);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}, time, TimeUnit.MILLISECONDS);
	}

	/** Cancels the timer; no callback follows. */
	public synchronized void halt() {
		active = false;
		if (future != null)
			future.cancel(false);
	}
}
