/*
 * Shows an RSS feed as a pull-to-refresh list, and opens a tapped item's link in
 * ShowWebPageActivity. onCreate works out the feed URL and title from the intent, builds the
 * layout off screen and wires the refresh listener. onResume then either loads the feed or shows
 * the connection settings view. Both load paths run loadNEWSFeed on a background thread and write
 * the shared rssFeed field. On the UI thread they then wrap its items in a NavAdapter and call
 * renderListView. rssFeed acts as a cache: the first load fetches only when it is null, while
 * pull-to-refresh always fetches again.
 */
package com.brilevio.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;
import com.brilevio.android.feed.RssFeed;
import com.brilevio.android.feed.RssFeedItem;
import com.brilevio.android.handler.BrilevioFeedParser;
import com.brilevio.android.util.PullToRefreshListView;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * This class used as News/RSS Feed Display activity.
 */
public class NewsActivity extends BaseActivity {

	private Button btn_slide;

	/**
	 * Default RSS feed URL
	 */
	public static final String FEED_URL = "http://www.portal.example/rss";
	/**
	 * The default RSS feed that needs to display on page load.
	 */
	String feedUrl;
	/**
	 * This {@link ProgressDialog} used to show progress while loading RSS Feed.
	 */
	private ProgressDialog newDialog;
	/**
	 * Title for the feed.
	 */
	int title;

	/** MIME type for the content. This app always works with html **/
	protected String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("html");
	/** Encoding type for the content. This app always works with utf8 **/
	protected String encoding = Xml.Encoding.UTF_8.toString();

	LinearLayout listContainer = null;
	/**
	 * Bottom navigation {@link LinearLayout}, hidden on this screen.
	 */
	LinearLayout bottomlyt = null;
	RelativeLayout relativeLayout = null;
	/**
	 * Holds the RSS Feed.
	 */
	RssFeed rssFeed = null;
	/**
	 * Holds the list of RSS feed items.
	 */
	ArrayList<RssFeedItem> feedItemList = null;
	/**
	 * This {@link PullToRefreshListView} used to display the RSS feed and allow refresh.
	 */
	private PullToRefreshListView newsListView = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// fetch the RSS feed path passed in, if any.
		feedUrl = getIntent().getStringExtra("feed_url");
		if (feedUrl != null && feedUrl.length() != 0) {
			feedUrl = "http://www.portal.example" + feedUrl;
		} else {
			// fetch the default RSS feed.
			feedUrl = FEED_URL;
		}

		// fetch the Title for the feed
		title = getIntent().getIntExtra("title", 0);
		// getIntExtra returns the default 0 when no "title" extra was passed, so 0 means "use the
		// generic news string".
		if (title == 0) {
			title = R.string.news;
		}

		// the xml that holds the UI
		relativeLayout = (RelativeLayout) View.inflate(this, R.layout.nav, null);
		// container in which the list view is displayed at runtime.
		listContainer = (LinearLayout) relativeLayout.findViewById(R.id.nav_linear);

		bottomlyt = (LinearLayout) relativeLayout.findViewById(R.id.bottom_nav);
		// Only the list and title bar are used here, so the bottom navigation and slide button
		// from the shared nav layout are hidden.
		bottomlyt.setVisibility(View.GONE);
		btn_slide = (Button) relativeLayout.findViewById(R.id.titlebar_btn_slide);
		btn_slide.setVisibility(View.GONE);

		// initalize the list view
		newsListView = new PullToRefreshListView(NewsActivity.this);
		newsListView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		newsListView.setBackgroundColor(Color.BLACK);
		newsListView.setDividerHeight(2);

		// listener when user pulls to refresh the news feed
		newsListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Without a connection the refresh stops here and no task is started.
				if (!isOnline()) {
					Toast.makeText(NewsActivity.this, R.string.no_internetConnection, Toast.LENGTH_LONG).show();
					return;
				}

				// Do work to refresh the list here.
				new AsyncTask<String, String, String>() {
					@Override
					protected String doInBackground(String... strings) {
						// fetch the feed from the server again.
						rssFeed = loadNEWSFeed(feedUrl);
						return null;
					}

					@Override
					protected void onPreExecute() {
						Toast.makeText(NewsActivity.this, "Refreshing news..", Toast.LENGTH_LONG).show();
					}

					@Override
					protected void onPostExecute(String s) {
						// display the feeds to the view.
						if (rssFeed == null) {
							new AlertDialog.Builder(dialogTheme).setMessage(R.string.rss_error).setTitle(R.string.alert).setCancelable(true)
									.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											// Dismissing the alert also closes the activity,
											// because there is nothing to show.
											finish();
										}
									}).show();
						} else {
							feedItemList = rssFeed.getItemList();
							NavAdapter newsAdapter = new NavAdapter(NewsActivity.this, feedItemList);
							newsListView.setBackgroundColor(Color.BLACK);
							newsListView.setCacheColorHint(NewsActivity.this.getResources().getColor(R.color.list_hint_color));

							newsAdapter.notifyDataSetChanged();
							newsListView.setAdapter(newsAdapter);

							// A new adapter is built on every refresh, and renderListView puts the
							// list back into the container and sets the content view again.
							renderListView(NewsActivity.this, newsListView);
						}

						// Call onRefreshComplete when the list has been refreshed
						newsListView.onRefreshComplete();
					}

				}.execute("");
			}
		});

		// load the ads
		showAds(relativeLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the screen, and showNewsFeed reuses a feed that was already
		// parsed instead of fetching again.
		if (isOnline()) {
			showNewsFeed();
		} else {
			showConnectionSettingsView();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// onResume loads the feed again, with its own dialog
		if (newDialog != null && newDialog.isShowing()) {
			newDialog.dismiss();
		}
		// Clearing the field makes the null check in a still-running task's onPostExecute skip the
		// dismiss on a dialog that is already gone.
		newDialog = null;
	}

	/**
	 * Method that loads the news feed in the background and displays its items in the list view.
	 */
	private void showNewsFeed() {
		// load the feed in the background so as to avoid blocking the user in case of slow network speed
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... strings) {
				// fetch the feed from the server if not loaded yet.
				if (rssFeed == null) {
					// The feed is fetched only on the first successful resume; later resumes just
					// rebuild the list from the cached rssFeed.
					rssFeed = loadNEWSFeed(feedUrl);
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread before doInBackground starts, so the dialog
				// is up for the whole network fetch.
				newDialog = ProgressDialog.show(dialogTheme, "Please wait....", "Fetching news");
				newDialog.show();
			}

			@Override
			protected void onPostExecute(String s) {
				// The dialog may already have been dismissed and nulled by onStop if the activity
				// stopped during the fetch.
				if (newDialog != null && newDialog.isShowing()) {
					newDialog.dismiss();
				}
				// display the feeds to the view.
				if (rssFeed == null) {
					new AlertDialog.Builder(dialogTheme).setMessage(R.string.rss_error).setTitle(R.string.alert).setCancelable(true)
							.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									finish();
								}
							}).show();
				} else {
					feedItemList = rssFeed.getItemList();
					final NavAdapter newsAdapter = new NavAdapter(NewsActivity.this, feedItemList);
					newsListView.setBackgroundColor(Color.BLACK);
					newsListView.setCacheColorHint(NewsActivity.this.getResources().getColor(R.color.list_hint_color));

					newsListView.setAdapter(newsAdapter);

					newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> a, View v, int position, long id) {
							// The item comes from the adapter, and its link is passed under the
							// "url" extra that ShowWebPageActivity reads.
							RssFeedItem feedItem = (RssFeedItem) a.getAdapter().getItem(position);
							if (feedItem != null) {
								Intent myIntent = new Intent(NewsActivity.this, ShowWebPageActivity.class);
								myIntent.putExtra("url", feedItem.getLink());
								NewsActivity.this.startActivity(myIntent);
							}

						}
					});

					renderListView(NewsActivity.this, newsListView);
				}
			}
		}.execute("");

	}

	/**
	 * Method used to render the listView
	 * 
	 * @param context
	 * @param listview
	 */
	private void renderListView(Context context, ListView listview) {
		// A view can have only one parent, so the list is detached first; on a refresh the same
		// newsListView is added again without a duplicate or an error.
		listContainer.removeAllViews();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		listContainer.addView(listview, layoutParams);

		// add the layout to view.
		setContentView(relativeLayout);
		setCustomTitle(title);
	}

	/**
	 * This method used to load RSS feed from the server.
	 * 
	 * @param feedUrl
	 * @return the parsed feed, or the previously held feed if parsing failed
	 */
	protected RssFeed loadNEWSFeed(String feedUrl) {

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// SAXParser.parse with a String treats it as a URI, so the parser opens and reads the
			// feed URL directly on the calling thread.
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			BrilevioFeedParser parser = new BrilevioFeedParser();
			saxParser.parse(feedUrl, parser);

			parser.parseDebugPrint();
			// The field is written here as well as returned, so callers see the new feed either
			// way.
			rssFeed = parser.getRssFeed();
		} catch (Exception e) {
			// Any failure, whether network, XML or setup, is only logged, and the method returns
			// whatever rssFeed already held, which is null on a first load.
			e.printStackTrace();
		}
		return rssFeed;
	}

	/**
	 * Inner class as helper for {@link ListView} to fetch the rss feeds from the list arraylist.
	 */
	private class NavAdapter extends ArrayAdapter<RssFeedItem> {

		/**
		 * getView reads rows from this reference to the same list handed to the superclass.
		 */
		private ArrayList<RssFeedItem> items;

		public NavAdapter(Context context, ArrayList<RssFeedItem> items) {
			// getView is overridden, so ArrayAdapter never inflates the layout passed here; rows
			// use rssitemview instead.
			super(context, R.layout.news_list_view, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused and only its contents are overwritten, so each field
			// below must be set for every position.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) NewsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.rssitemview, null);
			}
			final RssFeedItem feedItem = items.get(position);
			if (feedItem != null) {
				TextView title = (TextView) v.findViewById(R.id.txtTitle);
				TextView feedDate = (TextView) v.findViewById(R.id.txtDate);
				TextView descriptionView = (TextView) v.findViewById(R.id.txtDescription);
				ImageView navigate = (ImageView) v.findViewById(R.id.navigate);

				title.setText(feedItem.getTitle());
				title.setTextColor(Color.WHITE);
				feedDate.setTextColor(Color.WHITE);
				feedDate.setText(feedItem.getPubDate());
				
				WebView newsImage = (WebView) v.findViewById(R.id.news_image);
				// The item description is rendered as HTML in a WebView; with a null base URL and
				// null MIME type the data is treated as text/html.
				newsImage.loadDataWithBaseURL(null, feedItem.getDescription(), null, null, null);
				
				// The arrow icon opens the same link as tapping the row, using the item captured
				// for this position.
				navigate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (feedItem != null) {
							Intent myIntent = new Intent(NewsActivity.this, ShowWebPageActivity.class);
							myIntent.putExtra("url", feedItem.getLink());
							NewsActivity.this.startActivity(myIntent);
						}
					}
				});

			}
			return v;
		}
	}
}
