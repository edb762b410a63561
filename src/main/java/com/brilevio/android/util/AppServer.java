/*
 * Client for the app's HTTP server: checks file versions, subscriptions, promo codes and
 * transactions, downloads tests, videos, files and ad images into AppStorage, and posts
 * cash-on-delivery purchase requests. The yes/no calls share one pattern: send a GET, read the
 * whole body, and return true only if the trimmed body equals "true" ignoring case; any exception
 * is logged and gives false. appendDefaultParams adds the purchase token, item id and user id to
 * most request URLs. Blocking methods run on the calling thread, while the download methods that
 * take a dialog context hand the work to DownloadFileAsync.
 */
package com.brilevio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;

import com.brilevio.android.base.AdsDB;
import com.brilevio.android.base.R;
import com.brilevio.android.base.User;
import com.brilevio.android.billing.PurchaseDatabase;
import com.brilevio.android.handler.ParserHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AppServer {

	public static final String CHECK_SUBSCRIPTION_URL = "http://www.testprep.example/android/checkSubscription.jsp?";
	public static final String REQUEST_PURCHASE_COD_URL = "http://member.testprep.example/android/requestPurchaseCOD.jsp";

	public static String TAG = "AppServer";
	
	/**
	 * The download constants end with a query key and '=', so the test, video or file name is
	 * appended as-is as that key's value.
	 */
	public static final String TEST_DOWNLOAD_URL = "http://www.testprep.example/android/downloadTest.jsp?testName=";
	public static final String VIDEO_DOWNLOAD_URL = "http://www.testprep.example/android/downloadVideo.jsp?name=" ;
	public static final String FILE_DOWNLOAD_URL = "http://www.testprep.example/android/downloadFile.jsp?fileName=" ;
	/**
	 * URLs ending in '?' get their parameters appended starting with '&', so the query begins with
	 * an empty pair, e.g. "checkVersion.jsp?&fileName=a&version=2".
	 */
	public static final String CHECK_VERSION_URL = "http://www.testprep.example/android/checkVersion.jsp?";
	public static final String ACTIVATE_PROMO_URL = "http://www.testprep.example/android/activatePromo.jsp?code=";

	public static final String ACTIVATE_TXN_URL = "http://www.testprep.example/android/activateTxn.jsp?transactionId=";
	public static final String GET_ADS_URL = "http://www.testprep.example/serveAppAd.jsp?app_channel=";

	/**
	 * Success is this exact status only in downloadFile and requestPurchaseCOD; the yes/no checks
	 * read the body without looking at the status.
	 */
	public static final int STATUS_CODE = 200;
	/**
	 * Relative prefix for ad image names in storage; isInAdsDir also resolves names against it.
	 */
	public static final String ADS_DIR = "ads/";
	/**
	 * Receives every downloaded file and also answers existence checks and unzips tests.
	 */
	private AppStorage storage;
	/**
	 * Appended as userId to every request URL on the www host.
	 */
	String userId;
	Context context;
	
	/**
	 * For getAdsList the context must be an Activity, because that method casts it to reach the
	 * window manager.
	 */
	public AppServer(Context context, AppStorage storage, String userId){
		this.context = context;
		this.storage = storage;
		this.userId = userId;
	}
	
	/**
	 * Sends the file name and version as query parameters and returns true only when the body is
	 * "true"; it skips appendDefaultParams, so no user id or token is sent.
	 */
	public boolean checkVersion(String file, String version){
		try{
	         BasicHttpParams params = new BasicHttpParams();
		     // Redirects are followed, so the body read is the one from the final location.
		     params.setParameter("http.protocol.handle-redirects",true);
		     HttpClient httpClient = new DefaultHttpClient(params);
		     HttpGet httpGet = new HttpGet(CHECK_VERSION_URL+"&fileName="+file+"&version="+version);
		     HttpResponse response = httpClient.execute(httpGet);

	       InputStream in = response.getEntity().getContent();
	       
	       // The length is logged only; it can be -1 when the server sends none, and the loop
	       // below reads to end of stream regardless.
	       long lenghtOfFile = response.getEntity().getContentLength();
	       Log.d(TAG, "Length of file: " + lenghtOfFile);
	     
	       InputStream input = new BufferedInputStream(in);
	       ByteArrayOutputStream output = new ByteArrayOutputStream();
	       byte data[] = new byte[1024];

	       int count;
	       while ((count = input.read(data)) != -1) {
	           output.write(data, 0, count);
	       }
	       output.flush();
	       output.close();
	       input.close();

		   // The body is decoded with the platform default charset and trimmed, so "TRUE\n" counts
		   // as true, while an empty or any other body gives false.
		   if("true".equalsIgnoreCase(new String(output.toByteArray()).trim()))
		    	return true;
	     }catch(Exception ex){
	      Log.e(TAG, "error in downloading file", ex);
	     }
	     return false;
	}
	
	/**
	 * Runs synchronously with internal set to true and no package, so no token or item id is
	 * added; the success flag is discarded.
	 */
	public void downloadInternalFile(String fileName){
		this.downloadFile(FILE_DOWNLOAD_URL+fileName, fileName, true, null);
	}
	
	/**
	 * Opens a fresh PurchaseDatabase for each call and closes it in finally, even when the lookup
	 * throws.
	 */
	public String getPurchaseToken(String pkgName) {
		PurchaseDatabase database = new PurchaseDatabase(this.context);
		try {
			return database.getTokenForPurchasedItem(pkgName);
		} finally {
			database.close();
		}
	}
	
	/**
	 * Example: url "...activatePromo.jsp?code=ABC" with pkgName "p" becomes
	 * "...code=ABC&deviceId=<token for p>&itemId=p&userId=<userId>"; with a null pkgName only the
	 * userId part can be added.
	 */
	private String appendDefaultParams(String url, String pkgName){
		if(pkgName != null){
			String deviceId = getPurchaseToken(pkgName);
			
			url += "&deviceId="+deviceId;
			url += "&itemId="+pkgName;
		}
		
		// Only URLs on the www host get the user id, so the member host and any other host never
		// receive it.
		if(url.contains("http://www.testprep.example"))
			url += "&userId="+this.userId;
		
		return url;
	}

	
	/**
	 * Copies the body into storage.openFileOutput(filename, internal) and returns true only after
	 * the whole stream is written; any failure is logged and gives false.
	 */
	public boolean downloadFile(String downloadUrl, String filename, boolean internal, String pkgName){
	     try{
	         BasicHttpParams params = new BasicHttpParams();
		     params.setParameter("http.protocol.handle-redirects",true);
		     HttpClient httpClient = new DefaultHttpClient(params);
		     HttpGet httpGet = new HttpGet(appendDefaultParams(downloadUrl,pkgName));
	       HttpResponse response = httpClient.execute(httpGet);
	       // The status is checked before the output file is opened, so a non-200 response never
	       // creates or overwrites the target file.
	       if (response.getStatusLine().getStatusCode() != STATUS_CODE)
	    	   throw new IOException("Download failed: " + response.getStatusLine());

	       
	       InputStream in = response.getEntity().getContent();
	       
	       long lenghtOfFile = response.getEntity().getContentLength();
	       Log.d(TAG, "Length of file: " + lenghtOfFile);
	     
	       InputStream input = new BufferedInputStream(in);
	       OutputStream output = storage.openFileOutput(filename, internal);

	       byte data[] = new byte[1024];

	       int count;
	       while ((count = input.read(data)) != -1) {
	           output.write(data, 0, count);
	       }
	       output.flush();
	       output.close();
	       input.close();
	       return true;
	     }catch(Exception ex){
	      Log.e(TAG, "error in downloading file", ex);
	     }
	     return false;
	}

	/**
	 * The && short-circuits, so unzip runs only when the download succeeded; the archive is saved
	 * with internal set to false.
	 */
	public boolean downloadAndUnzipTest(String testName, String fileName, String location, String pkgName){
		return downloadFile(TEST_DOWNLOAD_URL+testName, fileName, false, pkgName) && storage.unzip(fileName, location);
	}
	
	/**
	 * Follows the yes/no pattern; the code is appended directly after "code=", then the default
	 * parameters follow.
	 */
	public boolean activatePromo(String code, String pkgName){
	     try{
	    	 BasicHttpParams params = new BasicHttpParams();
		     params.setParameter("http.protocol.handle-redirects",true);
		     HttpClient httpClient = new DefaultHttpClient(params);
		     HttpGet httpGet = new HttpGet(appendDefaultParams(ACTIVATE_PROMO_URL+code, pkgName));
	       HttpResponse response = httpClient.execute(httpGet);

	       
	       InputStream in = response.getEntity().getContent();
	       
	       long lenghtOfFile = response.getEntity().getContentLength();
	       Log.d(TAG, "Length of file: " + lenghtOfFile);
	     
	       InputStream input = new BufferedInputStream(in);
	       ByteArrayOutputStream output = new ByteArrayOutputStream();
	       byte data[] = new byte[1024];

	       int count;
	       while ((count = input.read(data)) != -1) {
	           output.write(data, 0, count);
	       }
	       output.flush();
	       output.close();
	       input.close();

		   if("true".equalsIgnoreCase(new String(output.toByteArray()).trim()))
		    	return true;
	     }catch(Exception ex){
	      Log.e(TAG, "error in activating promo", ex);
	     }
	     return false;
	}

	/*
	 * downloadFileFromUrl(...) downloads the file at bookDownloadUrl
	 * in the background and saves it as fileNameToSave.
	 */
	public void downloadFileFromUrl(String bookDownloadUrl, String fileNameToSave, ContextThemeWrapper context, DialogInterface.OnDismissListener listener){
		// The stored context goes first and the caller's theme wrapper second; the URL is used as
		// given, without appendDefaultParams.
		new DownloadFileAsync(this.context, fileNameToSave, context, listener, storage).execute(bookDownloadUrl);
	}

	public void downloadVideo(String videoName, String fileNameToSave, ContextThemeWrapper context, DialogInterface.OnDismissListener listener, 
			String pkgName){
		String videoDownloadUrl = VIDEO_DOWNLOAD_URL+videoName;
		// Unlike downloadFileFromUrl, the video URL carries the token, item id and user id.
		new DownloadFileAsync(this.context, fileNameToSave, context, listener, storage).execute(appendDefaultParams(videoDownloadUrl,pkgName));
	}

	public void downloadFile(String fileNameToDownload, String fileNameToSave, ContextThemeWrapper context, DialogInterface.OnDismissListener listener, 
			String pkgName){
		String fileDownloadUrl = FILE_DOWNLOAD_URL+fileNameToDownload;
		new DownloadFileAsync(this.context, fileNameToSave, context, listener, storage).execute(appendDefaultParams(fileDownloadUrl, pkgName));
	}

	public void downloadTest(String fileNameToDownload, String fileNameToSave, ContextThemeWrapper context, DialogInterface.OnDismissListener listener, 
			String pkgName){
		String testDownloadUrl = TEST_DOWNLOAD_URL+fileNameToDownload;
		new DownloadFileAsync(this.context, fileNameToSave, context, listener, storage).execute(appendDefaultParams(testDownloadUrl, pkgName));
	}
	
	/**
	 * Builds the ad request from the channel string, screen width and density, parses the XML
	 * reply into list, refreshes AdsDB, then returns the ads stored in AdsDB and fetches any
	 * missing images. If anything throws, the list built so far is returned instead.
	 */
	public ArrayList<AdsData> getAdsList(){
		ArrayList<AdsData> list = new ArrayList<AdsData>();
		  try{
		    String sUrl = GET_ADS_URL;
		    sUrl += context.getResources().getString(R.string.ad_channel);
			// The cast throws ClassCastException for a non-Activity context, which the catch below
			// turns into an empty result.
			Display display = ((Activity)context).getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int densityDpi = dm.densityDpi;
			sUrl += ("&width="+width);
			sUrl += ("&densityDpi="+densityDpi);
			URL url = new URL(sUrl);
			Log.i("REQUEST URL", GET_ADS_URL);
		    SAXParserFactory saxPF = SAXParserFactory.newInstance();
		    SAXParser saxP = saxPF.newSAXParser();
		    XMLReader xmlreader = saxP.getXMLReader();           
		    xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		    //Create handler to handle XML tags
		    ParserHandler myUrlHandler = new ParserHandler(list);
		    xmlreader.setContentHandler(myUrlHandler);
		    InputStream in = url.openStream();
		    InputSource source = new InputSource(in);
		    source.setEncoding("UTF-8");
		    // The stream is closed in finally even when parsing throws.
		    try {
		    	xmlreader.parse(source);
		    } finally {
		    	in.close();
		    }
		    AdsDB helper = new AdsDB(context);
		    //replace the stored ads only when new ones were fetched
		    if(!list.isEmpty()){
			    helper.deleteOldAds();
		    	helper.insertAllAds(list);
		    }
		    // Reading back from AdsDB means an empty fetch still returns the ads stored earlier.
		    list = helper.getAds();
		    if(list.size()!=0){
		    	for(AdsData adsData : list){
		    		String imageUrl = adsData.getImageUrl();
		    		String fileName = adsData.getImageName();
		    		// Names that would resolve outside ads/ are skipped, existing images are not
		    		// fetched again, and a failed image download is ignored so it is tried again
		    		// on the next call.
		    		if(isInAdsDir(fileName) && !storage.fileExists(ADS_DIR+fileName, false)){
		    			downloadFile(imageUrl, ADS_DIR+fileName, false, null);	
		    		}
		    	}
		    }
		  } catch (Exception ex) {
		    Log.e(TAG, "Error in fetching ads", ex);            
		  }
		  return list;
	}
	
	/**
	 * Example: with base "/w/ads", "a.png" resolves to "/w/ads/a.png" and passes, while "../a.png"
	 * resolves to "/w/a.png" and fails. Adding the separator stops a sibling such as "/w/ads2"
	 * from matching; paths resolve against the process working directory.
	 */
	private static boolean isInAdsDir(String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			String base = new File(ADS_DIR).getCanonicalPath();
			String target = new File(ADS_DIR, fileName).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Posts the user's contact and address fields with the item and month count as a form; returns
	 * false without any request when user is null. True means a 200 reply, whose body is only
	 * logged.
	 */
	public boolean requestPurchaseCOD(User user, String pkgName, int months) {
		boolean result = false;
		StringBuffer buf = new StringBuffer();
		if(user != null){
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(6);
			params.add(new BasicNameValuePair("userId", user.getHandle()));
			params.add(new BasicNameValuePair("fullname", user.getName()));
			params.add(new BasicNameValuePair("email", user.getEmailId()));
			params.add(new BasicNameValuePair("mobile", user.getMobileNumber()));
			params.add(new BasicNameValuePair("addrline1", user.getAddrLine1()));
			params.add(new BasicNameValuePair("addrline2", user.getAddrLine2()));
			params.add(new BasicNameValuePair("city", user.getCity()));
			params.add(new BasicNameValuePair("state", user.getState()));
			params.add(new BasicNameValuePair("country", user.getCountry()));
			params.add(new BasicNameValuePair("pincode", user.getPinCode()));
			params.add(new BasicNameValuePair("itemId", pkgName));
			params.add(new BasicNameValuePair("months", months+""));
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(REQUEST_PURCHASE_COD_URL);
			try {
				httppost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == STATUS_CODE) {
					InputStream isr = response.getEntity().getContent();
					byte[] b = new byte[1024];
					int n;
					while ((n = isr.read(b)) > 0) {
						buf.append(new String(b, 0, n));
					}
					isr.close();
					Log.i(TAG,buf.toString());
					result = true;
				} else {
					Log.e(TAG,"error in cod request: "
							+ response.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				Log.e(TAG,"error in cod request", e);
			}
		}
		return result;
	}

	/**
	 * The base URL ends in '?', so the query becomes
	 * "checkSubscription.jsp?&deviceId=...&itemId=...&userId=...".
	 */
	public boolean checkSubscription(String pkgName) {
	     try{
	         BasicHttpParams params = new BasicHttpParams();
		     params.setParameter("http.protocol.handle-redirects",true);
		     HttpClient httpClient = new DefaultHttpClient(params);
		     HttpGet httpGet = new HttpGet(appendDefaultParams(CHECK_SUBSCRIPTION_URL, pkgName));
	       HttpResponse response = httpClient.execute(httpGet);

	       InputStream in = response.getEntity().getContent();
	       
	       long lenghtOfFile = response.getEntity().getContentLength();
	       Log.d(TAG, "Length of file: " + lenghtOfFile);
	     
	       InputStream input = new BufferedInputStream(in);
	       ByteArrayOutputStream output = new ByteArrayOutputStream();
	       byte data[] = new byte[1024];

	       int count;
	       while ((count = input.read(data)) != -1) {
	           output.write(data, 0, count);
	       }
	       output.flush();
	       output.close();
	       input.close();

		   if("true".equalsIgnoreCase(new String(output.toByteArray()).trim()))
		    	return true;
	     }catch(Exception ex){
	      Log.e(TAG, "error in checking subscription", ex);
	     }
	     return false;
	}
	/**
	 * Example: transaction "T1" with 3 months gives "...transactionId=T1&months=3", and then the
	 * token, item id and user id are appended.
	 */
	public boolean activateTxn(String transactionId, String pkg, int months) {
	     try{
	         BasicHttpParams params = new BasicHttpParams();
		     params.setParameter("http.protocol.handle-redirects",true);
		     HttpClient httpClient = new DefaultHttpClient(params);
		     HttpGet httpGet = new HttpGet(appendDefaultParams(ACTIVATE_TXN_URL+transactionId+"&months="+months, pkg));
	       HttpResponse response = httpClient.execute(httpGet);

	       
	       InputStream in = response.getEntity().getContent();
	       
	       long lenghtOfFile = response.getEntity().getContentLength();
	       Log.d(TAG, "Length of file: " + lenghtOfFile);
	     
	       InputStream input = new BufferedInputStream(in);
	       ByteArrayOutputStream output = new ByteArrayOutputStream();
	       byte data[] = new byte[1024];

	       int count;
	       while ((count = input.read(data)) != -1) {
	           output.write(data, 0, count);
	       }
	       output.flush();
	       output.close();
	       input.close();

		   if("true".equalsIgnoreCase(new String(output.toByteArray()).trim()))
		    	return true;
	     }catch(Exception ex){
	      Log.e(TAG, "error in activating txn", ex);
	     }
	     return false;
	}

}
