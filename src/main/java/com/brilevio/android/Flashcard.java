/*
 * Flash card view that inflates its card layout into itself and fills the question and answer
 * panes from the constructor arguments. It starts with the question visible. A click runs a
 * Flip3dAnimation between the panes around the card's center, reversed when the question pane is
 * hidden.
 */
package com.brilevio.android;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevio.android.animation.Flip3dAnimation;
import com.brilevio.android.base.R;

/**
 * Custom view for flash card.  Shows the front of a simple flash card.  Click to animate the flip. 
 * 
 */
public class Flashcard extends LinearLayout implements View.OnClickListener {
	
	   private static final String LOG_TAG = "Flashcard";
	   
       public Flashcard(Context context, String question, String answer,
    		   String pos, String usage, String pronunciation) {
       
               // Inflating must come before initialize, which looks up the inflated child views.
               super(context);
               LayoutInflater.from(context).inflate(R.layout.wordlist_card, this, true);
               setOnClickListener(this);
               initialize(question,answer,pos,usage,pronunciation);
               showQuestion();
       }

       
       /**
        * Called when user clicks on a flash card.  Simply animate the flip.
        */
       public void onClick(View v) {
    	   
    	   View question = findViewById(R.id.questionView);
    	   View answer = findViewById(R.id.answerView);
           
           // The pivot is the card's measured center, which is zero before the first layout pass.
           final int centerX = getWidth() / 2;
           final int centerY = getHeight() / 2;
           
       	   Flip3dAnimation rotation =
       		   new Flip3dAnimation(question, answer, centerX, centerY);
           // When the question pane is gone, the answer is showing, so the flip runs in reverse.
           if (findViewById(R.id.questionView).getVisibility() == View.GONE) {
        	   rotation.reverse();
           }
           startAnimation(rotation);
           TextView qtv = (TextView)findViewById(R.id.questionText);
           Log.v(LOG_TAG, "Question: " + qtv.getText());
       }
       
       /**
        * Switches panes immediately, with no animation.
        */
       public void showQuestion() {
           findViewById(R.id.questionView).setVisibility(View.VISIBLE);
           findViewById(R.id.answerView).setVisibility(View.GONE);    	   
       }
       
       public void showAnswer() {
           findViewById(R.id.questionView).setVisibility(View.GONE);
           findViewById(R.id.answerView).setVisibility(View.VISIBLE);          	   
       }
       
       /**
        * The question also serves as the headline word on the answer side. This can be called
        * again to refill an existing card.
        */
       public void initialize(String question, String answer,
    		   String pos, String usage, String pronunciation) {
    	   TextView ans_word = (TextView)findViewById(R.id.answerWord);
    	   TextView ans_pos = (TextView)findViewById(R.id.answerPos);
    	   TextView ans_answer = (TextView)findViewById(R.id.answerMeaning);
    	   TextView ans_usage = (TextView)findViewById(R.id.answerUsage);
           TextView qtv = (TextView)findViewById(R.id.questionText);
           qtv.setText(question);
           ans_word.setText(question);
           ans_pos.setText(pos);
           ans_answer.setText(answer);
           ans_usage.setText(usage);
           
       }
}
