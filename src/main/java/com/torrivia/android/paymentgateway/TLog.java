package com.torrivia.android.paymentgateway;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * Custom logger that prefixes every message tag with a timestamp and only
 * writes to the Android log when debugging is enabled.
 * <ul>
 * <li>Debugging is off by default.
 * </ul>
 */
public final class TLog {
	// //////////////////////////////////////////////////////////
	// Class data members.
	private static boolean debugEnabled = false;

	/**
	 * Circumvent object instantiation.
	 */
	private TLog() {
	}

	/**
	 * Returns the current date/time as a formatted string:
	 * yyyy-MM-dd HH:mm:ss.SSS.
	 * 
	 * @return Formatted date/time string.
	 */
	private static String timestamp() {
		// SimpleDateFormat is not thread-safe, so each call builds its own formatter instead of
		// sharing a static one across threads. The pattern always gives 23 characters, e.g.
		// "yyyy-MM-dd HH:mm:ss.SSS" filled in digit for digit.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	// //////////////////////////////////////////////////////////
	// Public class methods.

	/**
	 * Logs a DEBUG message with timestamp.
	 * 
	 * @param TAG
	 *            The TAG or header of the message.
	 * @param MSG
	 *            The message to append.
	 */
	public final static void d(String TAG, String MSG) {
		// The flag is checked before timestamp() runs, so with debugging off a call costs only a
		// field read and formats nothing.
		if (debugEnabled) {
			// The timestamp goes into the tag, not the message, so every call has a different tag
			// of the form "<timestamp> TAG". Filtering logcat by the plain TAG alone will not
			// match these lines.
			Log.d(timestamp() + " " + TAG, MSG);
		}
	}

	/**
	 * Logs an INFO message with timestamp.
	 * 
	 * @param TAG
	 *            The TAG or header of the message.
	 * @param MSG
	 *            The message to append.
	 */
	public final static void i(String TAG, String MSG) {
		if (debugEnabled) {
			Log.i(timestamp() + " " + TAG, MSG);
		}
	}

	/**
	 * Logs a WARNING message with timestamp.
	 * 
	 * @param TAG
	 *            The TAG or header of the message.
	 * @param MSG
	 *            The message to append.
	 */
	public final static void w(String TAG, String MSG) {
		if (debugEnabled) {
			Log.w(timestamp() + " " + TAG, MSG);
		}
	}

	/**
	 * Logs an ERROR message with timestamp.
	 * 
	 * @param TAG
	 *            The TAG or header of the message.
	 * @param MSG
	 *            The message to append.
	 */
	public final static void e(String TAG, String MSG) {
		if (debugEnabled) {
			Log.e(timestamp() + " " + TAG, MSG);
		}
	}

	/**
	 * Logs a DEBUG message with timestamp.
	 * 
	 * @param TAG
	 *            The TAG or header of the message.
	 * @param MSG
	 *            The message to append.
	 * @param TR
	 *            A Throwable with a stack trace to log.
	 */
	public final static void d(String TAG, String MSG, Throwable TR) {
		if (debugEnabled) {
			// The Throwable's stack trace is appended by android.util.Log after MSG. As with the
			// two-argument forms, nothing is written while debugging is off.
			Log.d(timestamp() + " " + TAG, MSG, TR);
		}
	}

	/**
	 * Logs an INFO message with timestamp.
	 * 
	 * @param TAG
	 *            The TAG or header of the message.
	 * @param MSG
	 *            The message to append.
	 * @param TR
	 *            A Throwable with a stack trace to log.
	 */
	public final static void i(String TAG, String MSG, Throwable TR) {
		if (debugEnabled) {
			Log.i(timestamp() + " " + TAG, MSG, TR);
		}
	}

	/**
	 * Logs a WARNING message with timestamp.
	 * 
	 * @param TAG
	 *            The TAG or header of the message.
	 * @param MSG
	 *            The message to append.
	 * @param TR
	 *            A Throwable with a stack trace to log.
	 */
	public final static void w(String TAG, String MSG, Throwable TR) {
		if (debugEnabled) {
			Log.w(timestamp() + " " + TAG, MSG, TR);
		}
	}

	/**
	 * Logs an ERROR message with timestamp.
	 * 
	 * @param TAG
	 *            The TAG or header of the message.
	 * @param MSG
	 *            The message to append.
	 * @param TR
	 *            A Throwable with a stack trace to log.
	 */
	public final static void e(String TAG, String MSG, Throwable TR) {
		if (debugEnabled) {
			Log.e(timestamp() + " " + TAG, MSG, TR);
		}
	}
}
