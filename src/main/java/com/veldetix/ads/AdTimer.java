/*
 * Runs one delayed close task at a time: start cancels any pending timer before scheduling the
 * given task, and a negative interval is ignored.
 */
package com.veldetix.ads;

import java.util.Timer;
import java.util.TimerTask;

class AdTimer {

	private Timer timer = null;
	private TimerTask timerTask = null;
	
	public AdTimer() {
	}
	
	
	public void start(int timeoutInterval, TimerTask closeAdTimerTask) {
		if (timeoutInterval >= 0) {
			stop();
			timer = new Timer();
			timerTask = closeAdTimerTask;
			// The interval is in seconds and is converted to milliseconds, e.g. 5 becomes 5000.
			timer.schedule(timerTask, timeoutInterval * 1000);
		} 
	}

	public void stop() {
		if (timer != null && timerTask != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			timerTask = null;
		}
	}
	
}
