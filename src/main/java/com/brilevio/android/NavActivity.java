/*
 * Shows a drill-down list of sections, topics, tests and videos taken from the NavMetaData passed
 * in the launching intent, and opens lesson, test or slideshow screens for the items picked. The
 * field activeListType records which list is showing, and viewType records which bottom tab is
 * selected. Together they decide what refreshCurrentView, the title, the title back button and
 * onBackPressed do. Click handlers store the picked item in section, topic, test or video before
 * calling a show method, and those methods read that field. A side menu is revealed by sliding
 * topLayout sideways, with menuOpen, backpressed and disableBackbtn updated by one shared
 * animation listener.
 */
package com.brilevio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;
import com.brilevio.android.content.BaseContent;
import com.brilevio.android.content.Section;
import com.brilevio.android.content.Test;
import com.brilevio.android.content.Tips;
import com.brilevio.android.content.Topic;
import com.brilevio.android.content.Video;
import com.brilevio.android.search.SearchTopicsActivity;
import com.brilevio.android.util.NavMetaData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * TAG, dialogTheme, titleBackButton, showAds, showAlert, isPkgActive, requestPurchaseSubscription
 * and shareAppLink are used here without being declared, so they are inherited through
 * BaseActivity.
 */
public class NavActivity extends BaseActivity {

	/**
	 * Parses availability dates stored as two-digit day, two-digit month and four-digit year
	 * separated by slashes. Locale.ENGLISH keeps parsing and month names the same on every device
	 * locale.
	 */
	DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
	/**
	 * Formats availability dates for display as day number and abbreviated English month, for
	 * example "3 Mar".
	 */
	DateFormat showDateFormat = new SimpleDateFormat("d MMM", Locale.ENGLISH);
	
	ListView sectionListView = null;
	ListView topicListView = null;
	ListView testListView = null;
	ListView videoListView = null;
	LinearLayout listContainer = null;
	/**
	 * The panel that slides sideways to uncover the menu; its click and touch handling closes the
	 * menu.
	 */
	private  View topLayout;
	private Display display;
	private int screenWidth;
	private Button btn_slide;
	/**
	 * Slide distance in pixels, four fifths of the screen width, computed in onCreate.
	 */
	private int animToPosition;
	/**
	 * Left and top the panel is laid out at once an opening slide ends; set in animSlideRight.
	 */
	private int newleft;
	/**
	 * Left and top the panel is laid out at once a closing slide ends; set in animSlideLeft and
	 * clamped at 0.
	 */
	private int oldLeft;
	private int newTop;
	private int oldTop;
	/**
	 * Its width is set to animToPosition while the menu strip is in use, and to the full parent
	 * width while search takes over the screen.
	 */
	private View subLayout;
	private EditText searchBar;
	/**
	 * Made visible when the panel slides open and hidden again when it slides closed.
	 */
	private View fakeLayout;
	private ListView sliderListView;
	private String[] sliderContent;
	/**
	 * True only after an opening slide has finished, and false again after a closing slide has
	 * finished. The animation listener reads it to tell which slide just ended.
	 */
	private boolean menuOpen = false;
	
	String navFile = "";
	/**
	 * Overwritten in onCreate by the "content_type" intent extra, before initialize reads it.
	 */
	String viewType =  VIEW_TYPE_LESSONS;
	
	String sectionName = null;
	Section section = null;
	Topic topic = null;
	Test test = null;
	Video video = null;
    Tips tips=null;
	/**
	 * Holds one of the LIST_TYPE constants. Each list method sets it just before renderListView,
	 * which reads it to build the title. LIST_TYPE_TESTS and VIEW_TYPE_TESTS share the text
	 * "tests" but are compared against different fields.
	 */
	String activeListType = LIST_TYPE_SECTIONS;
	
	private Animation.AnimationListener animationListener;
	/**
	 * When false, a back press that has already started a closing slide does nothing more until
	 * onAnimationEnd sets it to true again.
	 */
	private boolean backpressed=true;
	/**
	 * True while a slide animation runs, so onBackPressed ignores the key until the animation
	 * ends.
	 */
	private boolean disableBackbtn = false;
	
	public static final String VIEW_TYPE_LESSONS = "lessons";
	public static final String VIEW_TYPE_TESTS = "tests";
	public static final String VIEW_TYPE_TIPS = "tips";
	public static final String VIEW_TYPE_VIDEOS = "videos";

    public static final String LIST_TYPE_TOPICS = "topics";
	public static final String LIST_TYPE_SECTIONS = "sections";
	public static final String LIST_TYPE_TESTS = "tests";
	public static final String LIST_TYPE_SECTION_TESTS = "section_tests";
	public static final String LIST_TYPE_TOPIC_TESTS = "topic_tests";
	public static final String LIST_TYPE_SECTION_VIDEOS = "section_videos";
	public static final String LIST_TYPE_TOPIC_VIDEOS = "topic_videos";
	
	/**
	 * Content tree for this screen, read from the "data" intent extra. Sections, tests, tab flags
	 * and the name passed on to lessons all come from it.
	 */
	NavMetaData navMetaData;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the layout, reads the intent extras, picks the first list through initialize,
		// sets up the bottom tabs and the side menu, and creates the animation listener. The
		// listener is assigned last, but it is only needed once a slide starts, after onCreate has
		// returned.
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden when the screen opens, even though the layout holds the search
		// EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		View navView = View.inflate(this, R.layout.nav, null);
		setContentView(navView);
		
		btn_slide = (Button) findViewById(R.id.titlebar_btn_slide);
		subLayout = findViewById(R.id.layout);
        topLayout = findViewById(R.id.navUILayout);
        sliderListView = (ListView) findViewById(R.id.listView1);
        fakeLayout = findViewById(R.id.fake_layouy);
        searchBar = (EditText) findViewById(R.id.edt_search);
        
    	// A tap on the search field while the menu is open hides the menu list and the panel and
    	// widens subLayout to the full parent, giving search the whole screen. An editor search or
    	// a back press later restores the panel.
    	searchBar.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View arg0) {
    			if(menuOpen)
    			{
	    			searchBar.setText("");
	    			sliderListView.setVisibility(View.GONE);
		            topLayout.setVisibility(View.GONE);
		            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		                    RelativeLayout.LayoutParams.MATCH_PARENT,
		                    RelativeLayout.LayoutParams.MATCH_PARENT);
		            subLayout.setLayoutParams(params);
    			}
    		}
        });
        searchBar.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search. The current text and the
				// NavMetaData go to SearchTopicsActivity.
				if(actionId==EditorInfo.IME_ACTION_SEARCH)
				{
				    String query = searchBar.getText().toString();
			        if(query != null) {
		                Intent myIntent = new Intent(NavActivity.this, SearchTopicsActivity.class);
		                myIntent.putExtra("data", navMetaData);
		                myIntent.putExtra("query", query);
		                startActivity(myIntent);
		                
		                // If search had hidden the panel, show it again, narrow subLayout back to
		                // the menu strip and mark the menu closed.
		                if(!topLayout.isShown() && !sliderListView.isShown() )
		                {
		                	sliderListView.setVisibility(View.VISIBLE);
				            topLayout.setVisibility(View.VISIBLE);
				            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				                    animToPosition,
				                    RelativeLayout.LayoutParams.MATCH_PARENT);
				            subLayout.setLayoutParams(params);
				            menuOpen = false;
		                }
			        }
				}
				// Returning false leaves the event unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
        sliderListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            	
                // Items are matched by their visible text, ignoring case. Only "About Us" and
                // "Share" have an action; any other label in R.array.sliderContent does nothing
                // here.
                String itemSelected = parent.getAdapter().getItem(position).toString();
                if(itemSelected.equalsIgnoreCase("About Us"))
                {
                	startActivity(new Intent(NavActivity.this, AboutUs.class));
                } else if(itemSelected.equalsIgnoreCase("Share"))
                {
                	shareAppLink();
                }
            }
        });
        

		listContainer = (LinearLayout) navView.findViewById(R.id.nav_linear);

		showAds(navView);
		
		// navMetaData is read without a null check here, in initialize and in the bottom-bar code,
		// so the launching intent has to supply it.
		navMetaData = (NavMetaData) getIntent().getSerializableExtra("data");

		viewType = getIntent().getStringExtra("content_type");
		sectionName = getIntent().getStringExtra("section_name");
		
		// Must run after navMetaData, viewType and sectionName have been read, because it uses all
		// three to choose the first list.
		initialize();
		
		View bottomNav = navView.findViewById(R.id.bottom_nav);
		// The bar is shown only when lessons are enabled and at least one other tab is enabled.
		// For example, lessons alone hides the bar, while lessons plus tips shows it with the
		// tests and videos tabs hidden.
		if(!navMetaData.isLessonsNav() || (!navMetaData.isTestsNav() && !navMetaData.isVideosNav() && !navMetaData.isTipsNav())) {
			bottomNav.setVisibility(View.GONE);
		} else {
			final View navLessons = navView.findViewById(R.id.nav_material);
			final View navTests = navView.findViewById(R.id.nav_diagtests);
			final View navTips = navView.findViewById(R.id.nav_tips);
			final View navVideos = navView.findViewById(R.id.nav_videolessons);

			// Highlights the tab that matches the incoming content type; the others keep their
			// layout background.
			if(viewType.equalsIgnoreCase(VIEW_TYPE_LESSONS)) {
				navLessons.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_item_selected));
			}else if(viewType.equalsIgnoreCase(VIEW_TYPE_TESTS)) {
				navTests.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_item_selected));
			}else if(viewType.equalsIgnoreCase(VIEW_TYPE_TIPS)) {
				navTips.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_item_selected));
			}else if(viewType.equalsIgnoreCase(VIEW_TYPE_VIDEOS)) {
				navVideos.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_item_selected));
			}

			
			if(navMetaData.isLessonsNav()) {
				// Each tab click sets viewType, highlights its own tab, resets the other three and
				// calls refreshCurrentView to show the current level for the new type. A disabled
				// tab is hidden and gets no listener.
				navLessons.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						viewType = VIEW_TYPE_LESSONS;
						navLessons.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_item_selected));
						navTests.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						navTips.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						navVideos.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						refreshCurrentView();
					}
				});
			} else { navLessons.setVisibility(View.GONE); }

			if(navMetaData.isTestsNav()) {
				navTests.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						viewType = VIEW_TYPE_TESTS;
						navLessons.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						navTips.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						navTests.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_item_selected));
						navVideos.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						refreshCurrentView();
					}
				});
			} else { navTests.setVisibility(View.GONE); }

			if(navMetaData.isTipsNav()) {
				navTips.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						viewType = VIEW_TYPE_TIPS;
						navLessons.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						navTips.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_item_selected));
						navTests.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						navVideos.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						refreshCurrentView();
					}
				});
			} else { navTips.setVisibility(View.GONE); }

			if(navMetaData.isVideosNav()) {
				navVideos.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						viewType = VIEW_TYPE_VIDEOS;
						navLessons.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						navTips.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						navTests.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_bar));
						navVideos.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_menu_item_selected));
						refreshCurrentView();
					}
				});
			} else { navVideos.setVisibility(View.GONE); }
		}

		// Fills the menu list from a string array. The item click handler above matches on these
		// same strings.
		sliderContent =
            getResources().getStringArray(R.array.sliderContent);
        sliderListView.setAdapter(new ArrayAdapter<String>(this,
        		R.layout.sliderlistcontent, sliderContent));
        display = getWindowManager().getDefaultDisplay();

        // Width in pixels of the default display; the slide distance is derived from it.
        screenWidth = display.getWidth();

        // Integer division. With a screen 1080 px wide this gives 216, so animToPosition is 864:
        // the panel slides right by four fifths of the width and leaves one fifth showing.
        int calcAnimationPosition = screenWidth/5; 
        animToPosition = screenWidth-calcAnimationPosition;
        
        // Gives subLayout the same width as the slide distance, so it matches the strip uncovered
        // when the panel is open.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(animToPosition,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        subLayout.setLayoutParams(params);
        
    	// A touch-down on the open panel closes it. Returning false lets the touch continue to the
    	// panel's own children.
    	topLayout.setOnTouchListener(new OnTouchListener() {
    		
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			if(event.getAction()==MotionEvent.ACTION_DOWN && menuOpen)
        		{
        			animSlideLeft();
        		}
    			return false;
    		}
    	});		
        btn_slide.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
        		// Re-arms the back key's handling in case an earlier back press cleared
        		// backpressed.
        		backpressed = true;
                if (menuOpen == false) {
                	animSlideRight();
                } else if(menuOpen) {
                		animSlideLeft();
                }
            }
        });
        
        // One listener serves both slide directions. It reads menuOpen as it was before the slide
        // to know which way the panel moved.
        animationListener = new Animation.AnimationListener() {
        	
			
			@Override
			public void onAnimationStart(Animation arg0) {
			    // Disables the button, the panel and the back key during the 500 ms slide, so a
			    // second animation cannot start partway through.
			    btn_slide.setClickable(false);
				topLayout.setEnabled(false);
				disableBackbtn = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// menuOpen still true means a closing slide just ended. TranslateAnimation moves
				// only where the panel is drawn, so layout() places the panel at oldLeft to match.
				if (menuOpen == true) {
                	Log.d("", "Open");
					topLayout.layout(oldLeft, oldTop, oldLeft + topLayout.getMeasuredWidth(),
			                oldTop + topLayout.getMeasuredHeight());
					menuOpen = false;
				    btn_slide.setClickable(true);
					topLayout.setEnabled(true);
                } else if (!menuOpen) {
                	Log.d("", "FALSE");
					// An opening slide just ended: lay the panel out at newleft so its touchable
					// bounds match where it was drawn, then mark the menu open.
					topLayout.layout(newleft, newTop, newleft + topLayout.getMeasuredWidth(),
			                newTop + topLayout.getMeasuredHeight());
					topLayout.setEnabled(true);
                    menuOpen = true;
				    btn_slide.setClickable(true);
                }
        		// Both directions end by re-enabling the back key.
        		backpressed = true;	
        		disableBackbtn = false;
			}
		};
	}
	
	/**
	  * initialize the app
	  */
	protected void initialize() {
		// Builds the four lists in code. Each click handler stores the picked item in its field
		// and then routes by viewType. The first screen is then chosen: the section whose name
		// exactly equals the "section_name" extra, otherwise the section list, otherwise the
		// top-level test list. If there are neither sections nor tests, nothing is rendered.
		sectionListView = new ListView(this);
		sectionListView.setCacheColorHint(this.getResources().getColor(R.color.list_hint_color));
		sectionListView.setSoundEffectsEnabled(true);
		sectionListView.setFastScrollEnabled(true);
		sectionListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				section = (Section)parent.getAdapter().getItem(position);
				if(section != null) {
					// Lessons, tips and videos all go to the section's topic list. Tests first
					// check for a file of the section's own, which opens as a lesson. If there is
					// none, a section with no tests shows its topics, and any other section shows
					// its test list.
					if(viewType.equalsIgnoreCase(VIEW_TYPE_LESSONS))
						showTopics();
					else if(viewType.equalsIgnoreCase(VIEW_TYPE_TESTS)) {
						if(section.getFilePath() != null) {
							showSection();
						}else if(section.getTests() == null)
							showTopics(); 
						else {
							showSectionTests();
						}
					}
					else if(viewType.equalsIgnoreCase(VIEW_TYPE_TIPS))
						showTopics();
					else if(viewType.equalsIgnoreCase(VIEW_TYPE_VIDEOS))
						showTopics();
					else
						Log.e(TAG, "unknown view type: " + viewType);
				}
			}
		});
		topicListView = new ListView(this);
		topicListView.setCacheColorHint(this.getResources().getColor(R.color.list_hint_color));
		topicListView.setSoundEffectsEnabled(true);
		topicListView.setFastScrollEnabled(true);
		topicListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Lessons open the topic, tests list the topic's tests, tips open its tips file
				// and videos list its videos.
				topic = (Topic)parent.getAdapter().getItem(position);
				if(topic != null) {
					if(viewType.equalsIgnoreCase(VIEW_TYPE_LESSONS))
						showTopic();
					else if(viewType.equalsIgnoreCase(VIEW_TYPE_TESTS))
						showTopicTests();
					else if(viewType.equalsIgnoreCase(VIEW_TYPE_TIPS))
						showTopicTips();
					else if(viewType.equalsIgnoreCase(VIEW_TYPE_VIDEOS))
						showTopicVideos();
					else
						Log.e(TAG, "unknown view type: " + viewType);
				}
			}
		});
		testListView = new ListView(this);
		testListView.setCacheColorHint(this.getResources().getColor(R.color.list_hint_color));
		testListView.setSoundEffectsEnabled(true);
		testListView.setFastScrollEnabled(true);
		testListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// showTest throws ParseException when a test's availability date cannot be parsed.
				// It is only logged here, so the tap then has no visible effect.
				test = (Test)parent.getAdapter().getItem(position);
				try {
					if(test != null)
						showTest();
				} catch (ParseException e) {
					Log.e(TAG, "Error in test on click", e);
				}
			}
		});
		videoListView = new ListView(this);
		videoListView.setCacheColorHint(this.getResources().getColor(R.color.list_hint_color));
		videoListView.setSoundEffectsEnabled(true);
		videoListView.setFastScrollEnabled(true);
		videoListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				video = (Video)parent.getAdapter().getItem(position);
				try {
					if(video != null)
						showVideo();
				} catch (ParseException e) {
					Log.e(TAG, "Error in video on click", e);
				}
			}
		});

		// The name match below is case-sensitive and stops at the first matching section. If
		// nothing matches, section stays null and the section list is shown.
		ArrayList<Section> sections = navMetaData.getSections();
		if(sections != null) {
			if(sectionName != null) {
				for (final Section sectionItem : sections) {
					if(sectionItem.getName().equals(sectionName)) {
						section = sectionItem;
						break;
					}
				}
			}
			if(section != null) {
				if(viewType.equalsIgnoreCase(VIEW_TYPE_LESSONS))
					showTopics();
				else {
					// Same routing as a tap on a section, so arriving with a section name behaves
					// like tapping that section.
					if(viewType.equalsIgnoreCase(VIEW_TYPE_TESTS)) {
						if(section.getFilePath() != null) {
							showSection();
						}else if(section.getTests() == null)
							showTopics(); 
						else {
							showSectionTests();
						}
	                } else if(viewType.equalsIgnoreCase(VIEW_TYPE_TIPS) || viewType.equalsIgnoreCase(VIEW_TYPE_VIDEOS))
	                	showTopics();
				}
			} else
				showSections();
		} else if(navMetaData.getTests() != null)
			showTests();
	}
	
	/**
	 * Sections, tests and topics are re-rendered as they are, so the title follows the new tab.
	 * Test and video lists stay if the new tab still fits, otherwise they go up one level. For
	 * example, on a topic's tests, switching to lessons calls showTopics for the stored section.
	 */
	protected void refreshCurrentView() {
		if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTIONS))
			showSections();
		else if(activeListType.equalsIgnoreCase(LIST_TYPE_TESTS))
			showTests();
		else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPICS))
			showTopics();
		else if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTION_TESTS)) {
			if(!viewType.equalsIgnoreCase(VIEW_TYPE_TESTS)) 
				showSections();
		} else if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTION_VIDEOS)) {
            if(!viewType.equalsIgnoreCase(VIEW_TYPE_VIDEOS))
                showSections();
		} else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPIC_TESTS)) {
			if(!viewType.equalsIgnoreCase(VIEW_TYPE_TESTS))
				showTopics();
		} else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPIC_VIDEOS)) {
            if(!viewType.equalsIgnoreCase(VIEW_TYPE_VIDEOS))
                showTopics();
        }
	}
	
	/**
	 * Builds a new adapter on each call. activeListType is set before renderListView because the
	 * title depends on it.
	 */
	protected void showSections() {
		ContentAdapter adapter =
			new ContentAdapter(this,navMetaData.getSections());
		sectionListView.setAdapter(adapter);
		activeListType = LIST_TYPE_SECTIONS;
		renderListView(sectionListView);
	}

	/**
	 * With no top-level tests nothing changes, and activeListType keeps its previous value.
	 */
	protected void showTests() {
		if(navMetaData.getTests() != null) {
			ContentAdapter adapter =
				new ContentAdapter(this,navMetaData.getTests());
			testListView.setAdapter(adapter);
			activeListType = LIST_TYPE_TESTS;
			renderListView(testListView);
		}
	}
	
	/**
	 * Opens the section's own lesson file, with the section name passed as the title.
	 */
	protected void showSection() {
		if(section != null) {
			Intent myIntent = new Intent(this, LessonActivity.class);
			myIntent.putExtra("topic_name", section.getName());
			myIntent.putExtra("lesson_file", section.getFilePath());
			startActivity(myIntent);
		}
	}
	
	/**
	 * Requires section to be set. A date that fails to parse leaves availabilityDate null, so the
	 * section counts as available. A future date shows a "Locked" dialog, and its OK button also
	 * finishes this activity.
	 */
	protected void showTopics() {
		String aDateStr = section.getAvailabilityDate();
		Date availabilityDate = null;
		if(aDateStr != null) {
			try {
				availabilityDate = dateFormat.parse(aDateStr);
			} catch (ParseException e) { }
		}
		if(availabilityDate != null && availabilityDate.after(new Date())) {
			new AlertDialog.Builder(dialogTheme)
            .setMessage("This section will be available after: " + showDateFormat.format(availabilityDate))
            .setTitle("Locked")
            .setCancelable(true)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                	dialog.dismiss();
                	finish();
                }
            })
            .show();
		} else {
			// Prefers the topic list. A section without topics but with a file opens that file as
			// a lesson. With neither, the current list stays on screen.
			ArrayList<Topic> topics = section.getTopics();
			if(topics != null) {
				ContentAdapter adapter =
					new ContentAdapter(this, topics);
				topicListView.setAdapter(adapter);
				activeListType = LIST_TYPE_TOPICS;
				renderListView(topicListView);
			} else if(section.getFilePath() != null) {
				Intent myIntent = new Intent(this, LessonActivity.class);
				myIntent.putExtra("topic_name", section.getName());
				myIntent.putExtra("lesson_file", section.getFilePath());
				startActivity(myIntent);
			}
		}
	}

	/**
	 * A section without tests is only logged, and the current list stays.
	 */
	protected void showSectionTests() {
		ArrayList<Test> tests = section.getTests();
		if(tests != null) {
			ContentAdapter adapter =
				new ContentAdapter(this,tests);
			testListView.setAdapter(adapter);
			activeListType = LIST_TYPE_SECTION_TESTS;
			renderListView(testListView);
		} else {
			Log.e(TAG, "no section tests available for section: " + section.getName());
		}
	}
	
	/**
	 * Checks run in a fixed order: inactive subscription package, then clickability, then
	 * availability date, then minimum app version. Only when all pass does the lesson open. A
	 * non-clickable topic without a package does nothing. If topic is null, the alert built from
	 * R.string.warn_no_tips is shown.
	 */
	protected void showTopic() {
		if(topic != null) {
			String pkg = topic.getSubscriptionPkg();
			if(pkg != null && !isPkgActive(pkg)) {
				requestPurchaseSubscription(pkg);
			} else if(topic.isClickable()){
				String aDateStr = topic.getAvailabilityDate();
				Date availabilityDate = null;
				if(aDateStr != null) {
					try {
						availabilityDate = dateFormat.parse(aDateStr);
					} catch (ParseException e) { }
				}
				if(availabilityDate != null && availabilityDate.after(new Date())) {
					showAlert("This topic will be available after: " + showDateFormat.format(availabilityDate), "Locked");
				} else {
					// A positive getAppVersion is a minimum versionCode. For example, a topic
					// needing 12 on an install at 10 shows the alert and returns. If the package
					// info lookup fails, this is logged and the lesson still opens.
					if(topic.getAppVersion() > 0) {
						try {
							PackageInfo packageInfo = getApplication().getPackageManager().getPackageInfo(this.getPackageName(), 0);
							if(packageInfo.versionCode < topic.getAppVersion()) {
								showAlert("This content is not compatible with your current app version, please upgrade to the latest version.", "Incompatible Version");
								return;
							}
						} catch (PackageManager.NameNotFoundException e) {
							Log.e(TAG, "error loading package info", e);
						}
					}
					Intent myIntent = new Intent(this, LessonActivity.class);
					myIntent.putExtra("topic_name", topic.getName());
					myIntent.putExtra("lesson_file", topic.getFilePath());
					// The subscription package and the nav name travel with the lesson, for use in
					// LessonActivity.
					myIntent.putExtra("subs_pkg", topic.getSubscriptionPkg());
					myIntent.putExtra("navFileName", navMetaData.getName());
					startActivity(myIntent);
				}
			}
		}else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogTheme);
	        alertDialog.setMessage(R.string.warn_no_tips);
	        alertDialog.setTitle(R.string.alert);
	        alertDialog.setCancelable(true);
	        alertDialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                	dialog.dismiss();
                }
            });
            alertDialog.show();
		}
	}
	
	/**
	 * Requires topic to be set. If it has no tests, an alert is shown and the current list stays.
	 */
	protected void showTopicTests() {
		ArrayList<Test> tests = topic.getTests();
		if(tests != null) {
			ContentAdapter adapter =
				new ContentAdapter(this,tests);
			testListView.setAdapter(adapter);
			activeListType = LIST_TYPE_TOPIC_TESTS;
			renderListView(testListView);
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogTheme);
	        alertDialog.setMessage(R.string.warn_no_tests);
	        alertDialog.setTitle(R.string.alert);
	        alertDialog.setCancelable(true);
	        alertDialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                	dialog.dismiss();
                }
            });
            alertDialog.show();
		} 
	}

    /**
     * Re-renders the current level whenever the base activity asks for its options to be shown or
     * hidden.
     */
    @Override
    public void showHideOptions() {
        refreshCurrentView();
    }
    /**
     * Tips open directly as a lesson after the subscription check only; no availability date or
     * app version is checked.
     */
    protected void showTopicTips()
    {
            if (topic != null && topic.getTips() != null) {
                tips = topic.getTips();
                String pkg = tips.getSubscriptionPkg();
                if(pkg != null && !isPkgActive(pkg)) {
                    requestPurchaseSubscription(pkg);
                } else {
                    Intent myIntent = new Intent(NavActivity.this, LessonActivity.class);
                    myIntent.putExtra("topic_name", tips.getName());
                    myIntent.putExtra("lesson_file", tips.getFilePath());
                    startActivity(myIntent);
                }
            }else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogTheme);
            alertDialog.setMessage(R.string.warn_no_tips);
            alertDialog.setTitle(R.string.alert);
            alertDialog.setCancelable(true);
            alertDialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        
    }
	
	/**
	 * Requires topic to be set. A video list is shown, or an alert if the topic has none.
	 */
	protected void showTopicVideos() {
		ArrayList<Video> videos = topic.getVideos();
		if(videos != null) {
			ContentAdapter adapter =
				new ContentAdapter(this,videos);
			videoListView.setAdapter(adapter);
			activeListType = LIST_TYPE_TOPIC_VIDEOS;
			renderListView(videoListView);
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogTheme);
	        alertDialog.setMessage(R.string.warn_no_videos);
	        alertDialog.setTitle(R.string.alert);
	        alertDialog.setCancelable(true);
	        alertDialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton){
                	dialog.dismiss();
                }
            });
            alertDialog.show();
		} 
	}
	
	/**
	 * Unlike showTopic, a date that fails to parse is not swallowed here: ParseException goes to
	 * the caller and the test does not open. The Test object itself is put in the intent, which
	 * works only because Test is Serializable or Parcelable.
	 */
	protected void showTest() throws ParseException {
		if(test != null) {
			String pkg = test.getSubscriptionPkg();
			if(pkg != null && !isPkgActive(pkg)) {
				requestPurchaseSubscription(pkg);
			} else {
				String aDateStr = test.getAvailabilityDate();
				Date availabilityDate = null;
				if(aDateStr != null) {
					availabilityDate = dateFormat.parse(aDateStr);
				}
				if(availabilityDate != null && availabilityDate.after(new Date())) {
					showAlert("This test will be available after: " + showDateFormat.format(availabilityDate), "Locked");
				} else {
					if(test.getAppVersion() > 0) {
						try {
							PackageInfo packageInfo = getApplication().getPackageManager().getPackageInfo(this.getPackageName(), 0);
							if(packageInfo.versionCode < test.getAppVersion()) {
								showAlert("This content is not compatible with your current app version, please upgrade to the latest version.", "Incompatible Version");
								return;
							}
						} catch (PackageManager.NameNotFoundException e) {
							Log.e(TAG, "error loading package info", e);
						}
					}
					Intent myIntent = new Intent(this, LaunchTestActivity.class);
					myIntent.putExtra("test", test);
					startActivity(myIntent);
				}
			}
		}
	}
	
	/**
	 * Same checks as showTest except the app version check. The slideshow gets the video's
	 * location and its subscription package.
	 */
	protected void showVideo() throws ParseException {
		if(video != null) {
			String pkg = video.getSubscriptionPkg();
			if(pkg != null && !isPkgActive(pkg)) {
				requestPurchaseSubscription(pkg);
			} else {
				String aDateStr = video.getAvailabilityDate();
				Date availabilityDate = null;
				if(aDateStr != null) {
					availabilityDate = dateFormat.parse(aDateStr);
				}
				if(availabilityDate != null && availabilityDate.after(new Date())) {
					showAlert("This video will be available after: " + showDateFormat.format(availabilityDate), "Locked");
				} else {
					Intent myIntent = new Intent(this, SlideShowActivity.class);
					myIntent.putExtra("slideshow_dir", video.getLocation());
                    myIntent.putExtra("subs_pkg", video.getSubscriptionPkg());
					startActivity(myIntent);
				}
			}
		}
	}


	/**
	 * Clears the container so only one list is ever attached, then adds the list with weight 1 so
	 * it fills the space left. The title is the tab label plus " - name" for nested levels. The
	 * section or topic is read without a null check, so callers set it before showing those
	 * levels.
	 */
	private void renderListView(ListView listView) {
		listContainer.removeAllViews();
		LinearLayout.LayoutParams layoutParams = 
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		listContainer.addView(listView, layoutParams);

		String title1 = "";
		if(viewType.equalsIgnoreCase(VIEW_TYPE_LESSONS)) {
			title1 = getResources().getString(R.string.material);
		}else if(viewType.equalsIgnoreCase(VIEW_TYPE_TESTS)) {
			title1 = getResources().getString(R.string.diagtests);
		}else if(viewType.equalsIgnoreCase(VIEW_TYPE_TIPS)) {
			title1 = getResources().getString(R.string.tips);
		}else if(viewType.equalsIgnoreCase(VIEW_TYPE_VIDEOS)) {
			title1 = getResources().getString(R.string.videos);
		}

		String title2 = "";
		if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTIONS)) {
			title2 = "";
		} else if(activeListType.equalsIgnoreCase(LIST_TYPE_TESTS)) {
			title2 = "";
		} else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPICS)) {
			title2 = " - " + section.getName();
		} else if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTION_TESTS)) {
			title2 = " - " + section.getName();
		} else if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTION_VIDEOS)) {
			title2 = " - " + section.getName();
		} else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPIC_TESTS)) {
			title2 = " - " + topic.getName();
		} else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPIC_VIDEOS)) {
			title2 = " - " + topic.getName();
		} 

		setCustomTitle(title1 + title2);
	}
	
	/**
	 * Installs a new back-button listener each time the title is set. It maps levels the same way
	 * onBackPressed does: the section list and any unknown level close the activity, topic and
	 * section-test lists go to sections, and topic test or video lists go to topics.
	 */
	@Override
	protected void setCustomTitle(String titleText) {
		super.setCustomTitle(titleText);
		titleBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTIONS))
					((Activity)view.getContext()).finish();
				else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPICS))
					showSections();
				else if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTION_TESTS))
					showSections();
				else if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTION_VIDEOS))
                    showSections();
				else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPIC_TESTS))
					showTopics();
				else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPIC_VIDEOS))
                    showTopics();
				else
					finish();
			}
		});
	}
	
	/**
	 * The raw ArrayList lets sections, topics, tests and videos share one adapter. Each item is
	 * cast to BaseContent when a row is drawn.
	 */
	protected class ContentAdapter extends ArrayAdapter<BaseContent> {
		private ArrayList items;

		public ContentAdapter(Context context, ArrayList items) {
			super(context, R.layout.nav_list_item, R.id.name_txt, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			// A new row is inflated on every call; convertView is not reused. Clickable items use
			// nav_list_item, and all others use nav_list_placeholder.
			BaseContent content = (BaseContent)items.get(position);

			boolean clickable = content != null && content.isClickable();
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(clickable ? R.layout.nav_list_item : R.layout.nav_list_placeholder, null);

			if(content != null) {
				TextView tt = (TextView) v.findViewById(R.id.name_txt);
				tt.setText(content.toString());
                
                ImageView premiumLockIcon = (ImageView) v.findViewById(R.id.premium_lock_icon);
                ImageView premiumUnlockIcon = (ImageView) v.findViewById(R.id.premium_unlock_icon);
                ImageView premiumLockIcon2 = (ImageView) v.findViewById(R.id.premium_lock_icon2);
                ImageView premiumUnlockIcon2 = (ImageView) v.findViewById(R.id.premium_unlock_icon2);

                TextView premiumDate = (TextView) v.findViewById(R.id.premium_content_date);
                String pkg = content.getSubscriptionPkg();
                
                // A subscription package ending in "2" uses the second icon pair, any other
                // package uses the first pair. Of the four icons, at most one is visible: unlock
                // when the package is active, lock when it is not. Items with no package show
                // none.
                if(pkg != null) {
                    if(isPkgActive(pkg, false)){
                        if(pkg.endsWith("2")){
                            premiumLockIcon2.setVisibility(View.GONE);
                            premiumUnlockIcon2.setVisibility(View.VISIBLE);
                            premiumLockIcon.setVisibility(View.GONE);
                            premiumUnlockIcon.setVisibility(View.GONE);
                        } else {
                            premiumLockIcon.setVisibility(View.GONE);
                            premiumUnlockIcon.setVisibility(View.VISIBLE);
                            premiumLockIcon2.setVisibility(View.GONE);
                            premiumUnlockIcon2.setVisibility(View.GONE);
                        }
                    }else{
                        if(pkg.endsWith("2")){
                            premiumLockIcon2.setVisibility(View.VISIBLE);
                            premiumUnlockIcon2.setVisibility(View.GONE);
                            premiumLockIcon.setVisibility(View.GONE);
                            premiumUnlockIcon.setVisibility(View.GONE);
                        } else {
                            premiumLockIcon.setVisibility(View.VISIBLE);
                            premiumUnlockIcon.setVisibility(View.GONE);
                            premiumLockIcon2.setVisibility(View.GONE);
                            premiumUnlockIcon2.setVisibility(View.GONE);
                        }
                    }
                } else {
                    premiumLockIcon.setVisibility(View.GONE);
                    premiumUnlockIcon.setVisibility(View.GONE);
                    premiumLockIcon2.setVisibility(View.GONE);
                    premiumUnlockIcon2.setVisibility(View.GONE);
                }
                
                // availability date
                String aDateStr = content.getAvailabilityDate();
                // Any parsable date is shown, whether past or future. A parse failure is logged,
                // and the label keeps the visibility set in its layout.
                if(aDateStr != null) {
                    try {
                        Date availabilityDate = dateFormat.parse(aDateStr);
                        premiumDate.setVisibility(View.VISIBLE);
                        premiumDate.setText(showDateFormat.format(availabilityDate));
                    } catch (ParseException e) {
                        Log.e(TAG, "unable to parse availability date: " + aDateStr);
                    }
                } else {
                    premiumDate.setVisibility(View.GONE);
                }
            }

			return v;
		}

	}
	
       /**
        * Slides the panel right by newleft over 500 ms. menuOpen is only set to true by the
        * listener once the slide ends.
        */
       public void animSlideRight() {
           fakeLayout.setVisibility(View.VISIBLE);
           // With topLayout at left 0 and animToPosition 864, newleft is 864. The same value is the
           // animation's end delta and the left used when the panel is laid out again at the end.
           newleft = topLayout.getLeft() + animToPosition;
           newTop = topLayout.getTop();
           TranslateAnimation slide = new TranslateAnimation(0, newleft, 0, 0);
           slide.setDuration(500);
           slide.setFillEnabled(true);
           slide.setAnimationListener(animationListener);
           topLayout.startAnimation(slide);
           
       }
       
       /**
        * With the panel laid out at 864 and a slide distance of 864, oldLeft is 0. A result below
        * 0 is clamped to 0, so the panel never ends up left of its start.
        */
       public void animSlideLeft() {
           fakeLayout.setVisibility(View.GONE);
           oldLeft = topLayout.getLeft() - animToPosition;
           oldTop = topLayout.getTop();
           if (oldLeft < 0) {
               oldLeft = 0;
           }
           
           TranslateAnimation slide = new TranslateAnimation(newleft, oldLeft, 0, 0);
           slide.setDuration(500);
           slide.setFillEnabled(true);
           slide.setAnimationListener(animationListener);
           topLayout.startAnimation(slide);
       }
       
       /**
        * Ignored while a slide runs. If search hid the panel, it is restored and the field text
        * reset to "Search". If the menu is open, the first press starts the closing slide and
        * clears backpressed. Otherwise back goes up one level, like the title back button.
        */
       @Override
       public void onBackPressed() { 
           if(!disableBackbtn)
           {
        	   if (!topLayout.isShown()) { 
	               searchBar.setText("Search");
	               sliderListView.setVisibility(View.VISIBLE);
	               topLayout.setVisibility(View.VISIBLE);
	               RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                       animToPosition,
	                       RelativeLayout.LayoutParams.MATCH_PARENT);
	               subLayout.setLayoutParams(params);
	               if(menuOpen == true)
	                   menuOpen = false;
	           } else if(menuOpen && backpressed) { 
	               backpressed = false;
	               animSlideLeft();
	           } else if(backpressed){
	        	   if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTIONS))
	        		   finish();
	        	   else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPICS))
	        		   showSections();
	        	   else if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTION_TESTS))
	        		   showSections();
	        	   else if(activeListType.equalsIgnoreCase(LIST_TYPE_SECTION_VIDEOS))
                       showSections();
	        	   else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPIC_TESTS))
	        		   showTopics();
	        	   else if(activeListType.equalsIgnoreCase(LIST_TYPE_TOPIC_VIDEOS))
                       showTopics();
	        	   else
	        		   finish();
	           }
           }
       }

       @Override
       protected void onResume() {
       	super.onResume();
       	if (menuOpen){
       		animSlideLeft();
       	}
       }
       
}
