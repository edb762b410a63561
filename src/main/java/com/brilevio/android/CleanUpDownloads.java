/*
 * Shows a drill-down browser over the navigation data passed in the intent's "data" extra. The
 * levels are sections, then topics, then tests or videos, and one of four ListViews at a time is
 * swapped into a single container. Click handlers store the chosen item in a shared field
 * (section, topic, test, video), and the show methods read that field rather than taking
 * parameters. activeListType records which list is on screen, and onBackPressed uses it to step
 * back one level. Sections, topics, tests and videos whose availability date is still in the
 * future get a "Locked" alert, and tests, videos and tips whose subscription package is not active
 * get a purchase request before LessonActivity, LaunchTestActivity or SlideShowActivity is
 * started.
 */
package com.brilevio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;
import com.brilevio.android.content.BaseContent;
import com.brilevio.android.content.Section;
import com.brilevio.android.content.Test;
import com.brilevio.android.content.Tips;
import com.brilevio.android.content.Topic;
import com.brilevio.android.content.Video;
import com.brilevio.android.util.NavMetaData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CleanUpDownloads extends BaseActivity {		
	
    /**
     * Values for viewType, which decides what a click on a section or topic opens. They are
     * compared case-insensitively.
     */
    public static final String VIEW_TYPE_LESSONS = "lessons";
    public static final String VIEW_TYPE_TESTS = "tests";
    public static final String VIEW_TYPE_VIDEOS = "videos";
    public static final String VIEW_TYPE_TIPS = "tips";
	
	/**
	 * Values for activeListType. LIST_TYPE_TESTS and VIEW_TYPE_TESTS share the string "tests" but
	 * are compared against different fields, so they do not clash.
	 */
	public static final String LIST_TYPE_SECTIONS = "sections";
	public static final String LIST_TYPE_TOPICS = "topics";	
	public static final String LIST_TYPE_TESTS = "tests";
			
	/**
	 * Sub-list types: onBackPressed returns from the section-level ones to the section list and
	 * from the topic-level ones to the topic list.
	 */
	public static final String LIST_TYPE_TOPIC_VIDEOS = "topic_videos";	
	public static final String LIST_TYPE_SECTION_VIDEOS = "section_videos";
	public static final String LIST_TYPE_SECTION_TESTS = "section_tests";
	public static final String LIST_TYPE_TOPIC_TESTS = "topic_tests";
		
	
	public static String TAG = "CleanUpDownloads";
	
    /**
     * dateFormat parses availability strings as day/month/four-digit year. showDateFormat renders
     * the lock message as day plus short month name. Locale.ENGLISH keeps month names the same
     * whatever the device locale is.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH);
    DateFormat showDateFormat = new SimpleDateFormat("d MMM",Locale.ENGLISH);
    
    /**
     * Holds exactly one list at a time; renderListView replaces its content.
     */
    LinearLayout listContainer=null;
    ListView sectionListView=null;
    ListView topicListView=null;
    ListView testListView=null;
    ListView videoListView=null;	    
	/**
	 * When non-null at initialize, the section with exactly this name is opened directly instead
	 * of showing the section list.
	 */
	String sectionName = null;
	/**
	 * Read from the "data" extra in onCreate; initialize dereferences it, so the extra must be
	 * present.
	 */
	NavMetaData navMetaData;
	
	String navFile = "";
	/**
	 * Starts as lessons, so by default a section click lists its topics and a topic click opens
	 * its lesson.
	 */
	String viewType = VIEW_TYPE_LESSONS;
	
	/**
	 * Currently selected items, set by the click handlers just before the matching show method
	 * reads them.
	 */
	Section section = null;
	Topic topic = null;
	Test test = null;
	Video video = null;
	Tips tips=null;
	/**
	 * Tells onBackPressed which level is showing; set only when a list is actually rendered.
	 */
	String activeListType = LIST_TYPE_SECTIONS;
	
	/**
	 * Rebuilt on every showTopics with the selected section's topics whose lesson file is present
	 * in storage.
	 */
	ArrayList<Topic> topicsToDelete;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById, and navMetaData must be read before
        // initialize, which uses it to pick the first screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cleanup);              
        listContainer = (LinearLayout)findViewById(R.id.cleanup_linear);
		Intent myIntent = getIntent(); 
		navMetaData = (NavMetaData) myIntent.getSerializableExtra("data");
		initialize();
    }
    
    /**
     * Removing all views first keeps only one list visible. Weight 1 with wrap-content height lets
     * the list take the container's remaining height.
     */
    private void renderListView(ListView view) {
    	listContainer.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight=1;
        listContainer.addView(view, params);    	
    }    

		
	/**
	 * Builds the four lists and their click handlers, then picks the first screen: the preselected
	 * section if sectionName matches, else the section list, else top-level tests when there are
	 * no sections. With neither sections nor tests, nothing is rendered.
	 */
	protected void initialize() {
		
    	sectionListView = new ListView(this);
    	sectionListView.setCacheColorHint(getResources().getColor(R.color.list_hint_color));
    	sectionListView.setSoundEffectsEnabled(true);
    	sectionListView.setFastScrollEnabled(true);         
    	sectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long arg3) {
				// Each list's adapter is a ContentAdapter over the matching model type, so the
				// cast holds for items this list shows.
				section = (Section) adapter.getAdapter().getItem(pos);
				if (section != null) {
					if (viewType.equalsIgnoreCase(VIEW_TYPE_LESSONS))
					{
						showTopics();
					} else if (viewType.equalsIgnoreCase(VIEW_TYPE_TESTS)) {
						// In tests mode, a section with its own file opens as a lesson. A section
						// without tests falls back to its topics, and otherwise its tests are
						// listed.
						if (section.getFilePath() != null) {
							showSection();
						} else if (section.getTests() == null) {
							showTopics();
						} else {
							showSectionTests();
						}
					} else if (viewType.equalsIgnoreCase(VIEW_TYPE_TIPS))
					{
						showTopics();
					}
					else if (viewType.equalsIgnoreCase(VIEW_TYPE_VIDEOS))
					{
						showTopics();
					} else {
						Log.e(TAG,"unknown view type: " + viewType);
					}
				}
			}
    	});               
    	topicListView = new ListView(this);
    	topicListView.setCacheColorHint(getResources().getColor(R.color.list_hint_color));
    	topicListView.setSoundEffectsEnabled(true);
    	topicListView.setFastScrollEnabled(true);         
    	topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long arg3) {
				// The same view-type dispatch one level down: lessons open the topic, and the
				// other modes list the topic's tests, tips or videos.
				topic = (Topic) adapter.getAdapter().getItem(pos);
				if (topic != null) {
					if (viewType.equalsIgnoreCase(VIEW_TYPE_LESSONS))
					{
						showTopic();
					} else if (viewType.equalsIgnoreCase(VIEW_TYPE_TESTS)) {
						showTopicTests();
					} else if (viewType.equalsIgnoreCase(VIEW_TYPE_TIPS))
					{
						showTopicTips();
					} 
					else if (viewType.equalsIgnoreCase(VIEW_TYPE_VIDEOS))
					{
						showTopicVideos();
					} else {
						Log.e(TAG,"unknown view type: " + viewType);
					}
				}					
			}
    	});	 	          
    	videoListView = new ListView(this);
    	videoListView.setCacheColorHint(getResources().getColor(R.color.list_hint_color));
    	videoListView.setSoundEffectsEnabled(true);
    	videoListView.setFastScrollEnabled(true);         
    	videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long arg3) {
				// showVideo throws ParseException when the availability string does not match
				// dateFormat; the click is then only logged.
				video = (Video) adapter.getAdapter().getItem(pos);
				try {
					if (video != null) {
						showVideo();
					}
				} catch (ParseException e) {
					Log.e(TAG,"Error in video on click",e);
				}
			}
    	});                   
		
				
    	testListView = new ListView(this);
    	testListView.setCacheColorHint(getResources().getColor(R.color.list_hint_color));
    	testListView.setSoundEffectsEnabled(true);
    	testListView.setFastScrollEnabled(true);         
    	testListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long arg3) {
				// As with videos, an unparsable test availability date is logged and the test is
				// not opened.
				test = (Test) adapter.getAdapter().getItem(pos);
				try {
					if (test != null) {
						showTest();
					}
				} catch (ParseException e) {
					Log.e(TAG,"Error in test on click",e);
				}
			}
    	});    	
    	
		// When sections exist, top-level tests are never shown, even if present.
		ArrayList<Section> sections = navMetaData.getSections();
		if (sections != null) {		
			if (sectionName != null) {
				for (Section s : sections) {
					if (s.getName().equals(sectionName)) {
						section=s; 
						break;
					}
				}
			}
			if (section != null) {
				// Mirrors the section click handler for lessons and tests modes.
				if (viewType.equalsIgnoreCase(VIEW_TYPE_LESSONS))
				{
					showTopics();
				} else if (viewType.equalsIgnoreCase(VIEW_TYPE_TESTS)) {
					if (section.getFilePath() != null) {
						showSection();
					} else if (section.getTests() == null) {
						showTopics();
					} else {
						showSectionTests();
					}
				}
			} else {			
				showSections();
			}
		} else if (navMetaData.getTests() != null) {
			showTests();
		}		             	

        
	}	
	
	/**
	 * Back from here finishes the activity, because activeListType becomes LIST_TYPE_SECTIONS.
	 */
	protected void showSections() {
		ContentAdapter adapter = new ContentAdapter(this,navMetaData.getSections());    			
		sectionListView.setAdapter(adapter);				
		activeListType = LIST_TYPE_SECTIONS;
		renderListView(sectionListView);
	}   
	
	/**
	 * Does nothing when the navigation data has no top-level tests.
	 */
	protected void showTests() {
		if (navMetaData.getTests() != null) {
			ContentAdapter adapter = new ContentAdapter(this,navMetaData.getTests());    			
			testListView.setAdapter(adapter);				
			activeListType = LIST_TYPE_TESTS;
			renderListView(testListView);
		}
	}     
		
	
	/**
	 * Opens the section's own lesson file; a no-op when no section is selected.
	 */
	protected void showSection() {
		if (section==null) {
			return;
		}
		Intent myIntent = new Intent(this,LessonActivity.class);
		myIntent.putExtra("topic_name", section.getName());
		myIntent.putExtra("lesson_file", section.getFilePath());
		startActivity(myIntent);
	}
	
	
	/**
	 * Requires a selected section. An unparsable availability date counts as no date, so the
	 * section opens. Dismissing the Locked dialog finishes the whole activity rather than just
	 * closing the alert.
	 */
	protected void showTopics() {			
        Date startDate = null;
        String aDateStr = section.getAvailabilityDate();
        if (aDateStr != null) {
	        try {
	        	startDate = dateFormat.parse(aDateStr);
	        } catch (ParseException e) {
	        	startDate = null;
	        }
        }        
        if (startDate != null && startDate.after(new Date())) {        		
              new AlertDialog.Builder(dialogTheme)
               .setMessage("This section will be available after: " + showDateFormat.format(startDate))
               .setTitle("Locked")
               .setCancelable(true)
               .setNeutralButton(android.R.string.ok,
                 new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) { 
                  	dialog.dismiss();
                  	finish();
                  }
                  })
               .show();  		        	
        } else {        		
			// The lessons/ prefix matches where LessonActivity keeps lesson files. false is passed
			// through unchanged to storage.fileExists.
			ArrayList<Topic> topics = section.getTopics();
			if (topics !=null) {
				topicsToDelete = new ArrayList<Topic>();
				for (int i=0; i<topics.size(); i++) {
					// Only topics whose lesson is stored (under lessons/, where LessonActivity
					// keeps it) are collected.
					if (storage.fileExists("lessons/" + topics.get(i).getFilePath(), false)) {
						topicsToDelete.add(topics.get(i));
					}							
				}
			}
			// A section without topics but with its own file opens that lesson directly. The list
			// and activeListType stay unchanged, so back behaves as before.
			if (topics != null) {
				ContentAdapter adapter = new ContentAdapter(this,topics);    			
				topicListView.setAdapter(adapter);				
				activeListType = LIST_TYPE_TOPICS;
				renderListView(topicListView);
			} else if (section.getFilePath() != null) {
				Intent myIntent = new Intent(this,LessonActivity.class);
				myIntent.putExtra("topic_name", section.getName());
				myIntent.putExtra("lesson_file", section.getFilePath());
				startActivity(myIntent);
			}
        }			
	}	
	
		
	/**
	 * Requires a selected section. With no tests, only a log line is written and the current list
	 * stays on screen.
	 */
	protected void showSectionTests() {			
        ArrayList<Test> tests = section.getTests();            
        if (tests !=null) {
        	ContentAdapter adapter = new ContentAdapter(this,tests);    					
        	testListView.setAdapter(adapter);				
			activeListType = LIST_TYPE_SECTION_TESTS;
        	renderListView(testListView);					
        } else {
        	Log.e(TAG,"no section tests available for section: " + section.getName());
        }			
	}	
	
	
	/**
	 * Topics that are not clickable are silently ignored. Unlike showTest, an unparsable date is
	 * swallowed and the topic opens. The lesson gets the subscription package and navigation name
	 * as extras.
	 */
	protected void showTopic() {			
		if (topic !=null) {	
			if (topic.isClickable()) {
		        Date startDate = null;
		        String aDateStr = topic.getAvailabilityDate();
		        if (aDateStr != null) {
			        try {
			        	startDate = dateFormat.parse(aDateStr);
			        } catch (ParseException e) {
			        }
		        }        
		        if (startDate != null && startDate.after(new Date())) {
					showAlert("This topic will be available after: " + showDateFormat.format(startDate),"Locked");
		        } else {					            	
					Intent myIntent = new Intent(this,LessonActivity.class);
					myIntent.putExtra("topic_name", topic.getName());
					myIntent.putExtra("lesson_file", topic.getFilePath());
					myIntent.putExtra("subs_pkg", topic.getSubscriptionPkg());
					myIntent.putExtra("navFileName", navMetaData.getName());
					startActivity(myIntent);
		        }
			}
		} else {
	    	// A null topic shows an alert instead of opening anything.
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogTheme);
	    	alertDialog.setMessage(R.string.warn_no_tips);
	    	alertDialog.setTitle(R.string.alert);
	    	alertDialog.setCancelable(true);
	    	alertDialog.setNeutralButton(android.R.string.ok,
	    			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) { 
	    			dialog.dismiss();
	    		}
	    	});
	    	alertDialog.show();
		}			
	}		
	
		
	/**
	 * Requires a selected topic. With no tests, an alert appears and the topic list stays on
	 * screen, so activeListType is unchanged.
	 */
	protected void showTopicTests() {			
        ArrayList<Test> tests = topic.getTests();            
        if (tests !=null) {
        	ContentAdapter adapter = new ContentAdapter(this,tests);    					
        	testListView.setAdapter(adapter);				
			activeListType = LIST_TYPE_TOPIC_TESTS;
        	renderListView(testListView);					
        } else {
        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogTheme);
        	alertDialog.setMessage(R.string.warn_no_tests);
        	alertDialog.setTitle(R.string.alert);
        	alertDialog.setCancelable(true);
        	alertDialog.setNeutralButton(android.R.string.ok,
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) { 
        			dialog.dismiss();
        		}
        	});
        	alertDialog.show();
        }			
	}	
	
	/**
	 * Tips are checked only for an active subscription package, not for an availability date. A
	 * missing topic or missing tips shows the warn_no_tips alert.
	 */
	protected void showTopicTips() {			
		if (topic !=null && topic.getTips()!=null) {			
			tips = topic.getTips();
			String pkg = tips.getSubscriptionPkg();
			if (pkg != null && !isPkgActive(pkg)) {
				requestPurchaseSubscription(pkg);
			} else {				
				Intent myIntent = new Intent(this,LessonActivity.class);
				myIntent.putExtra("topic_name", tips.getName());
				myIntent.putExtra("lesson_file", tips.getFilePath());
				startActivity(myIntent);
			}
		} else {
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogTheme);
	    	alertDialog.setMessage(R.string.warn_no_tips);
	    	alertDialog.setTitle(R.string.alert);
	    	alertDialog.setCancelable(true);
	    	alertDialog.setNeutralButton(android.R.string.ok,
	    			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) { 
	    			dialog.dismiss();
	    		}
	    	});
	    	alertDialog.show();
		}			
	}		


	/**
	 * Requires a selected topic. With no videos, an alert appears and the current list and
	 * activeListType are kept.
	 */
	protected void showTopicVideos() {			
        ArrayList<Video> videos = topic.getVideos();            
        if (videos !=null) {
        	ContentAdapter adapter = new ContentAdapter(this,videos);    					
        	videoListView.setAdapter(adapter);				
			activeListType = LIST_TYPE_TOPIC_VIDEOS;
        	renderListView(videoListView);					
        } else {
        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogTheme);
        	alertDialog.setMessage(R.string.warn_no_videos);
        	alertDialog.setTitle(R.string.alert);
        	alertDialog.setCancelable(true);
        	alertDialog.setNeutralButton(android.R.string.ok,
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) { 
        			dialog.dismiss();
        		}
        	});
        	alertDialog.show();
        }			
	}	
	
	/**
	 * Checks run in order: subscription, then availability date, then app version. For example, a
	 * test needing version 12 on an installed versionCode of 10 is blocked, while an app version
	 * of 0 or less skips the check. Date parse errors propagate to the click handler.
	 */
	protected void showTest() throws ParseException {
		if (test != null) {
			String pkg = test.getSubscriptionPkg();
			if (pkg != null && !isPkgActive(pkg)) {
				requestPurchaseSubscription(pkg);
			} else {
		        Date startDate = null;
		        String aDateStr = test.getAvailabilityDate();
		        if (aDateStr != null) {		        	
		        	startDate = dateFormat.parse(aDateStr);
		        }
		        if (startDate != null && startDate.after(new Date())) {
					showAlert("This test will be available after: " + showDateFormat.format(startDate),"Locked");
		        } else {
		        	if (test.getAppVersion() > 0) {
			            PackageInfo pkgInfo;
						try {
							pkgInfo = getApplication().getPackageManager().getPackageInfo(getPackageName(), 0);
			        		if (pkgInfo.versionCode < test.getAppVersion()) {
					    		showAlert("This content is not compatible with your current app version, please upgrade to the latest version.","Incompatible Version");				
				                return; 
			        		}
			        	} catch (PackageManager.NameNotFoundException e) {
							Log.e(TAG,"error loading package info",e);
						}
		        	}		        
		        					
        			Intent myIntent = new Intent(this,LaunchTestActivity.class);
					// The whole Test object is passed as an extra, so Test must be Serializable or
					// Parcelable for this putExtra overload.
					myIntent.putExtra("test", test);
		        	startActivity(myIntent);	                                                                                                   
		        }
			}
		}
	}		
	
	/**
	 * Same subscription and lock gating as showTest but without a version check. SlideShowActivity
	 * receives the video's location as its slideshow directory.
	 */
	protected void showVideo() throws ParseException {
		if (video != null) {
			String pkg = video.getSubscriptionPkg();
			if (pkg != null && !isPkgActive(pkg)) {
				requestPurchaseSubscription(pkg);
			} else {
		        Date startDate = null;
		        String aDateStr = video.getAvailabilityDate();
		        if (aDateStr != null) {
		        	startDate = dateFormat.parse(aDateStr);
		        }
		        if (startDate != null && startDate.after(new Date())) {
					showAlert("This video will be available after: " + showDateFormat.format(startDate),"Locked");
		        } else {				            	
		        				
	    			Intent myIntent = new Intent(this,SlideShowActivity.class);
					myIntent.putExtra("slideshow_dir", video.getLocation());
					myIntent.putExtra("subs_pkg", video.getSubscriptionPkg());
					startActivity(myIntent);		        							                                                                                                   
		        }
			}
		}
	}	
	
    /**
     * Steps back one level based on activeListType. Topic-level lists return through showTopics,
     * which re-reads the still-selected section and repeats its lock check. Top-level tests and
     * unknown types finish the activity.
     */
    @Override
    public void onBackPressed() {    	
    	if (activeListType.equalsIgnoreCase(LIST_TYPE_SECTIONS)) {    		
    		finish();
    	} 
    	else if (activeListType.equalsIgnoreCase(LIST_TYPE_TOPICS)) {
    		showSections();
    	} 
    	else if (activeListType.equalsIgnoreCase(LIST_TYPE_SECTION_TESTS)) {
    		showSections();
    	} 
    	else if (activeListType.equalsIgnoreCase(LIST_TYPE_SECTION_VIDEOS)) {
    		showSections();
    	} 
    	else if (activeListType.equalsIgnoreCase(LIST_TYPE_TOPIC_TESTS)) {
    		showTopics();
    	} 
    	else if (activeListType.equalsIgnoreCase(LIST_TYPE_TOPIC_VIDEOS)) {
    		showTopics();
    	} 
    	else {
    		finish();
    	}
    }
    	
	/**
	 * One adapter for every content type: each row shows the item's toString in tv_listItemText of
	 * the checkbox layout. The raw ArrayList lets Section, Topic, Test and Video lists share it.
	 */
	protected class ContentAdapter extends ArrayAdapter<BaseContent> {

		private ArrayList items;

		public ContentAdapter(Context context, ArrayList items) {
			super(context, R.layout.checkbox, R.id.tv_listItemText, items);
			this.items = items;
		}		 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, and a new one is inflated only when none is supplied.
			View v = convertView;
			BaseContent c = (BaseContent) items.get(position);
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.checkbox, null);
			}							
			TextView tv_ListItemText;
			if (c != null) {
				tv_ListItemText = (TextView) v.findViewById(R.id.tv_listItemText);
				tv_ListItemText.setText(c.toString());
			}
			return v;
		}

	}  
}
