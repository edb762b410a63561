/*
 * Stopwatch that adds time spent before the current run (elapsedBefore) to the live time since
 * startTime.
 */
package com.brilevio.android.util;

/**
 * Measures elapsed time in ms. start may carry time already spent (a resumed question or test);
 * pause and resume stop and continue the clock; after stop the elapsed time stays readable.
 */
public class StopWatch {
	private long elapsedBefore = 0;
	private long startTime = 0;
	private boolean running = false;

	/**
	 * Overwrites any earlier total, so start(5000) followed by 2 s of running reads 7000 ms.
	 */
	public void start(long msAlreadyElapsed) {
		elapsedBefore = msAlreadyElapsed;
		startTime = System.currentTimeMillis();
		running = true;
	}

	public void stop() {
		pause();
	}

	/**
	 * Adding the live span to elapsedBefore here is what lets resume start a fresh span; calling
	 * it twice changes nothing.
	 */
	public void pause() {
		if (running) {
			elapsedBefore += System.currentTimeMillis() - startTime;
			running = false;
		}
	}

	public void resume() {
		if (!running) {
			startTime = System.currentTimeMillis();
			running = true;
		}
	}

	public long getElapsedTime() {
		return running ? elapsedBefore + System.currentTimeMillis() - startTime : elapsedBefore;
	}

	/**
	 * Integer division truncates, so 7999 ms reads as 7 s.
	 */
	public long getElapsedTimeSecs() {
		return getElapsedTime() / 1000;
	}
}
