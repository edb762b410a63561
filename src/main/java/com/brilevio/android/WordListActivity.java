/*
 * Shows a word list as flashcards that the user steps through with next and previous buttons. A
 * background task reads a tab-separated asset file into a per-letter map of words, cached
 * statically by file name, then builds the list in use. That list holds the words of one starting
 * letter if that letter is requested and present, otherwise all words, sorted and optionally
 * shuffled. The ViewFlipper holds two Flashcard views; each step fills the hidden one with the
 * word at the new index and flips to it. onPostExecute reveals the cards and calls nextCard, which
 * moves the index from -1 to the first word.
 */
package com.brilevio.android;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * This is the main class for learning a word list. It shows a simple activity
 * where the words are shown like flashcards only.
 */

public class WordListActivity extends BaseActivity {

	/**
	 * Shared by all instances: maps a word list file name to a map from first letter to that
	 * letter's words keyed by word, so a list loaded once stays in memory for later activities.
	 */
	static Map<String, TreeMap<String, Map<String, Word>>> wordListMap = new HashMap<String, TreeMap<String, Map<String, Word>>>();
	TreeMap<String, Map<String, Word>> wordMap;

	/**
	 * Assigned only when no letter filter applies.
	 */
	Map<String, Map<String, Word>> wordMapInUse;
	List<Word> wordListInUse = new ArrayList<Word>();
	boolean random;
	String wordlistFile;
	String startingWith;
	/**
	 * Starts at -1 so that the first nextCard lands on index 0.
	 */
	int currentCardIndex = -1;
	LinearLayout flipperLayout;

	private static final String LOG_TAG = "WordListActivity";

	/**
	 * Advances the index with wrap-around (for size 3: 0, 1, 2, then 0 again), fills the card that
	 * is not displayed, and slides it in from the right. With two children, (current + 1) % 2
	 * always picks the other card.
	 */
	private void nextCard() {
		ViewFlipper cardFlipper = (ViewFlipper) findViewById(R.id.cardFlipper);
		cardFlipper.setOutAnimation(outToLeftAnimation());
		cardFlipper.setInAnimation(inFromRightAnimation());

		int currentIndex = cardFlipper.getDisplayedChild();
		int nextIndex = (currentIndex + 1) % cardFlipper.getChildCount();
		Flashcard nextCard = (Flashcard) cardFlipper.getChildAt(nextIndex);

		currentCardIndex++;
		if (currentCardIndex >= wordListInUse.size()) {
			currentCardIndex = 0;
		}

		// With an empty list, get throws; the exception is logged and the card is shown with
		// whatever text it held before.
		try {
			Word wordObject = wordListInUse.get(currentCardIndex);
			String word = wordObject.getWord();
			String meaning = wordObject.getMeaning();
			String partOfSpeech = wordObject.getPartOfSpeech();
			String usage = wordObject.getUsage();
			String pronunciation = wordObject.getPronunciation();
			nextCard.initialize(word, meaning, partOfSpeech, usage,
					pronunciation);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error initializing the card", e);
		}

		nextCard.showQuestion();
		cardFlipper.showNext();
	}

	/**
	 * Works like nextCard in reverse, and from index 0 it wraps to the last word. Because the
	 * flipper has two children, adding one here also reaches the hidden card.
	 */
	private void prevCard() {
		ViewFlipper cardFlipper = (ViewFlipper) findViewById(R.id.cardFlipper);
		cardFlipper.setOutAnimation(outToRightAnimation());
		cardFlipper.setInAnimation(inFromLeftAnimation());

		int currentIndex = cardFlipper.getDisplayedChild();
		int prevIndex = (currentIndex + 1) % cardFlipper.getChildCount();
		Flashcard prevCard = (Flashcard) cardFlipper.getChildAt(prevIndex);

		currentCardIndex--;
		if (currentCardIndex < 0) {
			currentCardIndex = wordListInUse.size() - 1;
		}

		try {
			Word wordObject = wordListInUse.get(currentCardIndex);
			String word = wordObject.getWord();
			String meaning = wordObject.getMeaning();
			String partOfSpeech = wordObject.getPartOfSpeech();
			String usage = wordObject.getUsage();
			String pronunciation = wordObject.getPronunciation();
			prevCard.initialize(word, meaning, partOfSpeech, usage,
					pronunciation);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error initializing the card", e);
		}

		prevCard.showQuestion();
		cardFlipper.showPrevious();
	}

	private Animation inFromRightAnimation() {
		// Moves X from one full parent width to the right to the resting position over 500 ms,
		// speeding up as it goes; the other three animations differ only in direction.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToLeftAnimation() {
		Animation outToLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outToLeft.setDuration(500);
		outToLeft.setInterpolator(new AccelerateInterpolator());
		return outToLeft;
	}

	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		flipperLayout = (LinearLayout) View.inflate(this,
				R.layout.wordlist_flipper, null);

		ViewFlipper cardFlipper = (ViewFlipper) flipperLayout
				.findViewById(R.id.cardFlipper);
		// The two blank cards let one be shown while the other is filled.
		Flashcard firstCard = new Flashcard(getApplicationContext(), "", "",
				"", "", "");

		cardFlipper.addView(firstCard);
		Flashcard secondCard = new Flashcard(getApplicationContext(), "", "",
				"", "", "");
		cardFlipper.addView(secondCard);

		View.OnClickListener nextListener = new View.OnClickListener() {
			public void onClick(View v) {
				nextCard();
			}
		};
		View.OnClickListener prevListener = new View.OnClickListener() {
			public void onClick(View v) {
				prevCard();
			}
		};
		Button prev = (Button) flipperLayout.findViewById(R.id.prev_word);
		prev.setOnClickListener(prevListener);
		Button next = (Button) flipperLayout.findViewById(R.id.next_word);
		next.setOnClickListener(nextListener);
		// getExtras must be non-null; wordlist_file names an asset, starting_with is a letter
		// filter, and random defaults to false.
		wordlistFile = getIntent().getExtras().getString("wordlist_file");
		startingWith = getIntent().getExtras().getString("starting_with");
		this.random = getIntent().getExtras().getBoolean("random", false);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		startLoadingAnimation(flipperLayout, layoutParams);
		setCustomTitle(R.string.wordlist);

		// The views are set up before the task runs, because onPostExecute looks them up in
		// flipperLayout.
		new LoadWordListTask().execute();
	}

	/**
	 * Returns the cached map if there is one. Otherwise it registers a new map before reading, so
	 * if reading fails, an empty or partly filled map is what this and later calls for the file
	 * return.
	 */
	private TreeMap<String, Map<String, Word>> loadWordList(String wordlistFile)
			throws IOException {

		TreeMap<String, Map<String, Word>> wordMap = wordListMap
				.get(wordlistFile);

		if (wordMap == null) {
			wordMap = new TreeMap<String, Map<String, Word>>();
			wordListMap.put(wordlistFile, wordMap);

			AssetManager assetManager = getAssets();
			try {

				InputStream is = assetManager.open(wordlistFile);
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(is));
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					Log.i(LOG_TAG, line);
					// Each line holds word, part of speech, meaning and usage separated by tabs;
					// StringTokenizer merges consecutive tabs, and a "-" field becomes an empty
					// string. For example, "Abate", tab, "v", tab, "to lessen", tab, "-" gives
					// word abate, part of speech v, meaning "to lessen" and empty usage, filed
					// under letter a.
					StringTokenizer tokens = new StringTokenizer(line, "\t");
					if (tokens.countTokens() >= 4) {
						String word = tokens.nextToken().trim().toLowerCase();
						String partOfSpeech = tokens.nextToken().trim()
								.toLowerCase();
						if ("-".equals(partOfSpeech))
							partOfSpeech = "";
						String meaning = tokens.nextToken().trim();
						if ("-".equals(meaning))
							meaning = "";
						String usage = tokens.nextToken().trim();
						if ("-".equals(usage))
							usage = "";
						Word w = new Word(word, partOfSpeech, meaning, usage);
						Log.i("Word found : ", word);
						String letter = word.substring(0, 1);
						Map<String, Word> aWordList = wordMap.get(letter);
						if (aWordList == null) {
							aWordList = new TreeMap<String, Word>();
							wordMap.put(letter, aWordList);
						}
						// A repeated word keeps its first entry.
						if (!aWordList.containsKey(word))
							aWordList.put(word, w);
						else
							Log.e(LOG_TAG,
									"found duplicate word (ignored) : " + word);

					} else
						Log.i(LOG_TAG, "bad word: " + line);
				}
				bufferedReader.close();
				is.close();
			} catch (IOException e) {
				Log.e("Could not read file : " + wordlistFile, e.getMessage());
			}
		}
		return wordMap;
	}



	/**
	 * Holds one entry from the list; the constructor sets the first four fields and leaves
	 * pronunciation unset.
	 */
	static class Word {
		/**
		 * This is the model object that represents the item in the list
		 */
		String word;
		String partOfSpeech;
		String meaning;
		String usage;
		String pronunciation;

		public Word(String word, String partOfSpeech, String meaning,
				String usage) {
			this.word = word;
			this.partOfSpeech = partOfSpeech;
			this.meaning = meaning;
			this.usage = usage;
		}

		public String getWord() {
			return word;
		}

		public void setWord(String word) {
			this.word = word;
		}

		public String getPartOfSpeech() {
			return partOfSpeech;
		}

		public void setPartOfSpeech(String partOfSpeech) {
			this.partOfSpeech = partOfSpeech;
		}

		public String getMeaning() {
			return meaning;
		}

		public void setMeaning(String meaning) {
			this.meaning = meaning;
		}

		public String getUsage() {
			return usage;
		}

		public void setUsage(String usage) {
			this.usage = usage;
		}

		public String getPronunciation() {
			return pronunciation;
		}

		public void setPronunciation(String pronunciation) {
			this.pronunciation = pronunciation;
		}
	}
	/**
	 * Loads and filters the list off the UI thread, then reveals the cards on the UI thread.
	 */
	private class LoadWordListTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... name) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Log.w("Background thread was interrupted", e.getMessage());
			}
			try {
				wordMap = loadWordList(wordlistFile);
			} catch (IOException e) {
				Log.e(LOG_TAG, "error loading the word list", e);
			}

			Map<String, Word> wordMapFinal = new TreeMap<String, Word>();
			// startingWith is lowercased to match the letter keys, and a letter that has no words
			// falls back to the full list.
			if (startingWith != null && startingWith.length() > 0
					&& wordMap.get(startingWith.toLowerCase()) != null) {
				wordMapFinal = wordMap.get(startingWith.toLowerCase());
			} else {
				wordMapInUse = wordMap;
				// Merging every letter's map into one TreeMap puts all words in alphabetical
				// order.
				for (Map<String, Word> wordsOfLetter : wordMapInUse.values())
					wordMapFinal.putAll(wordsOfLetter);
			}
			// Words are appended to wordListInUse rather than replacing its contents.
			wordListInUse.addAll(wordMapFinal.values());

			if (random) {
				Collections.shuffle(wordListInUse);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			flipperLayout.removeView(imageAnim);

			ViewFlipper cardFlipper = (ViewFlipper) flipperLayout
					.findViewById(R.id.cardFlipper);
			LinearLayout buttonLayout = (LinearLayout) flipperLayout
					.findViewById(R.id.buttonLayout);
			cardFlipper.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.VISIBLE);
			nextCard();
		}

	}
}
