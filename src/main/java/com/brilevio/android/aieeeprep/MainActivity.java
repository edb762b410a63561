/*
 * Home screen that loads two navigation data sets on a background task and wires buttons to
 * lesson, test, news and search screens. It also runs a slide-out menu, coordinated through shared
 * fields. animSlideRight and animSlideLeft compute target coordinates and start a
 * TranslateAnimation. The shared animationListener then lays the view out at the target and flips
 * menuOpen only when the animation ends. The back key checks these states in order: restoring the
 * layout hidden for search, then closing the menu, then offering an exit dialog.
 */
package com.brilevio.android.aieeeprep;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevio.android.AboutUs;
import com.brilevio.android.NavActivity;
import com.brilevio.android.NewsActivity;
import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.search.SearchTopicsActivity;
import com.brilevio.android.util.NavMetaData;

/**
 * Home screen with a slide-out menu. topLayout moves right by animToPosition to reveal
 * sliderListView; menuOpen records which side it rests on.
 */
public class MainActivity extends BaseActivity {
	
	/**
	 * Flipped only in onAnimationEnd, plus forced to false when the search or back handlers
	 * restore the layout. During an animation it still holds the state from before the slide.
	 */
	private boolean menuOpen = false;
	/**
	 * Set false when back starts a close and reset to true at animation end or on a slide button
	 * click. This stops the same back sequence from reaching the exit dialog.
	 */
	private boolean backpressed = true;
	
	private Button btn_slide;
	private ListView sliderListView;
	private Animation.AnimationListener animationListener;
	
	private int screenWidth;
	/**
	 * Slide distance and width of subLayout. For example, a 1080 px screen gives 1080 - 216 = 864.
	 */
	private int animToPosition;
	/**
	 * These four coordinates are written by the slide methods and consumed by onAnimationEnd to
	 * commit the final layout.
	 */
	private int newTop;
	private int oldTop;
	private int newleft;
	private int oldLeft;
	private String[] sliderContent;
	/**
	 * True from animation start to animation end; onBackPressed does nothing while it is set.
	 */
	private boolean disableBackbtn = false;
	private Display display;
	private EditText searchBar;
	
	private View topLayout;
	private View subLayout;
	private View fakeLayout;
	/**
	 * Assigned on the background thread, so both fields stay null until doInBackground has run.
	 */
	NavMetaData navMetaData;
	NavMetaData testNavMetaData;
	private ProgressDialog newDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		View v = View.inflate(this, R.layout.mainmenu, null);
		setContentView(v);
		
		
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {

				
				// Both loads run one after the other on the worker thread; the dialog stays up
				// until both return.
				navMetaData = getLatestNav("jee_nav.json");
				testNavMetaData = getLatestNav("jee_test_nav.json");
				
				return null;
			}
			

			@Override
			protected void onPreExecute() {
				// onPreExecute runs synchronously inside execute() on the UI thread, so newDialog
				// is set before onCreate continues.
				newDialog = ProgressDialog.show(dialogTheme, "Please wait....", "Fetching contents");
				newDialog.show();
			}
			
			@Override
			protected void onPostExecute(final String network) {
				
				if (newDialog.isShowing()) {
					newDialog.dismiss();
				}
				   
			}

		}.execute("");

		getAds();				

		btn_slide = (Button) findViewById(R.id.btn_slide);
		subLayout = findViewById(R.id.layout);
		topLayout = findViewById(R.id.mainUILayout);
		sliderListView = (ListView) findViewById(R.id.listView1);
		fakeLayout = findViewById(R.id.fake_layouy);
		
		searchBar = (EditText) findViewById(R.id.edt_search);
	
		
		searchBar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// While the menu is open, a tap on the search bar hides the slider and top layout
				// and stretches subLayout to full screen. This is the hidden state that the search
				// action and back key later undo.
				if(menuOpen){
					searchBar.setText("");
					sliderListView.setVisibility(View.GONE);
					topLayout.setVisibility(View.GONE);
					RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					subLayout.setLayoutParams(para);
				
				}else{
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
		});
		
		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {										
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only the keyboard's search action triggers a search. Returning false lets the
				// editor run its default handling as well.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
				String query = searchBar.getText().toString();
				if(query != null){
					Intent myIntent = new Intent(MainActivity.this,SearchTopicsActivity.class);
					myIntent.putExtra("data", navMetaData);
					myIntent.putExtra("query", query);
					startActivity(myIntent);
					// If either view is hidden, this is the search layout from the click handler.
					// The layout is restored: both views visible, subLayout back to
					// animToPosition, and the menu marked closed.
					if((topLayout.isShown()) || (sliderListView.isShown())){

					}
					else{
					sliderListView.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(animToPosition,LayoutParams.FILL_PARENT);
					subLayout.setLayoutParams(para);
					menuOpen = false;
					}
				}
				}
				return false;
			}
		});
		
		sliderListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Dispatches on the item's display text, ignoring case. Any other label does
				// nothing.
				String itemSelected = parent.getAdapter().getItem(position).toString();
							
				if(itemSelected.equalsIgnoreCase("About Us")){						
					startActivity(new Intent(MainActivity.this, AboutUs.class));					
				}						
				else if(itemSelected.equalsIgnoreCase("Share")){
					shareAppLink();					
				}					
			}
		});
		
		
		final View materialButton = findViewById(R.id.learning_material);
		materialButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent myIntent = new Intent(view.getContext(), NavActivity.class);
				myIntent.putExtra("content_type", "lessons");
				// The lessons screen receives navMetaData, while the tests button sends
				// testNavMetaData with a different content_type.
				myIntent.putExtra("data", navMetaData);
				startActivity(myIntent);
			}
		});
		
		final View practiceTestButton = findViewById(R.id.practice_tests);
		practiceTestButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent myIntent = new Intent(view.getContext(), NavActivity.class);
				myIntent.putExtra("content_type", "tests");
				myIntent.putExtra("data", testNavMetaData);
				startActivity(myIntent);
			}
		});
		
		
		final View aieeeNewsButton = findViewById(R.id.aieee_news);
		aieeeNewsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				
				if(isOnline()){
					Intent myIntent = new Intent(view.getContext(), NewsActivity.class);
					myIntent.putExtra("feed_url","/rss/aieee");
					// Passes the string resource id as an int extra, not the text itself.
					myIntent.putExtra("title",R.string.jeenews);
					startActivity(myIntent);
				}
				else{
					Toast.makeText(MainActivity.this, "No Newtork Connectivity", Toast.LENGTH_LONG).show();
				}
			}
		});

		
		sliderContent = getResources().getStringArray(R.array.sliderContent);
		sliderListView.setAdapter(new ArrayAdapter<String>(MainActivity.this,R.layout.sliderlistcontent,sliderContent));
		display = getWindowManager().getDefaultDisplay();		
		screenWidth = display.getWidth();
		// A fifth of the width is left uncovered by subLayout and the slide.
		int calcAnimationPosition = screenWidth/5;
        animToPosition = screenWidth - calcAnimationPosition;      
		// Narrows subLayout to the slide distance, so the menu fits the area uncovered when
		// topLayout moves right.
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(animToPosition,LayoutParams.FILL_PARENT);
		subLayout.setLayoutParams(para);
		
		btn_slide.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				backpressed = true;
						
				if(!menuOpen){
					animSlideRight();
				}
				else if(menuOpen){
					animSlideLeft();
				}					
			}
		});
		
		animationListener = new AnimationListener() {
					
			@Override
			public void onAnimationStart(Animation animation) {
				
				// Blocking the button and the top view until the animation ends prevents a second
				// slide from starting mid-animation.
				btn_slide.setClickable(false);
				topLayout.setEnabled(false);
				disableBackbtn = true; // disable back button during sliding animation
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// menuOpen still shows the pre-animation state, so true here means a close has
				// just finished.
				if(menuOpen){	
					Log.d("","Open");
					
					// A TranslateAnimation moves only the drawing. Calling layout() commits the
					// real position, so the view does not snap back when the animation ends.
					topLayout.layout(oldLeft, oldTop, oldLeft + topLayout.getMeasuredWidth(), oldTop + topLayout.getMeasuredHeight());
										
					menuOpen  = false;
					btn_slide.setClickable(true);
					topLayout.setEnabled(true);	
					
				}
				else if(!menuOpen){				
					Log.d("","FALSE");
					
					topLayout.layout(newleft, newTop, newleft + topLayout.getMeasuredWidth(), newTop + topLayout.getMeasuredHeight());					
					topLayout.setEnabled(true);					
					menuOpen  = true;
					btn_slide.setClickable(true);				
				}
			backpressed = true;
			disableBackbtn = false;
		}
	};		
	}

	/**
	 * Empty override, so the showHideOptions call in onStart does nothing on this screen.
	 */
	@Override
	public void showHideOptions(){}

		@Override
	public void onBackPressed() {
 		
		
		if (!disableBackbtn) {			
			// Top layout hidden means the search layout set up by the search bar click. Back
			// restores the normal layout and resets the bar's text.
			if(!topLayout.isShown()){			
			searchBar.setText("Search");
			sliderListView.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(animToPosition,LayoutParams.FILL_PARENT);
			subLayout.setLayoutParams(para);
			menuOpen = false;
			}			
			else if (menuOpen && backpressed) {				
				backpressed = false;
				animSlideLeft();
			} else if (backpressed) {			
				// The exit dialog is not cancelable, so the user must choose Yes, which finishes
				// the activity, or No.
				ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.DialogTheme);
				AlertDialog.Builder dialog = new AlertDialog.Builder(ctw);
				

				dialog.setIcon(R.drawable.icon);
				dialog.setCancelable(false);
				dialog.setInverseBackgroundForced(true);
				dialog.setTitle("JEE Main Prep");
				dialog.setMessage("Would you like to exit ?");
				dialog.setPositiveButton("Yes",					
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {								
								finish();
							}
						});
				dialog.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		showHideOptions();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Closes a menu left open, for example when returning from a screen launched while the
		// menu was showing.
		if (menuOpen) {
			animSlideLeft();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();		
		
	}

	
	@Override
	protected void onStop() {	
		super.onStop();
		
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();		
		// Non-null here because onPreExecute assigned it during onCreate.
		if (newDialog.isShowing()) {
			newDialog.dismiss();
		}

	}

	public void animSlideRight() {
		
			// fakeLayout is shown for the open state and hidden again in animSlideLeft.
			fakeLayout.setVisibility(android.view.View.VISIBLE);		
			// Example: left 0 with a distance of 864 gives newleft 864. The toXDelta below uses
			// newleft directly, which equals the move distance only when topLayout starts at left
			// 0.
			newleft = topLayout.getLeft() + animToPosition;
			newTop = topLayout.getTop();		
			TranslateAnimation translate = new TranslateAnimation(0, newleft, 0, 0);
			// Both slide directions use the same 500 ms duration and the same listener.
			translate.setDuration(500);
			translate.setFillEnabled(true);
			translate.setAnimationListener(animationListener);
			topLayout.startAnimation(translate);		
	}
	
	public void animSlideLeft() {
			fakeLayout.setVisibility(android.view.View.GONE);
			
			// Example: after an open laid out at 864, 864 - 864 gives 0. If the view is already at
			// 0, -864 is clamped back to 0 below.
			oldLeft = topLayout.getLeft() - animToPosition;
			oldTop = topLayout.getTop();

			if (oldLeft < 0)
				oldLeft = 0;			

			// Starts from newleft, where the last open ended, so the close continues from that
			// spot. The deltas are relative to where the view is laid out now.
			TranslateAnimation translate = new TranslateAnimation(newleft - topLayout.getLeft(), oldLeft - topLayout.getLeft(), 0, 0);
			translate.setDuration(500);
			translate.setFillEnabled(true);
			translate.setAnimationListener(animationListener);
			topLayout.startAnimation(translate);		
	}
}
