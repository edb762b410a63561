package com.brilevio.android;

import android.app.Application;

/**
 * Declares no members, so it behaves exactly like Application.
 */
public class BaseApplication extends Application {
	
}
