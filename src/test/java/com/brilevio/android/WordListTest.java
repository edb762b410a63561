/*
 * Checks the word-list flash cards. WordListMenuActivity's letter buttons start WordListActivity
 * with the list file, the starting letter and a 'random' flag that is true by default. card()
 * reads a text from the ViewFlipper's current card. One test walks the 'b' words in order,
 * wrapping at both ends, and checks that the static word cache keeps no reference to the activity;
 * the other taps a card to flip it to its answer and back.
 */
package com.brilevio.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilevio.android.aieeeprep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.brilevio.android.HomeTest.follow;
import static com.brilevio.android.RegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordListTest {

    @Test
    public void aLetterShowsItsWordsInOrderAndWrapsAtTheEnds() throws Exception {
        WordListMenuActivity menu = Robolectric.buildActivity(WordListMenuActivity.class).setup().get();
        menu.findViewById(R.id.start_a).performClick();
        assertTrue(shadowOf(menu).getNextStartedActivity().getBooleanExtra("random", false));
        ((CheckBox) menu.findViewById(R.id.start_random)).setChecked(false);
        // start_random was unchecked first, so the 'b' words come in list order: benign, bolster,
        // brevity.
        menu.findViewById(R.id.start_b).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals("wordlist.txt", intent.getStringExtra("wordlist_file"));
        assertEquals("b", intent.getStringExtra("starting_with"));

        WordListActivity cards = (WordListActivity) follow(intent);
        // Polls until the first 'b' word shows before clicking through.
        waitFor(() -> "benign".equals(card(cards, R.id.questionText)));
        cards.findViewById(R.id.next_word).performClick();
        assertEquals("bolster", card(cards, R.id.questionText));
        cards.findViewById(R.id.next_word).performClick();
        assertEquals("brevity", card(cards, R.id.questionText));
        // brevity has no usage, so answerUsage holds an empty string.
        assertEquals("", card(cards, R.id.answerUsage));
        cards.findViewById(R.id.next_word).performClick();
        // Next after the last word wraps to benign, and prev from benign wraps back to brevity.
        assertEquals("benign", card(cards, R.id.questionText));
        cards.findViewById(R.id.prev_word).performClick();
        assertEquals("brevity", card(cards, R.id.questionText));
        // the cached words outlive the screen, and hold none of it
        Object word = WordListActivity.wordListMap.values().iterator().next().firstEntry().getValue().values().iterator().next();
        // Reads every declared field of that one cached word, private ones included, and asserts
        // that none is the activity. Only the direct fields of a single word are checked.
        for (Field field : word.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            assertNotSame(cards, field.get(word));
        }
    }

    @Test
    public void aTapFlipsTheCardToItsAnswerAndBack() throws Exception {
        WordListMenuActivity menu = Robolectric.buildActivity(WordListMenuActivity.class).setup().get();
        menu.findViewById(R.id.start_e).performClick();
        WordListActivity cards = (WordListActivity) follow(shadowOf(menu).getNextStartedActivity());
        waitFor(() -> "ephemeral".equals(card(cards, R.id.questionText)));
        // The card view is taken once; both taps and all visibility checks use this same view.
        View card = ((ViewFlipper) cards.findViewById(R.id.cardFlipper)).getCurrentView();

        card.performClick();
        // A second of looper time runs what the tap queued before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, card.findViewById(R.id.answerView).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.questionView).getVisibility());
        // card() finds answerMeaning within the current card whatever its visibility, so the
        // answer texts can be read here.
        assertEquals("lasting a very short time", card(cards, R.id.answerMeaning));
        assertEquals("adj", card(cards, R.id.answerPos));

        card.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, card.findViewById(R.id.questionView).getVisibility());
    }

    /** A text on the card that shows now. */
    static String card(WordListActivity cards, int id) {
        // The search covers only the flipper's current child, so texts on cards that are not shown
        // are never read.
        View card = ((ViewFlipper) cards.findViewById(R.id.cardFlipper)).getCurrentView();
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
