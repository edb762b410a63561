package com.torrivia.android.paymentgateway;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * <p>
 * Class used to hold generic utilities for use in the library.
 */
class HelperUtils {
	// //////////////////////////////////////////////////////////////
	// Class methods.
	/**
	 * Given an hashtable of potential query string parameters, this method will
	 * sort the keys and return the names and values as a query string.
	 * 
	 * @param parameters  Hashtable of parameters to be query stringed.
	 * @return The hashtable in a query-stringed format sorted on the keys.
	 */
	static String toQueryString(Hashtable<String, String> parameters) {
		// A null table gives "", and so does an empty one.
		String result = "";

		// Make sure parameters is not null.
		if (parameters != null) {
			// Setup what we'll need.
			String queryString = "";
			
			// We need to sort the keys.
			String[] keys = parameters.keySet().toArray(new String[0]);
			
			// Sort them.
			Arrays.sort(keys);
			
			// Loop through and append.
			for (String key : keys) {
				// Hashtable forbids null keys and values, so the text "null" never appears here.
				queryString += key + "=" + parameters.get(key) + "&";
			}
			
			// Trim off the trailing ampersand.
			if (queryString.length() > 0) {
				result = queryString.substring(0, queryString.length() - 1);
			}
		}

		// Return what we have.
		return result;
	}
			
	/**
	 * Returns the device's ID from the TelephonyManager. Throws an
	 * {@link IllegalAccessException} if there is no TelephonyManager or no
	 * device ID.
	 * 
	 * @return  The device ID number.
	 * @throws IllegalAccessException
	 */
	static String getDeviceId() throws IllegalAccessException {	
		// Extract out the telephony device.
		TelephonyManager telephonyManager = (TelephonyManager) PaymentApplication.getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Reading the device ID requires the READ_PHONE_STATE permission. A SecurityException is
		// not caught and passes to the caller.
		if (telephonyManager != null) {
			// Extract out the Device ID.
			String deviceId = telephonyManager.getDeviceId();
			
			// Make sure we got a deviceID.
			if (deviceId != null) {
				// Successfully got a deviceId, pass it back.
				return deviceId;
			} else {
				throw new IllegalAccessException("No deviceID available in TelephonyManager.");
			}
		} else {
			throw new IllegalAccessException("No TelephonyManager available in this device.");
		}
	}

	/**
	 * Returns the MD5 hash of the given value as an uppercase hex string.
	 * 
	 * @param input  The string to hash.
	 * @return The hash of the given string.
	 */
	static String md5(String input) {
		// Setup objects we'll use.
		MessageDigest md    = null;
		String        hash = null;

		try {
			// A provider without MD5 makes this method return null instead of throwing.
			md = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException nsae) {
			// Swallow the error, md stays null below.
		}

		// Make sure the object was instantiated before continuing.
		if(md != null) {
			// Feed the bytes of the given string into the md5 object.
			byte[] bytes = input.getBytes();
			// getBytes() uses the platform default charset, so non-ASCII input hashes according to
			// that encoding.
			md.update(bytes, 0, bytes.length);
			
			// Convert the md5 to a BigInteger to get hex string.
			hash = String.format("%1$032X", new BigInteger(1, md.digest()));
		}
		
		// Return the hash (or null if that object wasn't created properly).
		return hash;
	}
	

	/**
	 * Given a string, trim the whitespace from the string and then check its
	 * characters (following trim) to see if they're ALL digits(numeric). An
	 * empty string counts as numeric.
	 * 
	 * @param numero  The {@link String} to check for numbers.
	 * @return True or false on whether it's a valid numeric string or not.
	 */
	static boolean isNumeric(String numero) {
		// Not numeric until every character has been checked.
		boolean isNumber = false;
		
		// Trim any extraneous whitespace.
		String trimmed  = numero.trim();

		// Store the length of our number.
		int    numberLength = trimmed.length();

		// Loop through every character and check it.
		for (int counter = 0; counter < numberLength; counter++) {
			// Character.isDigit also accepts non-ASCII Unicode digits. A sign or decimal point
			// fails: "-1" and "1.5" return false, "  42 " returns true. A null argument throws
			// NullPointerException at trim().
			if (!Character.isDigit(trimmed.charAt(counter))) {
				return isNumber;
			}
		}
		
		// Every character was a digit.
		isNumber = true;
		return isNumber;
	}

	/**
	 * Returns the device's GSM country code. Does <b>NOT</b> return mobile
	 * country code.
	 * 
	 * @return The device's GSM country code, or null on a CDMA device.
	 * @throws NumberedException
	 */
	static String getCountryCode() throws NumberedException {
		// Init objects.
		String countryCode = null;

		// A missing TelephonyManager surfaces as NullPointerException inside this try and is
		// rethrown as NumberedException -9999.
		try {
			// Extract the manager.
			TelephonyManager telephonyManager = (TelephonyManager) PaymentApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

			// On a CDMA phone, just pass null through (meaning we don't use it).
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				// When roaming use the SIM's country, otherwise the network's.
				if (telephonyManager.isNetworkRoaming()) {
					// The ISO codes are two letters and may be empty when there is no SIM or
					// network. Empty stays "" after upper-casing below, e.g. "us" becomes "US".
					countryCode = telephonyManager.getSimCountryIso();
				} else {
					countryCode = telephonyManager.getNetworkCountryIso();
				}
			}
		} catch(Exception exception) {
			throw new NumberedException(-9999, "Unable to properly retrieve device country information.", exception);
		}

		// Make sure the country code is upper case by the time we leave.
		return countryCode == null ? null : countryCode.toUpperCase();
	}
}
