/*
 * Shows one lesson as HTML in one of two WebViews held by a ViewFlipper, lets the user swipe
 * between the sibling topics of a section, and narrates the lesson with text-to-speech or recorded
 * audio. onCreate reads the intent extras, finds the topic in its section, sets up both WebViews
 * with the shared speaker and player JavaScript bridges, and calls showLesson. showLesson picks
 * the page by the parity of topicIndex and loads the lesson from stored files, bundled assets or a
 * downloaded zip. ShowWebViewTask then rewrites the HTML, fills text and audioTextMap, and loads
 * the page. The MediaPlayer exists only between onStart and onStop, and the scroll position saved
 * in onDestroy is restored the next time the same lesson loads.
 */
package com.brilevio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;
import com.brilevio.android.content.Section;
import com.brilevio.android.content.Topic;
import com.brilevio.android.util.CryptoUtil;
import com.brilevio.android.util.CustomWebView;
import com.brilevio.android.util.NavMetaData;
import com.brilevio.android.util.Unzip;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own TextToSpeech init listener (onInit) and as the prepared and completion listener
 * of mediaPlayer, so playback starts in onPrepared and is reset in onCompletion.
 */
public class LessonActivity extends BaseActivity implements TextToSpeech.OnInitListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	
	/**
	 * WebView of the page currently shown; showLesson reassigns it, and onDestroy, the gesture
	 * handler, onCompletion and the title-bar click all act on whichever view it last picked.
	 */
	CustomWebView htmlView ;
	/**
	 * Path of the lesson HTML, relative to "lessons/" in storage or to the assets; it also names
	 * the companion .txt files and the ".scroll" preference key.
	 */
	String lessonFileName = null;
	/**
	 * Raw lesson HTML; ShowWebViewTask rewrites it in place before loading it.
	 */
	String lessonText = null;
	
	private Button btnSpeak;
	private Button btn_slide;
	
	/**
	 * True when the current lesson and its .txt and audio files come from the assets rather than
	 * storage; showLesson sets it, and ShowWebViewTask and player.play read it.
	 */
	boolean inAssets = true;
	
	private Topic topic;
	private ArrayList<Topic> topics;
	private Section section;
	/**
	 * Position of the current topic in its section's list; stays 0 when no metadata or no matching
	 * file path is found, and its parity picks the flipper page.
	 */
	private int topicIndex;
	
	private String lesson_name;
	private String pkg;
	private String navFileName;
	/**
	 * Search text highlighted once after the first page load; onPostExecute clears it.
	 */
	private String query;
	private TextToSpeech tts;
	
	/**
	 * Narration text per normalised heading key, filled by ShowWebViewTask and read by
	 * speakOut(String) when a heading's speaker icon is tapped.
	 */
	Map<String,String> audioTextMap = new HashMap<String, String>();
	
	/**
	 * Narration for the whole lesson, read from the lesson's .txt file; speakOut() speaks it and
	 * onPostExecute hides the speak button when it is empty.
	 */
	String text;
	
	/**
	 * Created in onStart and released in onStop, so the JavaScript player bridge works only while
	 * the activity is started.
	 */
	MediaPlayer mediaPlayer;
	
	LinearLayout linearLayout;
	
	/**
	 * Holds the two WebView pages; showNext and showPrevious move between them for the swipe
	 * animation.
	 */
	ViewFlipper page ;
	
	/**
	 * Parses topic availability dates in day/month/year form; a string that does not parse leaves
	 * the topic unlocked.
	 */
	DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
	/**
	 * Formats the unlock date as day and short English month name for the "Locked" dialog.
	 */
	DateFormat showDateFormat = new SimpleDateFormat("d MMM", Locale.ENGLISH);
	
	/**
	 * Placeholders: %l is the topic id, %p the passage number and %s the passage body. The buttons
	 * pass "%l-%p" to the page scripts, which is also the id of the hidden div, so with topic id 7
	 * the second passage gets div id "7-2".
	 */
	static final String PASSAGE_CONTROLS_HTML = "<div class=\"media_controls\"><table cellspacing=\"0\" width=\"90%\"><tr class=\"header_row\"><th>Passage</th><th>Script</th></tr>\n"+
			"<tr>\n"+
			"<th><input type=\"button\" name=\"play\" value=\"Play\" onclick=\"playpausePassage(this, '%l-%p')\"/></th>\n"+
			"<th><input type=\"button\" name=\"show\" value=\"Show\" onclick=\"showHide(this, '%l-%p')\"/></th>\n"+
			"</tr>\n</table></div>\n"+
			"<div id=\"%l-%p\" style=\"display:none\">%s</div>\n";
	
	/**
	 * Reluctant match captures one passage body; without DOTALL the dot stops at line ends, so
	 * only passages whose opening and closing tags sit on one line are matched.
	 */
	static final Pattern passagePattern = Pattern.compile("(?m)<passage[^>]*>(.+?)</passage>");
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// The launching intent must carry extras; a missing key leaves the field null.
		lesson_name = intent.getExtras().getString("topic_name");
		lessonFileName = intent.getExtras().getString("lesson_file");
		pkg = intent.getExtras().getString("subs_pkg");
		navFileName = intent.getExtras().getString("navFileName");
		query = intent.getExtras().getString("query");
		
		// With metadata, the topic's parent section supplies the sibling list used for swiping.
		NavMetaData navMetaData = NavMetaData.getNavMetaData(navFileName);
		if(navMetaData != null){
			topic = navMetaData.getTopic(lessonFileName);
			section = (Section) topic.getParent();
			topics = section.getTopics();
			// Matches on file path to set topicIndex; with no match, topicIndex stays 0 while
			// topic keeps the value from getTopic.
			for(int i = 0; i < topics.size(); i++){
				Topic t1 = topics.get(i);
				if(lessonFileName.equals(t1.getFilePath())){
					topic = t1;
					topicIndex = i;
					break;
				}
			}
		}
		
        linearLayout = (LinearLayout)View.inflate(this, R.layout.lesson, null);
        
		// Window features have to be requested before content is placed in the window.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		
		showAds(linearLayout);
		
		page = (ViewFlipper) linearLayout.findViewById(R.id.flipper);
		
		// Both pages get the same setup: zoom, overlay scrollbars, swipe detection and JavaScript,
		// which the bridges and passage controls need.
		final CustomWebView htmlView = (CustomWebView) linearLayout.findViewById(R.id.htmlview);
		htmlView.setVerticalScrollbarOverlay(true);
		htmlView.setHorizontalScrollbarOverlay(true);
		htmlView.setHorizontalScrollBarEnabled(true);
		htmlView.getSettings().setBuiltInZoomControls(true);
		htmlView.getSettings().setSupportZoom(true);
		// SwipeGestureListener turns horizontal flings into topic changes.
		htmlView.setGestureDetector(new GestureDetector(new SwipeGestureListener()));
		htmlView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		htmlView.getSettings().setJavaScriptEnabled(true);
		
		// Bridge for the heading speaker icons: the page calls speaker.play with a heading key,
		// and speakOut(String) looks it up in audioTextMap.
		Object speaker = new Object() {

            public void play(String fileName) {
            	speakOut(fileName);
            }
        }; 
        
        // Bridge for audio playback. play sets the data source and calls prepareAsync, and
        // onPrepared starts playback; stop resets only a playing player.
        final Object player = new Object() {

        	public void play(String fileName) {
	            try
	            {
            		if (fileName.startsWith("download://")) {
						
            			
            			final String audioFileName = fileName.substring("download://".length());
            			
            			// A null stream is taken to mean the file has not been downloaded yet.
            			FileInputStream fis = storage.openFileInput(audioFileName);
            			
            			if(fis == null){
        					String url = "http://audio.example/"+audioFileName;
        					
        					// After the download dialog closes, the same steps as the stored-file
        					// branch run against the new file.
        					downloadFileFromUrl(url, fileName.substring("download://".length()), new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				        			try{
				        				FileInputStream fis = storage.openFileInput(audioFileName);
				        				if(fis != null){
											mediaPlayer.setDataSource(fis.getFD());
											fis.close();
											// prepareAsync is skipped while already playing, so a
											// second tap does not restart the current clip.
											if (!LessonActivity.this.mediaPlayer.isPlaying()) {
												LessonActivity.this.mediaPlayer.prepareAsync();
											}
				        				}
									}catch(Exception e){
										Log.e(TAG, "error in starting the media player", e);
									}
								}
							});
        				
        				}else{
        					mediaPlayer.setDataSource(fis.getFD());
        					fis.close();
							if (!LessonActivity.this.mediaPlayer.isPlaying()) {
								LessonActivity.this.mediaPlayer.prepareAsync();
							}
        				}
	               	} else {	               	    
	               	    
	               	    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	               	    
	               	 // Assets and downloaded lessons keep their audio in different places, chosen
	               	 // by inAssets.
	               	 if (inAssets) {
		               	    
    	            	    // An asset is a region of the application package, so its start offset
    	            	    // and length are passed along with the descriptor.
    	            	    AssetFileDescriptor afd = getAssets().openFd(fileName);
    	            	    if(afd != null){
	    		               	mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	    		               	afd.close();
    	            	    }
	               	    } else {
	               	    	FileInputStream fis = storage.openFileInput(fileName);
	               	    	if (fis != null) {
								mediaPlayer.setDataSource(fis.getFD());
								fis.close();
							}
	               	    }
	               	    
	               	    if(!LessonActivity.this.mediaPlayer.isPlaying()){
                    		LessonActivity.this.mediaPlayer.prepareAsync();
                    	}
	               	}
	            }catch (Exception e){
	                Log.e(TAG, "error in starting the media player", e);
	            }
        	}

			// Reset returns the player to idle so a later play can set a new data source.
			public void stop() {
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
			}
			
			public boolean isPlaying(){
				return mediaPlayer.isPlaying();
			}
        }; 
        
        // The names "speaker" and "player" are the ones the lesson page scripts call.
        htmlView.addJavascriptInterface(speaker, "speaker");
        htmlView.addJavascriptInterface(player, "player");
        
        // Second page, used for odd topicIndex values, set up like the first with the same
        // bridges.
        final CustomWebView htmlView2 = (CustomWebView) linearLayout.findViewById(R.id.htmlview2);
        htmlView2.setVerticalScrollbarOverlay(true);
        htmlView2.setHorizontalScrollbarOverlay(true);
        htmlView2.setHorizontalScrollBarEnabled(true);
        htmlView2.getSettings().setBuiltInZoomControls(true);
        htmlView2.getSettings().setSupportZoom(true);
        htmlView2.setGestureDetector(new GestureDetector(new SwipeGestureListener()));
        htmlView2.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        htmlView2.getSettings().setJavaScriptEnabled(true);
        
        htmlView2.addJavascriptInterface(speaker, "speaker");
        htmlView2.addJavascriptInterface(player, "player");
        
        View titleView = linearLayout.findViewById(R.id.title_bar);
		// Tapping the title bar scrolls the current page back to the top.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LessonActivity.this.htmlView.scrollTo(0, 0);
			}
		});
		
		btn_slide = (Button) linearLayout.findViewById(R.id.titlebar_btn_slide);
		btn_slide.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Loading indicator centred in the layout while the lesson is prepared.
        startLoadingAnimation(linearLayout, layoutParams);
		
		
		
		// Initialisation completes asynchronously in onInit, which enables the speak button.
		tts = new TextToSpeech(this, this);
		
		// Both speak buttons toggle narration of the whole lesson text.
		Button btnSpeak = (Button) linearLayout.findViewById(R.id.btnSpeak);
		btnSpeak.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View arg0) {
	        	  speakOut();
	          }
	        });
		
		Button btnSpeak2 = (Button) linearLayout.findViewById(R.id.btnSpeak2);
		btnSpeak2.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View arg0) {
	        	  speakOut();
	          }
	        });
		
		// odd topics are shown on the second page of the flipper
		if( (topicIndex % 2) != 0)
		{
			// Keeps the visible flipper page matched to the view that showLesson will fill.
			page.showNext();
		}
		
		// Everything the swipe handler and bridges need is set up before the first load.
		showLesson();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// A new player per start, because onStop releases the previous one.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}
	
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Called once prepareAsync finishes; playback begins only here.
		mediaPlayer.start();
	}

	/**
	 * Loads the current topic. Order of sources: a stored copy that is current, then a bundled
	 * asset that is current, otherwise the zip is downloaded, unpacked and read from storage. An
	 * outdated stored or bundled copy falls through to the download.
	 */
	protected void showLesson() {
		if( (topicIndex % 2) == 0)
		{
			htmlView = (CustomWebView) linearLayout.findViewById(R.id.htmlview);
			btnSpeak = (Button) linearLayout.findViewById(R.id.btnSpeak);
		}
		else
		{
			htmlView = (CustomWebView) linearLayout.findViewById(R.id.htmlview2);
			btnSpeak = (Button) linearLayout.findViewById(R.id.btnSpeak2);
			
		}
		
		setCustomTitle(lesson_name);
		
		// Reset first so a value from the previous topic does not leak into this load.
		inAssets = false;
		
		lessonText = storage.readFile("lessons/"+ lessonFileName);	
		
		// isNewVersionAvailable checks lessonText, so it must already hold the stored copy here.
		if(lessonText != null && lessonText.length() > 0 && !isNewVersionAvailable()){
			new ShowWebViewTask().execute(lessonFileName);
		} else {
			
			// Falls back to the bundled copy; lessonText now holds the asset HTML.
			lessonText = storage.readAssetFile(lessonFileName);
			
			if(lessonText != null && lessonText.length() > 0){
				inAssets = true;
				// An outdated asset is treated like a missing one and the lesson is downloaded.
				if(isNewVersionAvailable()){
					inAssets = false;
				} else {
					new ShowWebViewTask().execute(lessonFileName);
					return ;
				}
			}
			
			inAssets = false;
			
			// Default archive name is the lesson path plus ".zip" unless the topic names its own
			// remote location.
			String remoteLocation = lessonFileName + ".zip";
			if(topic != null && topic.getRemoteLocation() != null){
				remoteLocation = topic.getRemoteLocation();
			}
			final String finalRemoteLocation = remoteLocation;
			downloadFile(remoteLocation, remoteLocation, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// Unpacks into storage, after which the lesson is read from "lessons/"; the
					// archive is then deleted.
					Unzip.unzip(storage, finalRemoteLocation,"");
					storage.deleteFile(finalRemoteLocation);

					lessonText = storage.readFile("lessons/"+ lessonFileName);	

					if(lessonText != null && lessonText.length() != 0){
						new ShowWebViewTask().execute(lessonFileName);
					} else {
						// With no readable lesson after the download, the activity closes.
						showAlert("Could not download lesson: "+ lesson_name, "Error");
						finish();
					}
					
				}
			}, pkg);
		}
		
	}

	/**
	 * Compares the version meta tag in lessonText with the topic's version. A missing or
	 * non-numeric tag counts as 0, so with topic version 3 a tag of "2" or no tag gives true,
	 * while "3" or higher gives false; a topic version of 0 or less never requests an update.
	 */
	protected boolean isNewVersionAvailable() {
		
		if(topic != null){
			int version = 0;
			int origVersion = topic.getVersion();

			if(origVersion > 0){
				Pattern contentVersionPattern = Pattern.compile("<meta[ ]+name=\"version\"[ ]+content=\"([^\"]+)\"[ ]*/>",Pattern.CASE_INSENSITIVE);
				Matcher m = contentVersionPattern.matcher(lessonText);
				if(m.find()){
					String v = m.group(1);
					try{
						version = Integer.parseInt(v);
					} catch(Exception e){
					}
				}

				if(version < origVersion){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
		
		// Saves the scroll offset under the lesson's ".scroll" key, which ShowWebViewTask reads to
		// restore the position.
		int yPos = htmlView.getScrollY();
		SharedPreferences properties = getSharedPreferences("properties",MODE_PRIVATE);
		SharedPreferences.Editor editor = properties.edit();
		editor.putInt(lessonFileName+".scroll", yPos);
		editor.commit();
		
		super.onDestroy();
	}
	
	@Override
	public void onInit(int status) {
		
		if (status == TextToSpeech.SUCCESS) {
             
            // Tries the device language first, then US English.
            int result = tts.setLanguage(Locale.getDefault());
             
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                result = tts.setLanguage(Locale.US);
                Log.e("TTS", "This Language is not supported");
            }
 
            if (result != TextToSpeech.LANG_MISSING_DATA

                    && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                // Only the button of the current page is enabled.
                btnSpeak.setEnabled(true);
            }              
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
		
	}
	
	/**
	 * Toggles: a second tap stops the speech instead of restarting it.
	 */
	private void speakOut() {
		if (tts.isSpeaking()) {
		    tts.stop();
		} else {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
	
	/**
	 * Looks up the text for a heading key; an unknown key just stops any current speech.
	 */
	private void speakOut(String fileName) {
		if (tts.isSpeaking()) {
		    tts.stop();
		}
		
		String text = audioTextMap.get(fileName);
		
		if(text != null && text.length() > 0){
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
	
	/**
	 * A fling counts as a swipe when it covers more than 100 pixels at more than 800 pixels per
	 * second. Left swipes move to the next topic and right swipes to the previous one; locked,
	 * unsubscribed or missing topics leave topicIndex unchanged.
	 */
	public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        
		@Override
		public boolean onFling(final MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				
				if(e1 != null && e2 != null){
					
					// Multi-touch gestures are left to the WebView, so pinch zoom still works.
					if(e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
						return false;
					
					if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
						
						// A next topic exists only when topicIndex+1 is inside the list.
						if(topics != null && topics.size() > topicIndex+1){
							
							Topic topicTemp = topics.get(topicIndex+1);
							if(topicTemp.getFilePath() != null){
								String pkg = topicTemp.getSubscriptionPkg();
								if(pkg != null && !isPkgActive(pkg)){
									requestPurchaseSubscription(pkg);
								} else {
									// State is switched to the new topic before showLesson, which
									// reads topicIndex, lessonFileName and topic.
									topicIndex++;
									topic = topicTemp;
									LessonActivity.this.pkg = topicTemp.getSubscriptionPkg();
									lesson_name = topicTemp.getName();
									lessonFileName = topicTemp.getFilePath();
									showLesson();
									swipeLeft();
								}
							} else if(topics.size() <= topicIndex+2){
								Toast.makeText(LessonActivity.this, "This is the last topic", Toast.LENGTH_SHORT).show();
							} else {
								// entry without a file: skip it and take the one after
								topicIndex++;
								// topicIndex was advanced past the entry without a file, so this
								// reads the entry two after the original: from index 3, with entry
								// 4 having no file, this reads entry 5.
								Topic topicTemp2 = topics.get(topicIndex+1);
								
								String aDateStr = topicTemp2.getAvailabilityDate();
								Date availabilityDate = null;
								if(aDateStr != null){
									try {
										availabilityDate = dateFormat.parse(aDateStr);
									} catch (ParseException e) {}
								}
								
								// A future availability date shows a locked dialog; pressing OK
								// undoes the skip increment.
								if(availabilityDate != null && availabilityDate.after(new Date())){
									new AlertDialog.Builder(dialogTheme)
									.setMessage("This topic will be available after: "+showDateFormat.format(availabilityDate))
									.setTitle("Locked")
									.setCancelable(false)
									.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											topicIndex--;
											dialog.dismiss();
										}
									}).show();
								} else {
									
									String pkg = topicTemp2.getSubscriptionPkg();
									if(pkg != null && !isPkgActive(pkg)){
										// Undoes the skip increment before asking for the
										// subscription.
										topicIndex--;
										requestPurchaseSubscription(pkg);
									} else {
										// Second increment completes the two-step move, for
										// example from 3 to 5.
										topicIndex++;
										topic = topicTemp2;
										LessonActivity.this.pkg = topicTemp2.getSubscriptionPkg();
										lesson_name = topicTemp2.getName();
										lessonFileName = topicTemp2.getFilePath();
										showLesson();
										swipeLeft();
									}
								}
							}
						} else {
							Toast.makeText(LessonActivity.this, "This is the last topic", Toast.LENGTH_SHORT).show();
						}
						return true;
	                } else if ( e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
	                	
	                	// No previous topic when already at index 0.
	                	if(topics != null && topicIndex > 0){
	                		
	                		Topic topicTemp = topics.get(topicIndex-1);
	                		if(topicTemp.getFilePath() != null){
								String pkg = topicTemp.getSubscriptionPkg();
								if(pkg != null && !isPkgActive(pkg)){
									requestPurchaseSubscription(pkg);
								} else {
									topicIndex--;
									topic = topicTemp;
									LessonActivity.this.pkg = topicTemp.getSubscriptionPkg();
									lesson_name = topicTemp.getName();
									lessonFileName = topicTemp.getFilePath();
									showLesson();
									swipeRight();
								}
							} else if(topicIndex < 2){
								Toast.makeText(LessonActivity.this, "This is the first topic", Toast.LENGTH_SHORT).show();
							} else {
								// Mirror of the forward skip: from index 4, with entry 3 having no
								// file, this reads entry 2 and ends at 2.
								topicIndex--;
								Topic topicTemp2 = topics.get(topicIndex-1);
								String aDateStr = topicTemp2.getAvailabilityDate();
								Date availabilityDate = null;
								if(aDateStr != null){
									try {
										availabilityDate = dateFormat.parse(aDateStr);
									} catch (ParseException e) {}
								}
								
								if(availabilityDate != null && availabilityDate.after(new Date())){
									new AlertDialog.Builder(dialogTheme)
									.setMessage("This topic will be available after: "+showDateFormat.format(availabilityDate))
									.setTitle("Locked")
									.setCancelable(false)
									.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											topicIndex++;
											dialog.dismiss();
										}
									}).show();
								} else {
									
									String pkg = topicTemp2.getSubscriptionPkg();
									if(pkg != null && !isPkgActive(pkg)){
										topicIndex++;
										requestPurchaseSubscription(pkg);
									} else {
										topicIndex--;
										topic = topicTemp2;
										LessonActivity.this.pkg = topicTemp2.getSubscriptionPkg();
										lesson_name = topicTemp2.getName();
										lessonFileName = topicTemp2.getFilePath();
										showLesson();
										swipeRight();
									}
								}
							}
	                	} else {
	                		Toast.makeText(LessonActivity.this, "This is the first topic", Toast.LENGTH_SHORT).show();
	                	}
	                
	                	return true;
	                } else if ( e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800 ) {
	                
	                	// An upward fling at the bottom of the content is consumed so the WebView
	                	// does not scroll further.
	                	if(htmlView.getScrollY() >= (htmlView.getScale() * (htmlView.getContentHeight() - htmlView.getHeight()))){
	                		return true;
	                	} 
	                	
	                } else if ( e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800 ) {
	                	
	                	// Downward flings are passed to the WebView for normal scrolling.
	                	return false;
	                	
	                } else {
	                		return false;
	                }
				}
			} catch (Exception e) {
				Log.e(TAG, "Error in swipe gestures :"+e.getMessage());
			}
			return false;
        }
	}
	

	/**
	 * Prepares the lesson HTML off the UI thread and hands WebView calls to the UI thread;
	 * onPostExecute then shows the speak button and runs any pending search.
	 */
	private class ShowWebViewTask extends AsyncTask<String, Integer, Void> {
		
		@Override
		protected Void doInBackground(String... name) {
			
			// Drops the last four characters and adds "txt": "intro.html" gives base "intro." and
			// narration file "intro.txt".
			String baseFileName = lessonFileName.substring(0, lessonFileName.length()-4);
			String lessonTextFileName = baseFileName+"txt";
			
			
			if(inAssets){
				text = storage.readAssetFile(lessonTextFileName);
			} else {
				text = storage.readFile("lessons/"+lessonTextFileName);
			}
			
			if(!inAssets){
				// Encrypted lessons are stored encrypted; a stored copy that already begins with
				// "<html" is used as it is and the file is deleted.
				if(topic != null && topic.isEncrypted()){
					if(!lessonText.startsWith("<html")){
						lessonText = new String(CryptoUtil.getInstance().decrypt(lessonText.getBytes()));
					} else {
						storage.deleteFile(lessonFileName);
					}
				}
				String dirName = storage.getDirPath("lessons/images/");
				if(! dirName.endsWith("/")){
					dirName = dirName +"/";
				}
				// Image references under a fixed remote prefix are pointed at the unpacked images
				// in the local lessons/images/ directory.
				lessonText = lessonText.replaceAll("http://s3.amazonaws.com/example-photo/", "file://"+dirName);
			}
			
			SharedPreferences properties = getSharedPreferences("properties",MODE_PRIVATE);
			
			final int yPos = properties.getInt(lessonFileName+".scroll", 0);
			
			// Nothing is installed for a lesson never scrolled, so a fresh lesson opens at the
			// top.
			if(yPos > 0){
				// the WebView is used on the UI thread only
				runOnUiThread(new Runnable() {
					public void run() {
						htmlView.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(final WebView view, String url) {
						    	 view.postDelayed(new Runnable() {
						    		   public void run() {
						    			   // The one-second delay gives the page time to lay out
						    			   // before scrolling to the saved offset.
						    			   htmlView.scrollTo(0, yPos);
						    			   htmlView.flingScroll(0, yPos);
						    		   }
						    	    }, 1000);
						    	super.onPageFinished(view, url);
						    }
						});
					}
				});
			}
			
			// Topic id fills %l in the passage controls; an empty string is used without a topic.
			String mcString = PASSAGE_CONTROLS_HTML.replaceAll("%l", (topic != null ? topic.getId() : "")+"");
			
			int p = 1;
			String html = lessonText;
		
				
			
			StringBuffer sb = new StringBuffer(html.length());
			
				
			Matcher passageMatcher = passagePattern.matcher(html);
			
				
			// Each passage becomes the controls block plus a hidden div holding its body, numbered
			// 1, 2, 3 in page order.
			while (passageMatcher.find()) {
				
				String passageText = passageMatcher.group(1);
				// quoteReplacement keeps "$" and "\" in the body from being read as group
				// references.
				String qmcString = mcString.replaceAll("%s", Matcher.quoteReplacement(passageText));
				passageMatcher.appendReplacement(sb, Matcher.quoteReplacement(qmcString.replaceAll("%p", ""+(p))));
				p++;
				
			}
			passageMatcher.appendTail(sb);
			
			lessonText = sb.toString();
			
					
			
			StringBuffer ptext = new StringBuffer();
			
			int oldE = 0;
						
				
				// Walks every h2 heading; for each one with a narration file, a speaker icon is
				// placed before the heading text.
				Pattern h2Pattern = Pattern.compile("<h2>([^<]+)</h2>", Pattern.CASE_INSENSITIVE);
				
				Matcher m = h2Pattern.matcher(lessonText);
				
				
				int index = 0;
				// Searching on from the end of the last heading text keeps everything between
				// headings in order.
				while(m.find(index)){
					int s = m.start(1);
					int e = m.end(1);
					index = e;
					String textFileName ;
					if(s > 0){
						ptext.append(lessonText.substring(oldE, s));
					}
					String h2 = m.group(1);
					
					// Heading " Key Points!" becomes "key_points_", so the narration file is base
					// + "key_points_.txt", for example "intro.key_points_.txt".
					String h2Normal = h2.trim().toLowerCase().replaceAll("[^a-zA-Z0-9]+","_");
					
					textFileName = baseFileName+h2Normal+".txt";
					
					String h2Text = null;
					
					if(inAssets){
						h2Text = storage.readAssetFile(textFileName);
					} else {
						h2Text = storage.readFile("lessons/"+textFileName);
					}
					
					// Without narration text the heading is copied unchanged and gets no icon.
					if(h2Text != null && h2Text.length() > 0){
						audioTextMap.put(h2Normal, h2Text);
						// The icon calls the speaker bridge with the same key stored in
						// audioTextMap.
						String newH2 = "<span style=\"float:right\"><img src=\"file:///android_asset/images/speaker.png\" align=\"absmiddle\" onClick=\"speaker.play('" + h2Normal + "')\"/></span>" + h2;
						ptext.append(newH2);
					}else{
						ptext.append(h2);
					}
					
					
					oldE = e;
				}
				// Copies everything after the last heading, or the whole text when there is none.
				ptext.append(lessonText.substring(oldE, lessonText.length()));

			
			
			
			
			final WebView view = htmlView;
			final String page = ptext.toString();
			// Loading has to happen on the UI thread, since WebView may only be touched there.
			runOnUiThread(new Runnable() {
				public void run() {
					view.loadDataWithBaseURL("app://questionview", page, mime_type ,encoding   ,"");
				}
			});
			return null;
     		
		}
		
		
        /**
         * Runs on the UI thread after the load was queued; the speak button is shown only when the
         * lesson has narration text.
         */
        protected void onPostExecute(Void result) {
        	
        	if(text != null && text.length() > 0){
        		btnSpeak.setVisibility(View.VISIBLE);
        	} else {
        		btnSpeak.setVisibility(View.GONE);
        	}
        	
        	
        	
        	linearLayout.removeView(imageAnim);
        	
        	if (query != null)
        	{
        		// findAllAsync exists only from Jelly Bean onward and is called by reflection;
        		// older releases use findAll and show the find bar through setFindIsUp when
        		// available.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        			try {
        				Method m = CustomWebView.class.getMethod("findAllAsync", String.class);
        				m.invoke(htmlView, query);
        			} catch (Exception e) {
	        		       //findAllAsync is not supported
        			}
        		}else{
	        		htmlView.findAll(query);

	        		 try {
	                        Method m = CustomWebView.class.getMethod("setFindIsUp", Boolean.TYPE);
	                        m.invoke(htmlView, true);
	                 } catch (Exception ignored){
	                 }
        		}
        	}
        	// Cleared so swiping to later topics does not repeat the search.
        	query = null;
        }
    }


	/**
	 * Previous-topic animation: the old page leaves to the right while the other page enters from
	 * the left.
	 */
	private void swipeRight() {
	     	
		page.setOutAnimation(outToRightAnimation());
	    page.setInAnimation(inFromLeftAnimation());
	    page.showPrevious();
	    
	    
	}
	
	/**
	 * Next-topic animation: the old page leaves to the left while the other page enters from the
	 * right.
	 */
	private void swipeLeft() {
		
		
		page.setOutAnimation(outToLeftAnimation());
	    page.setInAnimation(inFromRightAnimation());
	    page.showNext();
		
	    
	}

	
	private Animation inFromRightAnimation() {
	
	      // Offsets are fractions of the parent width: +1.0 starts one full width to the right and
	      // 0.0 ends in place, over 500 ms with acceleration.
	      Animation inFromRight = new TranslateAnimation(
		  Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		  );  
	      inFromRight.setDuration(500);
	      inFromRight.setInterpolator(new AccelerateInterpolator());
	    return inFromRight;
	}
	
	private Animation inFromLeftAnimation() {
		
	  Animation inFromLeft = new TranslateAnimation(
	  Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	  );
	  inFromLeft.setDuration(500);
      inFromLeft.setInterpolator(new AccelerateInterpolator());
	return inFromLeft;
	}

	private Animation outToLeftAnimation() {
	  Animation outtoLeft = new TranslateAnimation(
	  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
	  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	  );
	  outtoLeft.setDuration(500);
	  outtoLeft.setInterpolator(new AccelerateInterpolator());
	  return outtoLeft;
	}

	private Animation outToRightAnimation() {
	  Animation outtoRight = new TranslateAnimation(
	  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
	  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	  );
	  outtoRight.setDuration(500);
	  outtoRight.setInterpolator(new AccelerateInterpolator());
	  return outtoRight;
	}
	
	/**
	 * Releases the player each time the activity stops; onStart creates a new one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
		}
	}

	/**
	 * Reset lets the next play set a new data source, and playerStopped tells the page script that
	 * playback ended.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.reset();
		htmlView.loadUrl("javascript:playerStopped()");
	}

}
