/*
 * Serves as the shared base for the app's screens. onCreate sets up per-activity storage, the
 * server client, the billing service and a sound pool, and the lifecycle callbacks start, stop and
 * tear them down. Entitlement checks combine a one-time activation flag in the shared "properties"
 * preferences with the purchase database and a server check made at most once a day. The
 * registration form is validated on the UI thread, then posted from a worker thread, and each
 * outcome comes back as a network_handler message code. Ads, navigation metadata and test content
 * are read locally first, with assets, the server or downloads as fallbacks.
 */
package com.brilevio.android.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.brilevio.android.CODActivity;
import com.brilevio.android.billing.BillingService;
import com.brilevio.android.billing.PurchaseDatabase;
import com.brilevio.android.content.BaseContent;
import com.brilevio.android.content.Test;
import com.brilevio.android.test.TestMetaData;
import com.brilevio.android.util.AdsData;
import com.brilevio.android.util.AppServer;
import com.brilevio.android.util.AppStorage;
import com.brilevio.android.util.NavMetaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * storage, server, dialogTheme and billingService are created in onCreate, so every helper below
 * that uses them works only after super.onCreate has run. onStart, onStop and onDestroy forward to
 * billingService in that same lifecycle order.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Non-final static shared by every subclass instance, so assigning it changes the log tag used
     * by all screens built on this class.
     */
    public static String TAG = "BaseActivity";

    public static final String STUDY = "study";

    /**
     * Ids passed to showDialog and mapped to dialogs in onCreateDialog. Each value must stay
     * unique, since the switch there picks a dialog by id alone.
     */
    public static final int DIALOG_CANNOT_CONNECT_ID = 1;
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    public static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
    public static final int DIALOG_INVALID_PROMO_CODE_ID = 4;

    /**
     * Created by registerUser while registration runs on a worker thread. network_handler
     * dismisses it on any outcome message, and onDestroy dismisses it if it is still showing, so
     * its window is not left attached to a finished activity.
     */
    private ProgressDialog registerPrgDlg;
    /**
     * Key that restoreDatabase reads from this activity's own preferences; while it reads false,
     * choosing restore asks the billing service to restore transactions.
     */
    public static final String DB_INITIALIZED = "db_initialized";
    /**
     * Built in onCreate on the thread that creates the activity and handed to the billing service,
     * so anything that service posts through it runs on that thread.
     */
    private Handler mHandler;

    /**
     * Every AlertDialog and ProgressDialog here is built on this themed context, including those
     * the server shows during downloads; it is null until onCreate runs.
     */
    public ContextThemeWrapper dialogTheme;

    /**
     * Holds the button sound loaded in onCreate; up to 10 streams may play at once.
     */
    protected SoundPool soundPool = null;
    /**
     * Sample id returned by soundPool.load; playback works only once loaded is true.
     */
    protected int buttonSound;
    /**
     * Set by the load-complete listener, or set at once on platform level 7, where that listener
     * cannot be registered.
     */
    protected boolean loaded;
    protected boolean isBeatPlaying;

    /**
     * Music-stream volumes are read once in onCreate, so later changes made with the hardware keys
     * are not reflected here.
     */
    protected float actualVolume;
    protected float maxVolume;
    /**
     * Ratio of the two values above, in the range 0 to 1; a current volume of 7 with a maximum of
     * 15 gives about 0.47.
     */
    protected float volume;

    /**
     * Filled by setCustomTitle from the current layout; null until then.
     */
    protected TextView titleTextView = null;
    protected View titleBackButton = null;

    /**
     * Resolved from the "html" extension through MimeTypeMap when the instance is constructed;
     * together with encoding it describes HTML content.
     */
    protected String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("html");
    protected String encoding = Xml.Encoding.UTF_8.toString();

    /**
     * server is built from storage and the user handle in onCreate, so storage must exist first.
     */
    protected  AppServer server;
    protected  AppStorage storage;

    /**
     * Written by getAds on a worker thread and by showAds from the ads database; the rotation
     * runnable in showAds reads it on every tick.
     */
    protected ArrayList<AdsData> adsList;

    /** The manager for in-app billing. */
    BillingService billingService = null;

    /**
     * onCreateDialog here does not handle this id and returns null for it; the value is kept apart
     * from the billing dialog ids 1 to 4.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 1001;

    /**
     * Position of the next ad to show; the rotation wraps it back to 0 once it reaches
     * adsList.size().
     */
    protected int  currentAdIndex = 0;
    /** Runs the ad rotation; onDestroy stops it. */
    private Handler adsHandler;

    /**
     * The ad currently on screen. Clicks on the ad image open its click URL; before the first
     * rotation tick sets it, clicks do nothing.
     */
    protected AdsData adsData = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built first because every dialog in this class uses this theme.
        dialogTheme = new ContextThemeWrapper(this, R.style.DialogTheme);

        // AppStorage must exist before AppServer, which receives it. getUserHandle reads the user
        // record from the local database at this point, so an unregistered user yields a null
        // handle.
        storage = new AppStorage(this);
        server = new AppServer(this, storage, getUserHandle());

        // The handler binds to the current thread here. BillingService.getInstance receives it
        // before its onCreate runs; onStart, onStop and onDestroy follow later with the activity.
        mHandler = new Handler();
        billingService = BillingService.getInstance(this, mHandler);
        billingService.onCreate();

        // Reset on every creation, so a recreated activity waits for its own sound load.
        loaded = false;
        isBeatPlaying = false;

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Current and maximum music-stream volume give the ratio stored in volume; a volume of 7
        // out of 15 gives 7/15.
        actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = actualVolume / maxVolume;

        //Hardware buttons setting to adjust media sound
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the sounds
        soundPool = new SoundPool(10, android.media.AudioManager.STREAM_MUSIC, 0);

        // Build.VERSION.SDK is a string and is parsed here. Only on platform level 7 (ECLAIR_MR1)
        // is the sound treated as loaded immediately, because setOnLoadCompleteListener is only
        // available from level 8. On every other level the flag flips when the load completes,
        // whatever its status.
        if(Integer.valueOf(Build.VERSION.SDK)==Build.VERSION_CODES.ECLAIR_MR1)
            loaded=true;
        else {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    loaded = true;
                }
            });
        }

        // Loading is asynchronous; the returned sample id is valid at once but plays only after
        // loaded turns true.
        buttonSound = soundPool.load(this, R.raw.sound1, 1);
    }

    /**
     * Same as the two-argument form, with the daily server check enabled.
     */
    public synchronized boolean isPkgActive(String pkgName) {
    	return isPkgActive(pkgName, true);
    }

    /**
     * Decides whether pkgName is unlocked. The one-time activation flag wins outright; otherwise
     * the purchase database state must be PURCHASED. When checkWithServer is true, the server is
     * asked at most once per calendar day, and the local record is rewritten when its answer
     * differs. Synchronized so two calls on the same activity never run the check and the database
     * update at once.
     */
    public synchronized boolean isPkgActive(String pkgName, boolean checkWithServer) {

		SharedPreferences settings = getSharedPreferences("properties", MODE_PRIVATE);
		// Set by a promo code starting with "otac-" in requestPurchaseSubscription and cleared in
		// onDestroy, so it lasts only for the lifetime of this activity instance.
		boolean bActived = settings.getBoolean("one-time-activation", false);
		if(bActived) {
			return true;
		} else {
	        // Opened on every call and closed in the finally block, including on the normal
	        // return.
	        PurchaseDatabase purchaseDatabase = new PurchaseDatabase(this);
			try {
				PurchaseDatabase.PurchaseState state = purchaseDatabase.getStateForPurchasedItem(pkgName);

				// A missing row gives a null state and so false; EXPIRED or any other state also
				// counts as inactive.
				bActived = (state != null && state.equals(PurchaseDatabase.PurchaseState.PURCHASED));

                if(checkWithServer) {
                    long today = getStartOfToday();
                    // A check stored at 23:50 yesterday is below today's midnight value, so the
                    // first call after midnight contacts the server again. A stored 0, meaning
                    // never checked, always triggers it.
                    long lastCheckedAt = settings.getLong("lastSubscriptionCheckTime", 0);

                    // the subscription state is checked with the server at most once a day
                    if(lastCheckedAt < today) {
                        // When offline, only the settings prompt is shown and the timestamp is
                        // left unchanged, so the next call retries the server.
                        if(!isOnline()) {
                            showConnectionSettingsView();
                        } else {
                            // Blocking network call on the calling thread; it returns whether the
                            // server considers the subscription active.
                            boolean actionTaken = server.checkSubscription(pkgName);
                            // keep the local record in line with the server's answer
                            if(bActived != actionTaken) {
                                // The existing token is reused so the rewritten row keeps it. The
                                // order id is built from the current time with a "server-" prefix,
                                // so each correction gets its own id.
                                String tokenNo = purchaseDatabase.getTokenForPurchasedItem(pkgName);
                                String ordId = "server-" + System.currentTimeMillis();
                                // Writes PURCHASED when the server says active and EXPIRED
                                // otherwise, so the next database read matches the server.
                                purchaseDatabase.updatePurchase(ordId, pkgName, actionTaken ? PurchaseDatabase.PurchaseState.PURCHASED : PurchaseDatabase.PurchaseState.EXPIRED, System.currentTimeMillis(), tokenNo, tokenNo);
                            }

                            // The check time is stored only after an online exchange has
                            // completed.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putLong("lastSubscriptionCheckTime", System.currentTimeMillis());
                            // Commit the edits!
                            editor.commit();
                        }
                    }
                }

				// Returns the value read from the database before any server correction; a
				// correction made during this call is seen on the next call.
				return bActived;
			} finally {
		        purchaseDatabase.close();
			}
		}
    }

    /**
     * Adds a looping frame animation to rl and makes rl the content view. The drawable and its
     * ImageView are built only on the first call and reused afterwards. A later call with a
     * different parent needs the view detached from its old parent first, because a view can have
     * only one parent.
     */
    public void startLoadingAnimation(ViewGroup rl, ViewGroup.LayoutParams layoutParams) {

    	if(animation == null) {

	    	animation = new AnimationDrawable();
	        // img01 is added twice, giving 21 frames of 100 ms each, so one cycle lasts 2.1
	        // seconds.
	        animation.addFrame(getResources().getDrawable(R.drawable.img01), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img01), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img02), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img03), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img04), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img05), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img06), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img07), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img08), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img09), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img10), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img11), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img12), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img13), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img14), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img15), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img16), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img17), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img18), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img19), 100);
	        animation.addFrame(getResources().getDrawable(R.drawable.img20), 100);

	        // Not one-shot, so the animation loops until it is stopped.
	        animation.setOneShot(false);
	        imageAnim = new ImageView(this);
	        imageAnim.setBackgroundDrawable(animation);
    	}

        // New layout params are applied on every call, even when the view is reused.
        imageAnim.setLayoutParams(layoutParams);

        rl.addView(imageAnim);
        // Goes through the overridden setContentView, so the share link wiring also runs for this
        // layout.
        setContentView(rl);

        // Started through post, so start runs after the view has been attached to the new content.
        imageAnim.post(new Runnable(){
	          public void run(){
	        	  animation.start();
	          }
        });
    }

    /**
     * Created lazily by startLoadingAnimation and null until its first call.
     */
    protected AnimationDrawable animation;
    protected  ImageView imageAnim;

    /*
     * Common actions done here
     */
    private void initializeCommonActions() {
        // Wires the share button when the current layout contains one and leaves other layouts
        // alone. It runs after every setContentView, so each newly set layout gets its listener.
        View v = getWindow().findViewById(R.id.sharelink);
        if( null != v) {
            v.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View view) {
                            BaseActivity.this.shareAppLink();
                        }
            });
        }

    }

    /**
     * Sends a plain-text share intent whose body is the store page for this app's package name;
     * the user picks the target app in the chooser.
     */
    public void shareAppLink() {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Welcome to Acme Learning.");
        String shareBody = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        startActivity(Intent.createChooser(sharingIntent, "Share on"));

    }

    /**
     * Each overload calls the framework first so the new layout exists, then wires its share link.
     * Skipping the second step would leave the share button of a new layout inert.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initializeCommonActions();
    }

    public void setContentView(View view) {
        super.setContentView(view);
        initializeCommonActions();
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
    	super.setContentView(view, params);
    	initializeCommonActions();
    }

	/**
	 * Reports a purchase to the member server on a new thread, so the caller is not blocked. The
	 * fields are URL-encoded into a POST body, and the response body is only logged. A connection
	 * failure posts the no-connectivity alert back to the UI thread, because the dialog cannot be
	 * created from the worker.
	 */
	public void savePurchaseData(final String purchaseState, final String itemId, final int quantity, final long purchaseTime, final String developerPayload, final String deviceId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
            	List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(6);
                nameValuePairs.add(new BasicNameValuePair("purchaseState", purchaseState));
                nameValuePairs.add(new BasicNameValuePair("itemId", itemId));
                nameValuePairs.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                nameValuePairs.add(new BasicNameValuePair("developerPayload", developerPayload));
                nameValuePairs.add(new BasicNameValuePair("purchaseToken", deviceId));
                nameValuePairs.add(new BasicNameValuePair("quantity", Integer.toString(quantity)));

                nameValuePairs.add(new BasicNameValuePair("deviceId", deviceId));
                // getUserHandle opens the local user database on this worker thread; when no user
                // is stored, a null value is sent.
                nameValuePairs.add(new BasicNameValuePair("userId", getUserHandle()));

                StringBuffer data = new StringBuffer();
                String url = "https://member.learning-portal.example/androidPurchase.jsp";
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                try{
	                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                // Blocking call. On success the body is read in 1024-byte chunks until read
	                // returns 0 or -1.
	                HttpResponse response = httpClient.execute(httpPost);
	                	 InputStream in = response.getEntity().getContent();
	                	 byte[] b=new byte[1024];
	                	 int n;
	                	 while((n=in.read(b))>0){
	                		 data.append(new String(b, 0, n));
	                	 }
	                	 in.close();
                }catch(IOException e) {
                	// dialogs can only be shown from the UI thread
                	runOnUiThread(new Runnable() {
                	    public void run() {
                	        showAlert(R.string.no_connectivity,R.string.alert);
                	    }
                	});
                }
                // Logs whatever was collected; after an IOException this is the empty buffer.
                Log.i(TAG, data.toString());
            }
        }).start();

	}

	/**
	 * Requires the current layout to contain titlebar and titleback; without them findViewById
	 * returns null and the call throws. The back button finishes the activity that owns the
	 * clicked view's context, which is this activity.
	 */
	protected void setCustomTitle(int titleResourceId) {
		titleTextView = (TextView)getWindow().findViewById(R.id.titlebar);
		titleTextView.setText(titleResourceId);

		titleBackButton = getWindow().findViewById(R.id.titleback);
		titleBackButton.setOnClickListener( new View.OnClickListener (){
			public void onClick(View v){

				Activity act = (Activity)v.getContext();
				act.finish();
		}
		});

	}

	/**
	 * Same wiring as the resource-id form, with literal title text.
	 */
	protected void setCustomTitle(String titleString) {
		titleTextView = (TextView)getWindow().findViewById(R.id.titlebar);
		titleTextView.setText(titleString);

		titleBackButton = getWindow().findViewById(R.id.titleback);
		titleBackButton.setOnClickListener( new View.OnClickListener (){
			public void onClick(View v){

				Activity act = (Activity)v.getContext();
				act.finish();		}});

	}

    /**
     * The four showAlert overloads differ only in whether the message and title are resource ids
     * or strings. Three of them label the single button with the system cancel string; the
     * String,String form uses OK. Each dialog can be cancelled with the back key, and the button
     * only dismisses it.
     */
    public void showAlert(int msgResource, int titleResource) {
        new AlertDialog.Builder(dialogTheme)
                .setMessage(msgResource)
                .setTitle(titleResource)
                .setCancelable(true)
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                            }
                        })
                .show();
    }

    public void showAlert(String msg, String titleResource) {
        new AlertDialog.Builder(dialogTheme)
                .setMessage(msg)
                .setTitle(titleResource)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    public void showAlert(int msgResource, String titleResource) {
        new AlertDialog.Builder(dialogTheme)
                .setMessage(msgResource)
                .setTitle(titleResource)
                .setCancelable(true)
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    public void showAlert(String msg, int titleResource) {
        new AlertDialog.Builder(dialogTheme)
                .setMessage(msg)
                .setTitle(titleResource)
                .setCancelable(true)
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Reads a file from the app's private files directory as one string, decoded with the platform
     * default charset. readLine strips line breaks, so lines "a" and "b" come back as "ab". A
     * missing file, a read error and an empty file all give the empty string, so callers cannot
     * tell them apart.
     */
    protected String readFileFromDataDir(String subPath) {
        String message = "";

        try {
            FileInputStream fis = openFileInput(subPath);
            BufferedReader input = new BufferedReader(new InputStreamReader(fis));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            while((line=input.readLine()) != null) {
                buffer.append(line);
            }

            message  = buffer.toString();

            input.close();
            fis.close();

        } catch (FileNotFoundException e) {
            return message;
        } catch (IOException e) {
            return message;
        }

        return message;
    }

    /**
     * Replaces the private file with the string's bytes in the platform default charset. Open and
     * write errors are swallowed, so the caller gets no signal when nothing was written.
     */
    protected void writeFileFromDataDir(String subPath, String content) {

        try {
            FileOutputStream fos = openFileOutput(subPath, MODE_PRIVATE);
            fos.write(content.getBytes());

            fos.close();

        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Same as the string form, but writes the bytes unchanged.
     */
    protected void writeFileFromDataDir(String subPath, byte[] content) {

        try {
            FileOutputStream fos = openFileOutput(subPath, MODE_PRIVATE);
            fos.write(content);

            fos.close();

        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Copies the stream into the private file in 2048-byte blocks until read returns -1. The
     * finally blocks close both streams, including the caller's inputStream, so it cannot be
     * reused afterwards; close failures are ignored.
     */
    protected void writeFileFromDataDir(String subPath, InputStream inputStream) {

        FileOutputStream fos = null;
        try {
            fos = openFileOutput(subPath, MODE_PRIVATE);
            byte[] buffer = new byte[2048];
            int numRead = 0;

            while ((numRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, numRead);
            }

        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            return;
        } finally {
            try {
                if(fos != null)
                    fos.close();
            } catch (IOException e) {
                e.getStackTrace();
            } finally {
                if (inputStream != null)
                    try{
                        inputStream.close();
                    } catch (IOException e ) {
                        e.getStackTrace();
                    }
            }
        }
    }

    /**
     * The path is subPath appended to the files directory. The boolean returned by delete is
     * ignored, so a missing file passes silently.
     */
    protected void deleteFileFromDataDir(String subPath) {

        String path = getFilesDir() + "/" + subPath;

        File file = new File(path);

        file.delete();
    }

    /**
     * Returns the File without creating or checking it; the caller must check whether it exists.
     */
    protected File getFileFromDataDir(String subPath) {

        String path = getFilesDir() + "/" + subPath;

        File file = new File(path);

        return file;
    }


    /**
     * Fetches the ad list on a background thread and stores it in adsList when done. Callers
     * cannot tell when that happens, and showAds later replaces the field with the ads database
     * contents.
     */
    protected void getAds() {

        Thread downloadThread = new Thread() {
            public void run() {
                adsList = server.getAdsList();
            }

        };

        downloadThread.start();
    }

    /**
     * Fills the nav_ads_bar container of view, which must contain it. When show_ads is not false,
     * stored ads rotate as images every three seconds, and an SDK banner is shown whenever an
     * image cannot be decoded. With no stored ads, only the banner is loaded. Calling this again
     * adds a second banner and a second rotation.
     */
    protected void showAds(View view) {
        //Check whether to show Ads or Not
        SharedPreferences settings =
                getSharedPreferences("properties", Context.MODE_PRIVATE);
        // Defaults to true, so ads appear until the preference is explicitly turned off.
        boolean showAds = settings.getBoolean("show_ads", true);
        if (showAds) {
            AdsDB adsDB = new AdsDB(this);
            adsList = adsDB.getAds();
            if(adsList != null && ! adsList.isEmpty()) {
                Log.v("SHOW ADS", "DETAILS FETCHED FROM DB ");
                final LinearLayout adsLayout = (LinearLayout)view.findViewById(R.id.nav_ads_bar);
                // Both views are added to the bar, and the rotation runnable switches which one is
                // visible.
                final AdView admobView = new AdView(this, AdSize.SMART_BANNER, getResources().getString(R.string.admob_PublisherId));
                adsLayout.addView(admobView);
                final ImageView adsView = new ImageView(this);
                LinearLayout.LayoutParams adslayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                adslayoutParams.setMargins(0, 0, 0, 0);
                adsView.setLayoutParams(adslayoutParams);
                adsView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                adsView.setAdjustViewBounds(true);
                adsLayout.addView(adsView);

                adsView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clicks before the first ad is chosen are ignored; when offline a toast
                        // is shown instead of starting the browser intent.
                        if(adsData != null) {
                            if (!isOnline())
                                Toast.makeText(BaseActivity.this, "No Network", Toast.LENGTH_LONG).show();
                            else {
                                String url = adsData.getClickUrl();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                    }
                }) ;

                // Kept in a field so onDestroy can remove the pending runnable; otherwise the loop
                // would keep reposting itself after the activity is gone.
                adsHandler = new Handler();
                final Handler handler = adsHandler;
                final Runnable r = new Runnable()
                {
                    public void run()
                    {
                        // Wraps before the read, so with 3 ads the indices go 0, 1, 2, 0. It also
                        // handles a list that shrank between ticks.
                        if(currentAdIndex >= adsList.size())
                            currentAdIndex = 0;

                        adsData = adsList.get(currentAdIndex);
                        String adsName = adsData.getImageName();
                        Log.v("IMAGE NAME", "IMAGE NAME" + adsName);
                        FileInputStream fis;
                        try {
                            // The image is read from "ads/" plus its name through AppStorage. If
                            // it cannot be opened, the image view is hidden and the runnable
                            // returns before reposting, which ends the rotation for this screen.
                            fis = storage.openFileInput("ads/" + adsName);

                        } catch (Exception e) {
                            Log.d("error: ", String.format("ShowPicture.java file[%s]Not Found", adsName));
                            adsView.setVisibility(View.GONE);
                            return;
                        }

                        // decodeStream returns null for data it cannot decode, which leads to the
                        // banner branch below.
                        Bitmap addimage = BitmapFactory.decodeStream(fis, null, null);
                        try {
                            if (fis != null)
                                fis.close();
                        } catch (IOException e) {
                        }

                        if (addimage != null) {
                            // The view keeps its width and its height scales with the bitmap: a
                            // 720-pixel-wide view and a 360x60 bitmap give a ratio of 2.0 and a
                            // height of 120. If the view has not been laid out yet, its width is 0
                            // and so is the computed height.
                            double viewWidthToBitmapWidthRatio =
                                    (double) adsView.getWidth() / (double) addimage.getWidth();
                            // set height of ImageView to match new aspect ratio
                            adsView.getLayoutParams().height = (int) (addimage.getHeight() * viewWidthToBitmapWidthRatio);

                            adsView.setVisibility(View.VISIBLE);
                            adsView.setImageBitmap(addimage);
                            admobView.setVisibility(View.GONE);
                        } else {
                            // For an undecodable image, the image view is hidden and a fresh
                            // banner ad is requested instead.
                            adsView.setVisibility(View.GONE);
                            AdRequest adRequest = new AdRequest();
                            admobView.loadAd(adRequest);
                        }

                        // Reposts itself 3000 ms later before advancing the index, so the next
                        // tick shows the next ad.
                        handler.postDelayed(this, 3000);
                        currentAdIndex ++;
                    }

                };

                // The first ad appears 1000 ms after showAds; after that the interval is three
                // seconds.
                handler.postDelayed(r, 1000);

            } else {
                // With no stored ads, only the banner is added and loaded; there is no rotation
                // and no adsHandler.
                final LinearLayout adsLayout = (LinearLayout)view.findViewById(R.id.nav_ads_bar);
                final AdView admobView = new AdView(this, AdSize.SMART_BANNER, getResources().getString(R.string.admob_PublisherId));
                adsLayout.addView(admobView);

                AdRequest adRequest = new AdRequest();
                admobView.loadAd(adRequest);
            }
        }
    }

    /**
     * Returns parsed navigation metadata for navFile. The downloaded copy in internal storage is
     * preferred; the bundled asset is used when that copy is missing, empty or has no version.
     * Once per calendar day, when online, the server is asked whether a newer version exists; it
     * is downloaded and used only if it parses with a version. The result is also saved through
     * NavMetaData.saveNavMetaData.
     */
    protected NavMetaData getLatestNav(String navFile) {

        NavMetaData navMetaData = null;
        String version = null;

        String navContent = storage.readInternalFile(navFile);

        if(navContent  != null && navContent.length() > 0) {
            navMetaData = new NavMetaData(navFile, navContent);
            navMetaData.parse();
            version = navMetaData.getVersion();
        }

        // A null version marks the internal copy as unusable, whether it is absent or unparseable.
        if(version == null) {
            navContent = storage.readAssetFile(navFile);
            navMetaData = new NavMetaData(navFile, navContent);
            navMetaData.parse();
            version = navMetaData.getVersion();
        }

        long today = getStartOfToday();
        SharedPreferences settings =
                getSharedPreferences("properties", Context.MODE_PRIVATE);

        // Keyed by file name, so each navigation file gets its own daily check.
        long lastCheckedAt = settings.getLong("lastVersionCheckTime."+navFile, 0);

        // the version is checked with the server at most once a day
        if(lastCheckedAt < today && isOnline()) {
            // The check time is saved before the server is contacted, so a failed or declined
            // update is not retried until the next day.
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("lastVersionCheckTime."+navFile, System.currentTimeMillis());
            // Commit the edits!
            editor.commit();

            if(isOnline()) {
                // Sends the current version for comparison; this call and the download below block
                // the calling thread.
                boolean updateAvailable = server.checkVersion(navFile, version);
                if(updateAvailable == true) {
                    server.downloadInternalFile(navFile);
                    //check for validity of the file
                    navContent = storage.readInternalFile(navFile);
                    // Re-reads the internal file after the download. An empty or versionless
                    // result keeps the metadata already in hand, even though the internal file now
                    // holds the new content.
                    if(navContent != null && navContent.length() > 0) {
                        NavMetaData newNavMetaData = new NavMetaData(navFile, navContent);
                        newNavMetaData.parse();
                        if(newNavMetaData.getVersion() != null)
                            navMetaData = newNavMetaData;
                    }
                }
            }
        }

        // Saved under navFile whichever copy won, so code reading the saved metadata sees the same
        // object this method returns.
        NavMetaData.saveNavMetaData(navFile, navMetaData);

        return navMetaData;
    }

    /**
     * Returns local midnight of the current day in milliseconds, using the default time zone. At
     * 15:42:10.500, the hour, minute, second and millisecond fields are set to their minimums, all
     * 0, giving 00:00:00.000 of the same date. isPkgActive and getLatestNav compare stored check
     * times against this value to allow one check per day.
     */
    public long getStartOfToday() {
        Calendar cal = Calendar.getInstance();
        Date currentDate = new Date();
        cal.setTime(currentDate);
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
        currentDate = cal.getTime();

        long time = currentDate.getTime();

        return time;
    }

    /**
     * Attaches a TestMetaData to test, trying three sources in order: the bundled asset, a copy
     * unzipped earlier into storage, and a download of the test archive. The listener runs once
     * the metadata is set, with null on the two local paths and with the download dialog on the
     * download path. It never runs when the device is offline with no local copy, or when the
     * download fails.
     */
    protected void initializeTestMetaData(final Test test, final DialogInterface.OnDismissListener onDismissListener) {

        boolean inAssets = true;
        String testContent = storage.readAssetFile(test.getFilePath());
        String expContent = null;

        // An empty asset counts as missing.
        if(testContent == null || testContent.length() == 0) {

            inAssets = false;
            testContent = storage.readFile(test.getFilePath());

            if(testContent == null || testContent.length() == 0) {
                if(isOnline()) {
                    // The archive is saved as "test.zip" and unzipped into the storage root; the
                    // subscription package is passed to the server along with the request.
                    downloadTest(test.getFilePath(), "test.zip", new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Whether the archive exists after the dialog closes is the only
                            // success check.
                            if(!storage.fileExists("test.zip", false)) {
                                showAlert("Download failed", "Download Test");
                            } else {
                                // unzip the zip file
                                storage.unzip("test.zip", "");

                                // Reads the unzipped files; a test file absent from the archive
                                // leaves testContent null, and the metadata is built with that
                                // null.
                                String testContent = storage.readFile(test.getFilePath());
                                String expContent = null;
                                if(test.getExplanationsPath() != null)
                                    expContent = storage.readFile(test.getExplanationsPath());

                                String imageDir = storage.getDirPath("images/");
                                if(testContent != null)
                                    testContent = testContent.replaceAll("http://s3.amazonaws.com/example-photo", "file://" + imageDir);
                                if(expContent != null)
                                    expContent = expContent.replaceAll("http://s3.amazonaws.com/example-photo", "file://" + imageDir);

                                TestMetaData testMetaData = new TestMetaData(testContent, expContent);
                                testMetaData.setInAssets(false);
                                // for HTML test we dont need to parse
                                if(!"html".equalsIgnoreCase(test.getType())) {
                                    // HTML tests are shown as they are, so parse is skipped for
                                    // them.
                                    testMetaData.parse();
                                }
                                test.setTestMetaData(testMetaData);

                                if(onDismissListener != null) {
                                    onDismissListener.onDismiss(dialogInterface);
                                }
                            }
                        }
                    }, test.getSubscriptionPkg());
                } else {
                    // With no local copy and no network, only a toast appears; the listener is
                    // never called.
                    Toast.makeText(this, "Check for network connection", Toast.LENGTH_LONG).show();
                }
            } else {
                // Same rewrite and parse steps as the download path, for a copy unzipped earlier.
                String imageDir = storage.getDirPath("images/");
                testContent = testContent.replaceAll("http://s3.amazonaws.com/example-photo", "file://" + imageDir);
                if(test.getExplanationsPath() != null)
                    expContent = storage.readFile(test.getExplanationsPath());

                if(expContent != null)
                    expContent = expContent.replaceAll("http://s3.amazonaws.com/example-photo", "file://" + imageDir);

                TestMetaData testMetaData = new TestMetaData(testContent, expContent);
                testMetaData.setInAssets(false);

                // for HTML test we dont need to parse
                if(!"html".equalsIgnoreCase(test.getType())) {
                    testMetaData.parse();
                }

                test.setTestMetaData(testMetaData);
                if(onDismissListener != null) {
                    onDismissListener.onDismiss(null);
                }
            }
        } else {
            // On the asset path the explanations also come from assets, and no image rewriting is
            // done, so asset content keeps its original image URLs.
            if(test.getExplanationsPath() != null)
                expContent = storage.readAssetFile(test.getExplanationsPath());

            TestMetaData testMetaData = new TestMetaData(testContent, expContent);
            // inAssets is still true in this branch, which marks the metadata as asset-backed.
            testMetaData.setInAssets(inAssets);

            // for HTML test we dont need to parse
            if(!"html".equalsIgnoreCase(test.getType())) {
                testMetaData.parse();
            }

            test.setTestMetaData(testMetaData);
            if(onDismissListener != null) {
                onDismissListener.onDismiss(null);
            }
        }
    }

    /**
     * Returns the display rotation; when it is 0, the configuration orientation
     * is used instead, and if that is undefined it is derived from the display size.
     */
    protected int getScreenOrientation() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getOrientation();
        //If the rotation is 0, then the orientation of the screen could be portrait or landscape
        if (rotation == Surface.ROTATION_0) {
            Configuration config = getResources().getConfiguration();
            rotation = config.orientation;

            //Orientation is not set as landscape or portrait:
            //equal width and height means a square screen,
            //a width greater than the height means landscape, and vice versa.
            if (rotation == Configuration.ORIENTATION_UNDEFINED) {
                if (display.getWidth() == display.getHeight()) {
                    rotation = Configuration.ORIENTATION_SQUARE;
                } else if (display.getWidth() < display.getHeight()) {
                    rotation = Configuration.ORIENTATION_PORTRAIT;
                } else {
                    rotation = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
        }
        return rotation;
    }

    /**
     * Rechecks the email and name, then posts the registration form to the member server on the
     * calling thread; on HTTP 200 it builds a User from the form. It returns null for invalid
     * input, for a non-200 status after message 3, and for an IOException after message 2. It
     * reads widget values, so showRegisterScreen must have run first; registerUser calls it
     * through checkRegistration on a worker thread.
     */
    protected User registrationServerResponse() {


        // Only the email format and a non-empty name are rechecked here; registerUser has already
        // validated the other fields.
        if(validateEmail(regEmailText.getText().toString()) && fullNameText.getText().toString().length()!=0 )
        {
            boolean studyAbroadParams = getResources().getBoolean(R.bool.study_abroad_params);
            boolean capture_edu_interest = getResources().getBoolean(R.bool.capture_edu_interest);
		if(studyAbroadParams) {
			// Fills the shared fields used below. When studyAbroadParams is false, they keep their
			// earlier values, initially null and 0.
			countryInterested = getCountriesSelected();
			degInterested = degreeInterestedIn.getSelectedItem().toString();
			year = examYear.getSelectedItem().toString();
			// Spinner positions start at 0, so the default position 10 set in showRegisterScreen
			// is sent as 11.
			month = examMonth.getSelectedItemPosition()+1;
		}
		String city = cityLiving.getText().toString();
		String state = stateText.getText().toString();
		String country = countryLivingIn.getText().toString();
		StringBuffer data = new StringBuffer();
        String login_url = "https://member.learning-portal.example/registerUserAndroid.jsp";
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(6);
		  nameValuePairs.add(new BasicNameValuePair("fullname", fullNameText.getText().toString()));
		  nameValuePairs.add(new BasicNameValuePair("email", regEmailText.getText().toString()));
		  Log.i(TAG,regEmailText.getText().toString());
		  nameValuePairs.add(new BasicNameValuePair("password", regPassText.getText().toString()));
		  nameValuePairs.add(new BasicNameValuePair("mobile", mobileNoText.getText().toString()));
		  nameValuePairs.add(new BasicNameValuePair("state", state));
		  nameValuePairs.add(new BasicNameValuePair("city", city));
          // The education interest is sent only when its section is shown.
          if(capture_edu_interest)
        	   nameValuePairs.add(new BasicNameValuePair("education_interest", educationInterested.getSelectedItem().toString()));
          nameValuePairs.add(new BasicNameValuePair("exam", examText.getText().toString()));
		  // Study-abroad fields, including the country the user typed, are sent only in that mode.
		  if(studyAbroadParams) {
			  nameValuePairs.add(new BasicNameValuePair("degree_interested_in", degInterested));
	          nameValuePairs.add(new BasicNameValuePair("country_living_in", country));
	          nameValuePairs.add(new BasicNameValuePair("countries_interested_in", countryInterested));
	          nameValuePairs.add(new BasicNameValuePair("joining_year", year));
	          nameValuePairs.add(new BasicNameValuePair("joining_month", month+""));
		  }
		  // Category and app name come from resources, so each build identifies itself to the
		  // server.
		  nameValuePairs.add(new BasicNameValuePair("category",getResources().getString(R.string.reg_category)));
          nameValuePairs.add(new BasicNameValuePair("app_name",getResources().getString(R.string.reg_app_name)));
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(login_url);

		try{
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(httpPost);
            // Any status other than 200 is reported as server down through message 3.
            if(response.getStatusLine().getStatusCode() == 200){
            	InputStream in = response.getEntity().getContent();
            	 byte[] b=new byte[1024];
            	 int n;
            	 while((n=in.read(b))>0){
               		 data.append(new String(b, 0, n));
               	 }
            	in.close();
            	Log.i(TAG,data.toString());

            	User user = new User();
            	// the raw server response is kept as handle until it is parsed
        		user.setHandle(data.toString());
            	user.setName(fullNameText.getText().toString());
        		user.setEmailId(regEmailText.getText().toString());
        		user.setMobileNumber(mobileNoText.getText().toString());
        		user.setState(state);
        		user.setCity(city);
                if(capture_edu_interest)
        	        user.setEducationInterested(educationInterested.getSelectedItem().toString());
        		user.setExamYear(examText.getText().toString());
        		// Without study-abroad fields, the stored country is fixed to "India", matching
        		// the default in the country field.
        		if(studyAbroadParams) {
        			user.setCountryLiving(country);
        		} else {
					user.setCountryLiving("India");
				}
        		user.setDegInterested(degInterested);
        		user.setCountriesInterested(countryInterested);
        		user.setJoiningYear(year);
        		user.setJoiningMonth(month+"");
        		return user;
            }else{
            	network_handler.sendEmptyMessage(3);
            }
        }catch(IOException e) {
        	network_handler.sendEmptyMessage(2);
        }
        }
        else
        {
        	// For an invalid email or an empty name, the email field is flagged even when only the
        	// name is missing. No handler message is sent here, and checkRegistration then sends
        	// message 1 for the null result.
        	regEmailText.setError("Enter valid email address !");
        }
		return null;
	}

	/**
	 * Handles outcome codes on the thread that created the activity, so worker threads report
	 * results through it. Every message first dismisses the registration progress dialog. Code 0
	 * opens the activity menu, 1 shows a registration-failed toast, 2 no connectivity, 3 server
	 * down, 4 purchase accepted and 5 purchase failed; 4 and 5 finish the activity once OK is
	 * pressed. Other codes only dismiss the dialog.
	 */
	Handler network_handler = new Handler(){
		public void handleMessage(Message msg){
			if(registerPrgDlg!=null){
				if(registerPrgDlg.isShowing())
					registerPrgDlg.dismiss();
			}

			switch (msg.what){
				case 0:showActivityMenu();
					break;
				case 1:
					Toast.makeText(BaseActivity.this, "Registration failed ",Toast.LENGTH_LONG).show();
					break;
				case 2:
					showAlert(R.string.no_connectivity,R.string.alert);
					break;
				case 3:
					showAlert(R.string.server_down,R.string.alert);
					break;
                case 4:
                    AlertDialog.Builder builder = new AlertDialog.Builder(dialogTheme);
                    builder.setMessage("Thank you for your purchase. We have initiated the process and you will soon receive your Promo Code to unlock the Premium features.")
                            .setTitle("Thank you!!")
                            .setCancelable(true)
                            .setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            BaseActivity.this.finish();

                                        }
                                    }
                            );
                        builder.show();
                    break;
                case 5:
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(dialogTheme);
                    builder2.setMessage("Purchase failed .")
                            .setTitle("Please try again !")
                            .setCancelable(true)
                            .setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            BaseActivity.this.finish();

                                        }
                                    }
                            );
                        builder2.show();
                    break;

			}
		}
	};

	/**
	 * Runs on the worker thread started by registerUser. The handle from
	 * registrationServerResponse holds the raw server JSON; its "username" replaces the handle,
	 * the user is stored through DataHelper, and message 0 reports success. A missing username or
	 * malformed JSON ends in JSONException and message 1, and a null user also sends message 1.
	 */
	protected void checkRegistration() {

		User user = registrationServerResponse();
		if(user != null){
			JSONTokener t = new JSONTokener(user.getHandle());
			try {
				JSONObject root = (JSONObject) t.nextValue();
				String username = root.getString("username");
				if(username != null) {
					Log.i(TAG,username);
					user.setHandle(username);
					DataHelper dataHelper = new DataHelper(this);
					try {
                        // The database is closed in finally even when storing fails.
                        dataHelper.createOrUpdateUser(user);
                    } finally {
						dataHelper.closeDB();
					}
				} else {
					network_handler.sendEmptyMessage(1);

					// The error messages are joined without separators, so "Email taken" and "Bad
					// phone" become "Email takenBad phone".
					JSONArray errors = root.getJSONArray("errors");
					if(errors != null && errors.length() != 0) {
						int length = errors.length();
						StringBuilder sb = new StringBuilder();
						for(int i = 0; i < length; ++i) {
							JSONObject err = (JSONObject)errors.get(i);
							sb.append(err.getString("msg"));
						}
						showAlert( sb.toString(), R.string.alert);
					}
					return;
				}
				// Reached only after the user has been stored.
				network_handler.sendEmptyMessage(0);
			} catch (JSONException e) {
				network_handler.sendEmptyMessage(1);
				Log.e(TAG,"" + e.getMessage());
			}
		} else {
			network_handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Empty hook that message code 0 calls after a successful registration; screens override it to
	 * move on.
	 */
	protected void showActivityMenu() {
		//switch the menu screen
	}


	 /**
	  * Registration widgets bound by showRegisterScreen. They stay null until it runs, and
	  * registerUser and registrationServerResponse read them directly.
	  */
	 EditText fullNameText, regEmailText, regPassText, mobileNoText, examText;
	 AutoCompleteTextView cityLiving, countryLivingIn, stateText, others;
	 String[] countriesArray, cityOfStateArray, statesArray;
	 Spinner educationInterested, degreeInterestedIn, examYear, examMonth;
	 /**
	  * Filled by registrationServerResponse only in study-abroad mode; month holds the spinner
	  * position plus one.
	  */
	 int month;
	 CheckBox cbOthers, cbUSA, cbUK, cbSingapore, cbAustralia;
	 StringBuilder countriesSelected;
	 String year, degInterested, countryInterested;
     View studyAbroad, captureInterest;


	/**
	 * Builds the registration form. It binds every widget field, fills country and state
	 * suggestions, links state selection to the city list and chains the keyboard Next actions.
	 * Two boolean resources decide whether the study-abroad and education sections are shown.
	 * Registration starts from the button or from the Send action on the exam field, both through
	 * registerUser, and when offline the connectivity dialog is shown at once.
	 */
	protected void showRegisterScreen() {
		setContentView(R.layout.registration);
        studyAbroad = findViewById(R.id.studyabroad);
        captureInterest = findViewById(R.id.capture_interest);

        boolean studyAbroadParams = getResources().getBoolean(R.bool.study_abroad_params);
        boolean capture_edu_interest = getResources().getBoolean(R.bool.capture_edu_interest);

		fullNameText = (EditText) findViewById(R.id.fullName);
		regEmailText = (EditText) findViewById(R.id.regEmail);
		regPassText = (EditText) findViewById(R.id.regPass);
		mobileNoText = (EditText) findViewById(R.id.mobileNo);
		cityLiving = (AutoCompleteTextView) findViewById(R.id.city);
		examText = (EditText) findViewById(R.id.exam);
		stateText = (AutoCompleteTextView)findViewById(R.id.reg_states);
		educationInterested = (Spinner)findViewById(R.id.eduinterested);
		degreeInterestedIn = (Spinner)findViewById(R.id.degreeInterested);
		countryLivingIn = (AutoCompleteTextView)findViewById(R.id.defaultCountry);
		// The country of residence defaults to "India".
		countryLivingIn.setText("India");
		examYear = (Spinner)findViewById(R.id.year);
		examMonth = (Spinner)findViewById(R.id.month);
		// Position 10, which registrationServerResponse sends as 11.
		examMonth.setSelection(10);
        cbOthers = (CheckBox) findViewById(R.id.cb_others);
        cbUSA = (CheckBox) findViewById(R.id.cb_usa);
        cbUK = (CheckBox) findViewById(R.id.cb_uk);
        cbSingapore = (CheckBox) findViewById(R.id.cb_singapore);
        cbAustralia = (CheckBox) findViewById(R.id.cb_australia);
        others = (AutoCompleteTextView) findViewById(R.id.edt_others);


        others.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next from the other-country field hands focus to the exam year spinner and makes
                // this field unfocusable for the rest of the screen. Returning false lets the
                // default action still run.
                if(actionId == EditorInfo.IME_ACTION_NEXT){
                    others.setFocusable(false);
                    others.setFocusableInTouchMode(false);
                    examYear.setFocusable(true);
                    examYear.setFocusableInTouchMode(true);
                }
                return false;            }
        });

		stateText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Spaces become underscores to form a field name, so "North Zone" becomes
                // "North_Zone", and the cities are the string array found by reflection under that
                // name. A state with no such array throws and is logged, and the previous city
                // suggestions stay.
                String stateselected = stateText.getText().toString().replaceAll(" ", "_");
                try {

                    // the cities of a state are kept in a string array named after the state
                    Class<R.array> res = R.array.class;
                    Field field = res.getField(stateselected);
                    int stateArrayID = field.getInt(null);
                    cityOfStateArray = getResources().getStringArray(stateArrayID);
                    // An empty array leaves the city suggestions unchanged.
                    if(cityOfStateArray.length != 0 ) {
                        ArrayAdapter<String> cityListAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, cityOfStateArray);
                        cityLiving.setAdapter(cityListAdapter);
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Failure to get string array id.", e);
                }
            }
        });

        cityLiving.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_NEXT) {

                    // Either flag switches the exam field's keyboard action to Next; with neither
                    // flag, the action set in the layout stays.
                    if(studyAbroadParams)
                        examText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                    if(capture_edu_interest)
                        examText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    examText.requestFocus();
                }
                return false;


            }
        });

		examText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send submits the form. Next moves to the first visible optional field; when both
                // sections are enabled, the education spinner requests focus last and ends up
                // focused.
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    registerUser();
                }
                else if(actionId == EditorInfo.IME_ACTION_NEXT ){
                    examText.setFocusable(false);
                    examText.setFocusableInTouchMode(false);
					if(studyAbroadParams) {
						countryLivingIn.setFocusable(true);
						countryLivingIn.setFocusableInTouchMode(true);
						countryLivingIn.requestFocus();
					}
                    if(capture_edu_interest) {
                        educationInterested.setFocusable(true);
                        educationInterested.setFocusableInTouchMode(true);
                        educationInterested.requestFocus();
                    }
                }
                return false;
            }
        });


		// One country adapter serves both the country-of-residence field and the other-country
		// field.
		countriesArray = getResources().getStringArray(R.array.Countries_living_In);
		ArrayAdapter<String> countryListAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, countriesArray);
		countryLivingIn.setAdapter(countryListAdapter);
        others.setAdapter(countryListAdapter);

		statesArray = getResources().getStringArray(R.array.state_array);
		// This adapter lists states and is attached to stateText.
		ArrayAdapter<String> cityListAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, statesArray);
		stateText.setAdapter(cityListAdapter);

        // The other-country field is shown only while its checkbox is checked;
        // getCountriesSelected and registerUser consult it only while it is shown.
        cbOthers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    others.setVisibility(View.VISIBLE);
                    others.requestFocus();
                }
                else
                    others.setVisibility(View.GONE);
            }
        });
        // Hidden sections use GONE, so they take no space.
        if (capture_edu_interest)
			captureInterest.setVisibility(View.VISIBLE);
		else
			captureInterest.setVisibility(View.GONE);

		if(studyAbroadParams)
			studyAbroad.setVisibility(View.VISIBLE);
		else
			studyAbroad.setVisibility(View.GONE);

		Button registerButton = (Button) findViewById(R.id.register);
		registerButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				registerUser();
			}
		});

		if(!isOnline())
    		showConnectionSettingsView();

	}

	/**
	 * Wraps the whole string in a red foreground span; an empty string gives an empty span range.
	 */
	SpannableString setStringColour (String str){
		SpannableString redSpannable= new SpannableString(str);
		redSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0, str.length(), 0);
		return redSpannable;
	}

	/**
	 * Moves focus to the field and shows the message in red as its error bubble.
	 */
	protected void  showErrorAlert(EditText editText, String message){

        editText.requestFocus();
		editText.setError(setStringColour(message));
	}


    /**
     * Plays the shake animation on the field to draw attention to it; used together with
     * showErrorAlert.
     */
    private void showError(EditText templateName) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        templateName.startAnimation(shake);
    }


    /**
     * Builds the comma-separated value sent as countries_interested_in. Each checked box adds a
     * "study" code, and the other-country text, when shown and non-empty, adds "study" plus the
     * text lower-cased with spaces removed. USA and UK checked with "New Zealand" typed gives
     * "studyusa,studyuk,studynewzealand"; nothing checked gives an empty string.
     */
    protected String getCountriesSelected()
    {

        countriesSelected = new StringBuilder();
        if(cbUSA.isChecked()) {
			// A comma is added only after a first entry, so the result never starts with a comma.
			if (countriesSelected.length() > 0)
				countriesSelected.append(",");
			countriesSelected.append("studyusa");
		}

		if(cbUK.isChecked()) {
			if (countriesSelected.length() > 0)
				countriesSelected.append(",");
			countriesSelected.append("studyuk");
		}

		if(cbSingapore.isChecked()) {
			if (countriesSelected.length() > 0)
				countriesSelected.append(",");
			countriesSelected.append("studysingapore");
		}

		if(cbAustralia.isChecked()) {
			if (countriesSelected.length() > 0)
				countriesSelected.append(",");
			countriesSelected.append("studyaustralia");
		}

		if(others != null && others.isShown() && others.getText().toString().length() != 0 )
		{
			if (countriesSelected.length() > 0)
				countriesSelected.append(",");
			countriesSelected.append("study"+others.getText().toString().replaceAll(" ", "").toLowerCase());
		}
        return  countriesSelected.toString();
    }

	/**
	 * Validates the form on the UI thread. When it is valid, a progress dialog is shown and
	 * checkRegistration starts on a worker thread. Required text fields are checked in order, and
	 * only the first empty or invalid one is flagged before the optional sections are checked.
	 * network_handler dismisses the dialog when the outcome message arrives.
	 */
	protected void registerUser() {
        boolean error = false;
        boolean studyAbroadParams = getResources().getBoolean(R.bool.study_abroad_params);
        boolean capture_edu_interest = getResources().getBoolean(R.bool.capture_edu_interest);

        if (fullNameText == null || fullNameText.getText().toString().length()==0) {
            showError(fullNameText);
            showErrorAlert(fullNameText,"Enter  name !");
            error = true;
        } else if (regEmailText.getText().toString().length()==0 || !validateEmail(regEmailText.getText().toString())) {
            showError(regEmailText);
            showErrorAlert(regEmailText,"Enter valid email address !");
            error = true;
        } else if (regPassText.getText().toString().length()==0) {
            showError(regPassText);
            showErrorAlert(regPassText,"Enter the password !");
            error = true;
        } else if (mobileNoText.getText().toString().length()==0) {
            showError(mobileNoText);
            showErrorAlert(mobileNoText,"Enter mobile number !");
            error = true;
        } else if (stateText.getText().toString().length()==0) {
            showError(stateText);
            showErrorAlert(stateText,"Enter the state !");
            error = true;
        } else if (cityLiving.getText().toString().length()==0) {
            showError(cityLiving);
            showErrorAlert(cityLiving,"Enter the city !");
            error = true;
        } else if (examText.getText().toString().length()==0) {
            showError(examText);
            showErrorAlert(examText,"Enter exam year !");
            error = true;
        }
        else {
            // An item id of 0, the first spinner entry, counts as no choice. This check runs
            // independently of the study-abroad checks, so both can flag in one pass.
            if(capture_edu_interest && educationInterested.getSelectedItemId() == 0) {
                error = true;
                Toast.makeText(this, "Please select the education preference", Toast.LENGTH_LONG).show();
            }

            if(studyAbroadParams) {

                 if(countryLivingIn.getText().toString().length()==0) {
                    showError(countryLivingIn);
                    showErrorAlert(countryLivingIn,"Enter the country !");
                    error = true;
                } else if (degreeInterestedIn.getSelectedItemId() == 0) {
                    error = true;
                    Toast.makeText(this, "Please select the degree interested", Toast.LENGTH_LONG).show();
                } else if (others.isShown() && others.getText().toString().length() == 0 ) {
                        error = true;
                        showError(others);
                        showErrorAlert(others,"Enter the country !");
                }
            }
        }

        if(!error) {
            // Cancelable, so the user may hide it while the worker keeps running; the result still
            // arrives through network_handler.
            registerPrgDlg = ProgressDialog.show(dialogTheme,"Please wait...", "Registration is in progress");
            registerPrgDlg.setCancelable(true);
            registerPrgDlg.setIcon(R.drawable.icon);
            registerPrgDlg.show();
            new Thread() {
                public void run() {
                    checkRegistration();
                }
            }.start();
        }
	}

	/**
	 * Accepts a local part of letters, digits, underscores and hyphens in dot-separated runs, then
	 * "@", then domain labels of letters and digits only, and finally a last label of at least two
	 * letters. A one-letter last label, a missing dot after "@" and a hyphen in the domain all
	 * fail. The pattern is compiled on every call, and a null argument makes matcher throw.
	 */
	public boolean validateEmail(String email) {


        String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
         Pattern pattern = Pattern.compile(EMAIL_PATTERN);
         Matcher matcher = pattern.matcher(email);
         return matcher.matches();
    }

	/**
	 * True only when an active network exists and reports itself both available and connected;
	 * with no active network, getActiveNetworkInfo returns null and the result is false.
	 */
	protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isAvailable() && ni.isConnected());
    }

	/**
	 * Shows the no-connectivity alert; OK dismisses it and opens the system wireless settings,
	 * while back cancels without opening them.
	 */
	protected void showConnectionSettingsView() {
		new AlertDialog.Builder(dialogTheme)
        .setMessage(R.string.no_connectivity)
        .setTitle(R.string.alert)
        .setCancelable(true)
        .setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						BaseActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
        .show();
	}

    /**
     * Reads the stored user's handle from the local database and closes it in finally, even on the
     * early null return. Returns null when no user is stored.
     */
    public String getUserHandle(){

    	String userId = null;
		DataHelper dh = new DataHelper(this);
		try {
			User user = dh.getUserDetails();
			if(user == null)
				return null;

            userId =  user.getHandle();

		}finally {
            dh.closeDB();
            dh = null;
		}

		return userId;
    }

    /**
     * Same lookup, returning the whole User record or null.
     */
    public User getUserDetails(){


		DataHelper dh = new DataHelper(this);
		try {
			User user = dh.getUserDetails();
			if(user == null)
				return null;

			return user;
		}finally {
            dh.closeDB();
            dh = null;
		}

    }


    /**
     * Total price for numPacks at the monthly charge. subType 1 adds COD_CHARGES once before
     * multiplying; any other subType multiplies the pack total by subType. With a monthly charge
     * of 100 and 2 packs, subType 1 gives (200 + 55) × 1 = 255, subType 3 gives 200 × 3 = 600, and
     * subType 0 gives 0.
     */
    public int getTotalCharges(int subType, int numPacks) {
    	int charges;
    	if(subType ==1) {
            charges = (getMonthlySubscriptionCharges()*numPacks + COD_CHARGES)* subType;
    	} else {
    		charges = (getMonthlySubscriptionCharges()*numPacks + 0)*subType;
    	}
    	return charges;
	}

    /**
     * A resource value of 0 or less falls back to DEFAULT_SUBSCRIPTION_CHARGES.
     */
    public int getMonthlySubscriptionCharges() {
        int charges = getResources().getInteger(R.integer.monthly_subscription_charges);
        if(charges <= 0)
            charges = DEFAULT_SUBSCRIPTION_CHARGES;

        return charges;
    }

    public static final int DEFAULT_SUBSCRIPTION_CHARGES = 100;

    public static final String DEFAULT_CURRENCY_CODE = "USD";

    public static final String DEFAULT_COUNTRY = "India";

    public static final int COD_CHARGES = 55;

    /**
     * Start and stop are forwarded to the billing service after the framework call.
     */
    @Override
    protected void onStart() {
        super.onStart();
        billingService.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        billingService.onStop();
    }

    /**
     * Stops the pending ad rotation, shuts down the billing service and dismisses a showing
     * registration dialog. It also clears the one-time activation flag, so a promo unlocked that
     * way lasts only until this activity is destroyed. The framework onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        if (adsHandler != null) {
            adsHandler.removeCallbacksAndMessages(null);
        }
        billingService.onDestroy();
        if (registerPrgDlg != null) {
            if (registerPrgDlg.isShowing()) {
                registerPrgDlg.dismiss();
            }
        }
		SharedPreferences settings = getSharedPreferences("properties", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("one-time-activation", false);

		// Commit the edits!
		editor.commit();
        super.onDestroy();
    }

    /**
     * Called through showDialog. Ids 1 to 3 build a warning dialog with a learn-more link, and id
     * 4 builds the invalid promo code notice. Unknown ids return null. The framework keeps the
     * dialog it gets for each id, so each one is built once per activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.cannot_connect_title,
                        R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
                break;
            case DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.subscriptions_not_supported_title,
                        R.string.subscriptions_not_supported_message);
                break;
            case DIALOG_INVALID_PROMO_CODE_ID:
                dialog = showPromoDialog(R.string.Promo_title,
                        R.string.Promo_response);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Builds a warning dialog that the back key cannot cancel, with a single OK button that closes
     * it.
     */
    private Dialog showPromoDialog(int titleId, int messageId) {

        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));

        Log.i(TAG, helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(dialogTheme);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
    /**
     * The same warning dialog plus a learn-more button that opens help_url with the device
     * language and region filled in.
     */
    private Dialog createDialog(int titleId, int messageId) {

        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));

        Log.i(TAG, helpUrl);
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(dialogTheme);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and
     * the pattern "%region%" will be replaced with the device's country code.
     *
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            // With an English, United States default locale, "/%lang%/%region%/" becomes
            // "/en/us/"; a string without either placeholder is returned unchanged.
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * Prints a log message with a product and an activity.
     * @param product The product
     * @param activity The activity
     */
    public void logProductActivity(String product, String activity) {
        // The product is wrapped in bold HTML, but prependLogEntry writes only the plain text to
        // the log, so the entry reads "product: activity".
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
        prependLogEntry(contents);
    }

    /**
     * Logs the given message.
     * @param cs The message as {@link CharSequence}
     */
    private void prependLogEntry(CharSequence cs) {
        SpannableStringBuilder contents = new SpannableStringBuilder(cs);
        Log.i(TAG,contents.toString());
    }

    /**
     * Asks the billing service to restore the transactions, unless the
     * preferences record that the database was already initialized.
     * */
    private void restoreDatabase() {
        // Uses this activity's own preferences from getPreferences, not the shared "properties"
        // file, so each activity class keeps its own flag.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            billingService.restoreDatabase();
            Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the dialog for buying, restoring or activating a subscription package. */
    public void requestPurchaseSubscription(final String SUBSCRIPTION_PKG) {
        Log.i(TAG, "buying subscription: " + SUBSCRIPTION_PKG);
        final Dialog  subsDialog = new Dialog(this);
        subsDialog.setContentView(R.layout.subscriptiondialog);
        subsDialog.setTitle("Buy Subscription Pkg");
        subsDialog.setCancelable(true);
        // The dialog body is the asset page "pkg/" plus the package name plus ".html", shown with
        // JavaScript enabled.
        WebView wv_content = (WebView)subsDialog.findViewById(R.id.wv_subscriptiontext);
        wv_content.getSettings().setJavaScriptEnabled(true);
        wv_content.loadUrl("file:///android_asset/pkg/" + SUBSCRIPTION_PKG + ".html");
        subsDialog.show();
        // The promo button opens a second dialog with the soft keyboard forced visible.
        Button btn_Promo= (Button) subsDialog.findViewById(R.id.btn_promo);
        btn_Promo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog promoDialog = new Dialog(BaseActivity.this);
                promoDialog.setContentView(R.layout.promo_code);
                promoDialog.setTitle("Enter promo code");
                promoDialog.setCancelable(true);
                promoDialog.show();
                promoDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                Button btn_promoOK = (Button) promoDialog.findViewById(R.id.btn_promoOk);
                final EditText edt_promoCode = (EditText) promoDialog.findViewById(R.id.promo_code);
                btn_promoOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When offline, the settings prompt appears and both dialogs stay open.
                        if (isOnline()) {
                            String promoCode = edt_promoCode.getText().toString();
                            if (promoCode == null || promoCode.length() == 0)
                                Toast.makeText(BaseActivity.this, "Enter promo code !", Toast.LENGTH_SHORT).show();
                            else {
                                promoDialog.dismiss();
                                // Blocking server call on the UI thread; the promo dialog has
                                // already been dismissed at this point.
                                boolean promoValid = server.activatePromo(promoCode, SUBSCRIPTION_PKG);
                                if (promoValid) {
                                    // Codes starting with "otac-" in any case, such as "OTAC-7",
                                    // set the one-time activation flag that isPkgActive checks
                                    // first and onDestroy clears. Other valid codes add a
                                    // PURCHASED row with order id "promo-" plus the current time
                                    // and the code as token, then showHideOptions refreshes the
                                    // screen.
                                    if(promoCode != null && promoCode.toLowerCase().startsWith("otac-")) {
                                        SharedPreferences settings = BaseActivity.this.getSharedPreferences("properties", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean("one-time-activation", true);

                                        // Commit the edits!
                                        editor.commit();
                                    } else {
                                        PurchaseDatabase purchaseDb = new PurchaseDatabase(BaseActivity.this);
                                        purchaseDb.updatePurchase("promo-" + System.currentTimeMillis() , SUBSCRIPTION_PKG, PurchaseDatabase.PurchaseState.PURCHASED, System.currentTimeMillis(), promoCode, promoCode);
                                        purchaseDb.close();
                                        BaseActivity.this.showHideOptions();
                                    }

                                }else
                                    BaseActivity.this.showDialog(DIALOG_INVALID_PROMO_CODE_ID);
                                // The subscription dialog closes after any submitted code, valid
                                // or not.
                                subsDialog.dismiss();

                            }
                        } else {
                            BaseActivity.this.showConnectionSettingsView();
                        }

                    }
                });
            }
        });
        Button btn_Cancel= (Button) subsDialog.findViewById(R.id.btn_sub_cancel);
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subsDialog.dismiss();
            }
        });

        // Cash on delivery passes the package name to CODActivity under the "pkg" extra.
        Button btn_cashOnDelivery= (Button) subsDialog.findViewById(R.id.btn_cashOnDelivery);
        btn_cashOnDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subsDialog.dismiss();
                Intent intent = new Intent(BaseActivity.this, CODActivity.class);
                intent.putExtra("pkg", SUBSCRIPTION_PKG);
                startActivity(intent);
            }
        });

        // When "subs" billing is unsupported, buy and restore are hidden, leaving promo, cash on
        // delivery and cancel.
        if (! billingService.checkBillingSupported("subs")) {
            subsDialog.findViewById(R.id.btn_buy).setVisibility(View.GONE);
            subsDialog.findViewById(R.id.btn_restore).setVisibility(View.GONE);
        } else {
            Button btn_Buy = (Button) subsDialog.findViewById(R.id.btn_buy);
            btn_Buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subsDialog.dismiss();
                    // A refused purchase request shows the subscriptions-not-supported dialog.
                    if (!billingService.requestPurchase(SUBSCRIPTION_PKG, "subs")) {
                        BaseActivity.this.showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
                    }
                }
            });
            Button btn_restore = (Button) subsDialog.findViewById(R.id.btn_restore);
            btn_restore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subsDialog.dismiss();
                    // restoreDatabase asks for a restore only while DB_INITIALIZED reads false.
                    restoreDatabase();
                }
            });
        }

    }

    /**
     * Starts the market application (via a VIEW intent) to show the
     * page of the application.
     */
    private void editSubscriptions() {
        String packageName = this.getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + packageName));
        startActivity(i);
    }

    /**
     * The download helpers delegate to AppServer with dialogTheme, so their dialogs share the
     * activity's theme, and they pass the listener on unchanged. initializeTestMetaData checks for
     * the downloaded file itself inside its listener.
     */
    public void downloadFileFromUrl(String fileName, String downloadFileName, DialogInterface.OnDismissListener onDismissListener) {
        server.downloadFileFromUrl(fileName, downloadFileName, dialogTheme, onDismissListener);
    }

    public void downloadVideo(String fileName, String downloadVideoName, DialogInterface.OnDismissListener onDismissListener, String pkgName) {
        server.downloadVideo(fileName, downloadVideoName, dialogTheme, onDismissListener, pkgName);
    }

    public void downloadFile(String fileName, String downloadFileName, DialogInterface.OnDismissListener onDismissListener, String pkgName) {
        server.downloadFile(fileName, downloadFileName, dialogTheme, onDismissListener, pkgName);
    }

    public void downloadTest(String fileName, String downloadFileName, DialogInterface.OnDismissListener onDismissListener, String pkgName) {
        server.downloadTest(fileName, downloadFileName, dialogTheme, onDismissListener, pkgName);
    }

	/**
	 * Plain holder read and written through the accessors below; no code in this class sets it
	 * otherwise.
	 */
	String currentUser;

	/**
	 * Empty hook called after a valid promo code that does not start with "otac-"; screens
	 * override it to refresh which options are shown.
	 */
	public void showHideOptions() {
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

    /**
     * Renders each BaseContent as its toString() in listtext1 of nav_list_view. getView reuses
     * convertView when one is given and inflates a fresh row otherwise. A null item leaves a
     * recycled row's previous text in place.
     */
    protected class NavAdapter extends ArrayAdapter<BaseContent> {

        private ArrayList items;

        public NavAdapter(Context context, ArrayList objects) {
            super(context, R.layout.nav_list_view, R.id.listtext1, objects);

            // items is the same list handed to the superclass, so changes made through either one
            // are seen by both.
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.nav_list_view, null);
            }

            BaseContent o = (BaseContent) items.get(position);
            if (o != null) {
                TextView tt = (TextView) v.findViewById(R.id.listtext1);
                tt.setText(o.toString());
            }

            return v;
        }
    }

}
