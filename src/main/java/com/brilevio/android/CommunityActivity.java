/*
 * Shows the coming-soon layout under the community title and has no other behavior.
 */
package com.brilevio.android;

import android.os.Bundle;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;

public class CommunityActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.comingsoon);
        setCustomTitle(R.string.community);
	}	

}
