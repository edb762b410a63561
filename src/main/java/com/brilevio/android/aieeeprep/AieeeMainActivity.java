/*
 * Replaces the login flow's menu step: once showActivityMenu is reached, it shows a splash layout
 * and starts MainActivity.
 */
package com.brilevio.android.aieeeprep;

import android.content.Intent;
import android.os.Bundle;

import com.brilevio.android.LoginActivity;

public class AieeeMainActivity extends LoginActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void showActivityMenu() {
		
		setContentView(R.layout.splash_screen);
		
		Intent myIntent = new Intent(this,MainActivity.class);
		startActivity(myIntent);
		
	}

	
}
