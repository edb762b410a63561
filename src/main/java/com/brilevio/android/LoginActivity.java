package com.brilevio.android;

import android.os.Bundle;

import com.brilevio.android.base.BaseActivity;

/**
 * The choice between the register screen and the activity menu is made once, in onCreate.
 */
public abstract class LoginActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showRegisterView();				
	}

	/*
	 * display the register screen - if the user name is not set,
	 *                              or the activity menu - if the user name is set.
	 */	

	
	private boolean showRegisterView () {
		// A null or empty user id counts as not registered.
		String uName = getUserHandle();  
	   	if (uName == null || uName.length() == 0) showRegisterScreen();
		else 
			showActivityMenu();

		// Always returns true, and onCreate ignores the result.
		return true;
	}
}
