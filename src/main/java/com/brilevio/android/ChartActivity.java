package com.brilevio.android;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;

/**
 * Shows an asset chart page in a WebView and hands it the JSON from the "json_string" extra
 * through setChartData.
 */
public class ChartActivity extends BaseActivity {
	WebView htmlView = null;
	private String chart_title;
	
	RelativeLayout relativeLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		relativeLayout=(RelativeLayout)View.inflate(this,R.layout.chart,null);
		
		 //set up web view for report
		htmlView = new WebView(this);
		htmlView.setVerticalScrollbarOverlay(true);
		htmlView.setHorizontalScrollBarEnabled(true);
		htmlView.getSettings().setJavaScriptEnabled(true);
		htmlView.getSettings().setPluginsEnabled(true);

		// set console logging
		htmlView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(
					ConsoleMessage consoleMessage) {
				// Show alert on console message to see JS messages
				showAlert(consoleMessage.message(), "JS Console Msg");
				return super.onConsoleMessage(consoleMessage);
			}
		});

		// set web client to handle page errors
		htmlView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				showAlert(description, "Page Error");
			}
		});

		// extract json string from intent extras
		Intent intent = getIntent();
		final String jsonString = intent.getExtras().getString("json_string");

		// the javascript interface to get and call the javascript function
		// directly
		final class JSInterface {
			
			
			/**
			 * Called from page script as jsinterface.loadChartData. A missing extra reaches the
			 * page as the string "null".
			 */
			public void loadChartData() {
				// The page calls this on its own thread; the WebView is used on the UI thread.
				htmlView.post(new Runnable() {
					public void run() {
						htmlView.loadUrl("javascript:setChartData("
								+ toJsStringLiteral(String.valueOf(jsonString)) + ");");
					}
				});
			}
		}

		// set the javascript interface to call method directly from JS
		htmlView.addJavascriptInterface(new JSInterface(), "jsinterface");

		// set custom title from intent extras 
		
		chart_title = intent.getStringExtra("chart_title");
		
		RelativeLayout.LayoutParams layoutParams_animationView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		
		layoutParams_animationView.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		startLoadingAnimation(relativeLayout,layoutParams_animationView);
		String name=intent.getExtras().getString("chart_file");
		new ShowWebViewTask().execute(name);
		

	}

	private static String toJsStringLiteral(String value) {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				// Pads to four hex digits; a char never exceeds 0xFFFF, so there are never more
				// than four.
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		sb.append("'");
		return sb.toString();
	}

	private class ShowWebViewTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... name) {
			try {
				// The 2-second delay keeps the loading animation on screen before the page is
				// attached.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.w("Background thread was interrupted", e.getMessage());
			}
			
			// host the chart page, on the UI thread as the WebView asks
			final String page = "file:///android_asset/" + name[0];
			runOnUiThread(new Runnable() {
				public void run() {
					htmlView.loadUrl(page);
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			relativeLayout.removeView(imageAnim);
			RelativeLayout.LayoutParams htmlView_Layout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			htmlView_Layout.setMargins(5, 0, 5, 0);
			// Overrides the 0 top margin passed to setMargins above.
			htmlView_Layout.topMargin=45;
			relativeLayout.addView(htmlView,htmlView_Layout);
			setCustomTitle(chart_title);
		}
	}
}
