/*
 * Runs a full-text search over a lesson index and lets the user open a hit as a lesson. onCreate
 * reads the navigation metadata and starting query from the launching intent, builds the screen
 * and starts a ShowSearchResultsTask. The keyboard's search action and the search button each
 * start another task with the edited text. The task rebuilds the on-disk index when preferences
 * show it missing or outdated, opens the Lucene reader, searcher and parser once and keeps them in
 * fields, then builds highlighted snippets for the top hits. Back on the UI thread it refills the
 * shared searchResults list that ContentAdapter reads; onDestroy closes the searcher and reader.
 */
package com.brilevio.android.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevio.android.LessonActivity;
import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;
import com.brilevio.android.util.NavMetaData;

import java.util.ArrayList;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class SearchTopicsActivity extends BaseActivity {
	LinearLayout listContainer = null;
	View searchView = null;
	
	EditText searchQuery = null;
	Button searchBtn = null;
	View slideBtn = null;

	NavMetaData navMetaData;
	RelativeLayout relativeLayout;

	/**
	 * One list instance shared with ContentAdapter; it is cleared and refilled in place, never
	 * replaced, so the adapter keeps seeing the current hits.
	 */
	ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();

	ListView searchResultsListView;

	String query;
	/**
	 * Fields the multi-field parser searches, so a plain term such as "loop" matches in section,
	 * topic or contents.
	 */
	String[] fields = {"section", "topic", "contents" };
	/**
	 * The reader, searcher, parser and analyzer are created by the first task run and reused by
	 * every later search in this activity.
	 */
	IndexReader reader;
	IndexSearcher searcher;
	QueryParser parser;
	Analyzer analyzer;
	String indexName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry the extra "data", because getName is called on it right
		// away.
		navMetaData = (NavMetaData) getIntent().getSerializableExtra("data");
		query = getIntent().getStringExtra("query");
		indexName = navMetaData.getName();

		// A missing query becomes an empty string, so the parser always gets a string.
		if (query==null) query = "";

		relativeLayout = (RelativeLayout) View.inflate(this, R.layout.search_results, null);
		showAds(relativeLayout);

		searchView = relativeLayout.findViewById(R.id.search_linear);
		slideBtn = relativeLayout.findViewById(R.id.titlebar_btn_slide);
		slideBtn.setVisibility(View.GONE);
		
		searchQuery = (EditText) relativeLayout.findViewById(R.id.search_query);
		searchQuery.setText(query);
		searchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		         // Only the keyboard's search action starts a search; returning false leaves the
		         // event to the default handling.
		         if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	query = searchQuery.getText().toString();		        	
		        	if (query != null) {
						new ShowSearchResultsTask().execute(query);
		        	}
		         }
		         return false;
			}
		});
		searchBtn = (Button) relativeLayout.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				query = searchQuery.getText().toString();
	        	if (query != null) {
					new ShowSearchResultsTask().execute(query);
	        	}
			}
		});
		
		listContainer = (LinearLayout) relativeLayout.findViewById(R.id.sr_linear);
		// This one ListView is built once and reattached to listContainer by renderListView after
		// each search.
		searchResultsListView = new ListView(this);
		searchResultsListView.setCacheColorHint(getResources().getColor(R.color.list_hint_color));
		searchResultsListView.setSoundEffectsEnabled(true);
		searchResultsListView.setFastScrollEnabled(true);
		ContentAdapter adapter = new ContentAdapter(this, searchResults);
		searchResultsListView.setAdapter(adapter);
		
		searchResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				SearchResult sr = (SearchResult) adapterView.getAdapter().getItem(index);
				if (sr != null) {
					String pkg = sr.pkg;
				  	// A hit with a non-empty pkg is premium content: if that package is inactive,
				  	// a purchase is requested instead of opening the lesson.
				  	if ((pkg != null) && (pkg.length() > 0)) {
				  		if (isPkgActive(pkg) == false) {
				  			requestPurchaseSubscription(pkg);
				  		} else {
							// LessonActivity receives the topic, lesson file, navigation name and
							// the current query.
							Intent myIntent = new Intent(SearchTopicsActivity.this, LessonActivity.class);
						
							myIntent.putExtra("topic_name", sr.topic);
							myIntent.putExtra("lesson_file", sr.filePath);
							myIntent.putExtra("navFileName", sr.navFileName);
							myIntent.putExtra("query", query);
							startActivity(myIntent);
				  		}
				  	} else {
						Intent myIntent = new Intent(SearchTopicsActivity.this, LessonActivity.class);

						myIntent.putExtra("topic_name", sr.topic);
						myIntent.putExtra("lesson_file", sr.filePath);
						myIntent.putExtra("navFileName", sr.navFileName);
						myIntent.putExtra("query", query);
						startActivity(myIntent);
				  	}
				}
				
			}
		});
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		// The animation stays until onPostExecute removes imageAnim, after this first search with
		// the intent's query.
		startLoadingAnimation(relativeLayout, layoutParams);
		new ShowSearchResultsTask().execute(query);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If no search ever opened the index, these fields are still null; the resulting exception
		// is caught and logged here.
		try {
			searcher.close();
			reader.close();
		} catch (Exception ex) {
			Log.e(TAG, "Error closing index", ex);
		}
	}


	private void renderListView(ListView listView) {
		// The same ListView is added after every search, and adding a view that already has a
		// parent throws, so the old one is removed first.
		listContainer.removeAllViews();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 makes the list take the space left in the container.
		layoutParams.weight = 1;
		listContainer.addView(listView, layoutParams);
		
		setCustomTitle("Search Results");
	}

	/**
	 * One search hit; content holds an HTML snippet with the matched terms marked.
	 */
	class SearchResult {
		public String section;
		public String topic;
		public String filePath;
		public String pkg;
		public String navFileName;
		public String content;
	}

	/**
	 * getView is overridden, so the layout ids passed to super are not used to draw rows.
	 */
	protected class ContentAdapter extends ArrayAdapter<SearchResult> {
		private ArrayList items;

		public ContentAdapter(Context context, ArrayList<SearchResult> items) {
			super(context, R.layout.nav_list_item, R.id.name_txt, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as-is; every branch below resets the lock icons so stale
			// values from an earlier row do not show.
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.search_list_item, null);
			}
			SearchResult searchResult = (SearchResult) items.get(position);
			if (searchResult != null) {	
				TextView tt = (TextView) v.findViewById(R.id.search_title_txt);
				tt.setText(searchResult.section + " - " + searchResult.topic);
				TextView tt1 = (TextView) v.findViewById(R.id.search_details_txt);
				// content is highlighter output with matched terms wrapped in <B> tags, so it is
				// rendered as HTML.
				tt1.setText(Html.fromHtml(searchResult.content));

				ImageView premiumLockIcon = (ImageView) v.findViewById(R.id.sr_premium_lock_icon);
				ImageView premiumUnlockIcon = (ImageView) v.findViewById(R.id.sr_premium_unlock_icon);
				ImageView premiumLockIcon2 = (ImageView) v.findViewById(R.id.sr_premium_lock_icon2);
				ImageView premiumUnlockIcon2 = (ImageView) v.findViewById(R.id.sr_premium_unlock_icon2);
				TextView premiumDate = (TextView) v.findViewById(R.id.sr_premium_content_date);

				String pkg = searchResult.pkg;
				
				// A pkg ending in "2" uses the second icon pair; otherwise the first. At most one
				// of the four icons is visible, for example an active "x2" shows only
				// premiumUnlockIcon2.
				if ((pkg != null) && (pkg.length() > 0)) {
					if (isPkgActive(pkg, false)) {
						if (pkg.endsWith("2")) {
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
					} else {
						if (pkg.endsWith("2")) {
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
					// remove the lock regardless
					premiumLockIcon.setVisibility(View.GONE);
					premiumUnlockIcon.setVisibility(View.GONE);
					premiumLockIcon2.setVisibility(View.GONE);
					premiumUnlockIcon2.setVisibility(View.GONE);
	  				premiumDate.setVisibility(View.GONE);
				}
				
			}
			return v;
		}
	}
	/**
	 * Runs the search off the UI thread, then fills searchResults, which the adapter reads directly.
	 * Before searching, it may start an index rebuild for this navigation data.
	 */
	private class ShowSearchResultsTask extends AsyncTask<String, Integer, Void> {
		/** The hits found, handed to searchResults on the UI thread. */
		ArrayList<SearchResult> found = new ArrayList<SearchResult>();

		@Override
		protected Void doInBackground(String... params) {			
			// Preferences private to this activity hold, per navigation name, whether the index
			// was built and for which version.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			boolean initialized = prefs.getBoolean("index."+navMetaData.getName(), false);
			String version = prefs.getString("index."+navMetaData.getName() + ".version", "");
			// A rebuild starts when this index was never marked built, or when the stored version
			// differs from the current one (stored "3", current "4"). The keys are "index.<name>"
			// and "index.<name>.version".
			// The index is marked built only when the build succeeded, so a failed one runs again.
			if ((!initialized || !version.equals(navMetaData.getVersion())) && new CreateIndexTask(storage, navMetaData).execute()) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("index."+navMetaData.getName(), true);
				edit.putString("index."+navMetaData.getName()+".version", navMetaData.getVersion());
				edit.commit();
			}

			// Only the first run opens the index; later runs reuse the open searcher.
			if (reader==null) {
				try {
					reader = IndexReader.open(FSDirectory.open(storage.getDir("index/" + indexName, true)));
					searcher = new IndexSearcher(reader);
					// The analyzer and parser both use Lucene 3.1 behavior, and the same analyzer
					// later re-tokenizes content for highlighting.
					analyzer = new StandardAnalyzer(Version.LUCENE_31);
					parser = new MultiFieldQueryParser(Version.LUCENE_31, fields, analyzer);
				} catch (Exception ex) {
					Log.e(TAG, "error opening index", ex);
				}
			}
			try {
			    // The task parses the query field, not params[0]; both handlers assign query
			    // before calling execute, so the two match.
			    Query q = parser.parse(query);
			    System.out.println("Searching for: " + q);
	
			    // At most the 20 highest-scoring documents are returned.
			    TopDocs results = searcher.search(q, 20);
			    ScoreDoc[] hits = results.scoreDocs;
	
			    SimpleHTMLFormatter htmlFormatter = new SimpleHTMLFormatter();
			    Highlighter highlighter = new Highlighter(htmlFormatter, new QueryScorer(q));

			    for (int i = 0; i < hits.length; i++) {
				    Document doc = searcher.doc(hits[i].doc);
				    String section = doc.get("section");
				    String topic = doc.get("topic");
				    String filePath = doc.get("filepath");
				    String pkg = doc.get("pkg");
				    String content = doc.get("contents");
				    
				    String navFileName = navMetaData.getName();
				    StringBuffer buff = new StringBuffer();
				    // TokenSources uses a stored term vector for contents when one exists and
				    // otherwise re-analyzes the stored text with the analyzer.
				    TokenStream tokenStream = TokenSources.getAnyTokenStream(searcher.getIndexReader(), hits[i].doc, "contents", analyzer);
				    // Up to 10 unmerged fragments come back, best first.
				    TextFragment[] frag = highlighter.getBestTextFragments(tokenStream, content, false, 10);
				    // At most two fragments are kept, and fragments scoring 0 are skipped, joined
				    // by " ... ". For example, 5 fragments give two pieces, "a <B>x</B> b ... c
				    // <B>x</B>".
				    int max = frag.length > 2 ? 2 : frag.length;
				    for (int j = 0; j < max; j++) {
				    	if ((frag[j] != null) && (frag[j].getScore() > 0)) {
				    		if (buff.length()>0) {
				    			buff.append(" ... ");
				    		}
				    		buff.append(frag[j].toString());
				    	}
				    }
				    SearchResult sr = new SearchResult();
				    sr.section = section;
				    sr.topic = topic;
				    sr.filePath = filePath;
				    sr.pkg = pkg;
				    sr.navFileName = navFileName;
				    sr.content = buff.toString();
				    found.add(sr);
			    }
				
			} catch (Exception ex) {
				Log.e(TAG, "Error searching for: " + query, ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The shared list is changed only here on the UI thread, and notifyDataSetChanged
			// follows, so the adapter never sees a change from the background thread.
			searchResults.clear();
			searchResults.addAll(found);
			((ContentAdapter) searchResultsListView.getAdapter()).notifyDataSetChanged();
			relativeLayout.removeView(imageAnim);
			listContainer.setVisibility(View.VISIBLE);
			
			renderListView(searchResultsListView);
		}
	}
}
