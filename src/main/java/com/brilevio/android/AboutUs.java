/*
 * Shows the about screen and fills its version label with the version string resource, a space and
 * the installed package's versionName.
 */
package com.brilevio.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.brilevio.android.base.R;

public class AboutUs extends Activity {
	
	public static String TAG = "About Us";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.aboutus);
		
		TextView txt_versionCode = (TextView) findViewById(R.id.version_code);
		
		String versionName = null;
		
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error getting version name", e);
		}
				
		// If the package lookup failed, versionName is still null and the concatenation shows the
		// text "null" after the label.
		txt_versionCode.setText(getResources().getString(R.string.version)+" "+versionName);
	}

}
