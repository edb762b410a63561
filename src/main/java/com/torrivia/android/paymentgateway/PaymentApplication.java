/*
 * Keeps the application context in a static field so code without its own Context can reach it.
 */
package com.torrivia.android.paymentgateway;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context where the payment gateway's helpers can reach it.
 */
public class PaymentApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// getContext returns null for anything that runs before this line.
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
