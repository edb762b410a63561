/*
 * Shows a web page inside the app, with an editable address bar, a Go button, a progress bar and
 * back-key history. The page comes from the "url" intent extra. onCreate sets up the WebView and
 * calls loadUrl, which starts a loading animation and runs ShowWebViewTask. That task adds a
 * scheme to the shared url field in the background, then loads it on the UI thread and removes the
 * animation. The chrome client moves the progress bar and copies each page's title into the title
 * bar.
 */
package com.brilevio.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;

public class ShowWebPageActivity extends BaseActivity {
	ProgressBar myprogressbar;
	EditText addressBar;
	ImageButton goBtn;

	WebView browserView;
	String url;

	RelativeLayout relativeLayout;
	View slideBtn = null;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		url = getIntent().getStringExtra("url");
		if (url == null)
			url = "www.portal.example";

		relativeLayout = (RelativeLayout) View.inflate(this, R.layout.browser, null);

		showAds(relativeLayout);

		slideBtn = relativeLayout.findViewById(R.id.titlebar_btn_slide);
		slideBtn.setVisibility(View.GONE);
		
		addressBar = (EditText) relativeLayout.findViewById(R.id.browser_addressbar);
		addressBar.setText(url);
		goBtn = (ImageButton) relativeLayout.findViewById(R.id.browser_go);

		goBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The typed address replaces url, and the progress bar is shown again because
				// onProgressChanged hides it at 100.
				url = addressBar.getText().toString();
				myprogressbar = (ProgressBar) relativeLayout.findViewById(R.id.ProgressBar);
				myprogressbar.setVisibility(View.VISIBLE);
				loadUrl();
			}
		});
		
		try {

			myprogressbar = (ProgressBar) relativeLayout.findViewById(R.id.ProgressBar);

			browserView = (WebView) relativeLayout.findViewById(R.id.browserview);

			WebSettings webViewSettings = browserView.getSettings();
			webViewSettings.setBuiltInZoomControls(true);
			webViewSettings.setSupportZoom(true);

			browserView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith("http://")) {
						ShowWebPageActivity.this.url = url.substring(7);
					} else if (url.startsWith("https://")) {
						ShowWebPageActivity.this.url = url.substring(7);
					}
					addressBar.setText(ShowWebPageActivity.this.url);
					return false;
				}
			});

			setProgressBarIndeterminateVisibility(true);
			setProgressBarVisibility(true);

			browserView.setVerticalScrollbarOverlay(true);
			browserView.setHorizontalScrollbarOverlay(true);
			browserView.setHorizontalScrollBarEnabled(true);

			WebSettings ws = browserView.getSettings();
			ws.setJavaScriptEnabled(true);
			// Every request from this WebView sends this user agent string instead of the platform
			// default.
			ws.setUserAgentString("Portal Android App Web Client");

			// when page is loading
			final WebChromeClient webChromeClient = new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					//change the progress value,each time progress changes
					myprogressbar.setProgress(progress);
					// Progress runs from 0 to 100; at 100 the bar is hidden until the Go button
					// shows it again.
					if( progress == 100 ){
						myprogressbar.setVisibility(View.GONE);
					}
				}

				public void onReceivedTitle(WebView view, String sTitle) {
					super.onReceivedTitle(view, sTitle);
					//set app title to that of web page title
					if(sTitle != null && sTitle.length() > 0){
						setCustomTitle(sTitle);
					}
				}
			};
			browserView.setWebChromeClient(webChromeClient);

			//when page load completes
			WebViewClient webViewClient = new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets the WebView itself follow clicked links instead of
					// handing them to another app.
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Toast.makeText(getBaseContext(), "Page loaded Completely", Toast.LENGTH_SHORT).show();

				}
			};

			browserView.setWebViewClient(webViewClient);

			loadUrl();

		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Browser: " + e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
	}
	
	protected void loadUrl() {
		// turn on the animation to engage the user mind
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		startLoadingAnimation(relativeLayout, layoutParams);
		setCustomTitle("Loading...");
		
		// The task works on the url field rather than on its argument, so the field must hold the
		// address before this call.
		new ShowWebViewTask().execute(new String[] { url });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean feedback = false;
		// Back steps through the WebView history while there is any; at the first page the default
		// handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && browserView.canGoBack()) {
			browserView.goBack();
			feedback = true;
		} else {
			feedback = super.onKeyDown(keyCode, event);
		}

		return feedback;
	}
	

	private class ShowWebViewTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... params) {
			if (!url.startsWith("http://") && !url.startsWith("https://")){
				url = "http://" + url;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// the WebView is used on the UI thread only
			browserView.loadUrl(url);
			// turn off the animation
			relativeLayout.removeView(imageAnim);
		}

	}

}
