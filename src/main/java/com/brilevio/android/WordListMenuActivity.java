/*
 * Shows a menu of 27 buttons that each open WordListActivity on the same word list file, either
 * unfiltered or filtered by one starting letter, plus a checkbox whose state is passed along as a
 * random flag. The checkbox listener writes the activity's random field, and each button's
 * StartLetterListener reads that field only when clicked. As a result, the value sent is whatever
 * the checkbox last set, not its state when the buttons were wired.
 */
package com.brilevio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;

public class WordListMenuActivity extends BaseActivity{

	/**
	 * Starts true and changes only through the checkbox listener. Until the box is toggled, every
	 * launch sends true, whatever the box displays.
	 */
	boolean random = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Must run before the findViewById calls below. Without the layout they return null, and
		// the first setOnClickListener call throws NullPointerException.
		setContentView(R.layout.wordlist);
		

		setCustomTitle(R.string.wordlist);
		CheckBox randomCheckBox = (CheckBox) findViewById(R.id.start_random);
		
		// Nothing is launched here; the new state only takes effect on the next button click.
		randomCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				random = isChecked;
				
			}
		});
		
		
		// start_alpha sends an empty prefix; start_a to start_z each send one lowercase letter.
		// All 27 buttons share the launch code in StartLetterListener.
		Button start_alpha = (Button) findViewById(R.id.start_alpha);
		start_alpha.setOnClickListener(new StartLetterListener(""));
		
		Button start_a = (Button) findViewById(R.id.start_a);
		start_a.setOnClickListener(new StartLetterListener("a"));
		
		Button start_b = (Button) findViewById(R.id.start_b);
		start_b.setOnClickListener(new StartLetterListener("b"));
		
		Button start_c = (Button) findViewById(R.id.start_c);
		start_c.setOnClickListener(new StartLetterListener("c"));
		
		Button start_d = (Button) findViewById(R.id.start_d);
		start_d.setOnClickListener(new StartLetterListener("d"));
		
		Button start_e = (Button) findViewById(R.id.start_e);
		start_e.setOnClickListener(new StartLetterListener("e"));
		
		Button start_f = (Button) findViewById(R.id.start_f);
		start_f.setOnClickListener(new StartLetterListener("f"));
		
		Button start_g = (Button) findViewById(R.id.start_g);
		start_g.setOnClickListener(new StartLetterListener("g"));
		
		Button start_h = (Button) findViewById(R.id.start_h);
		start_h.setOnClickListener(new StartLetterListener("h"));
		
		Button start_i = (Button) findViewById(R.id.start_i);
		start_i.setOnClickListener(new StartLetterListener("i"));
		
		Button start_j = (Button) findViewById(R.id.start_j);
		start_j.setOnClickListener(new StartLetterListener("j"));
		
		Button start_k = (Button) findViewById(R.id.start_k);
		start_k.setOnClickListener(new StartLetterListener("k"));
		
		Button start_l = (Button) findViewById(R.id.start_l);
		start_l.setOnClickListener(new StartLetterListener("l"));
		
		Button start_m = (Button) findViewById(R.id.start_m);
		start_m.setOnClickListener(new StartLetterListener("m"));
		
		Button start_n = (Button) findViewById(R.id.start_n);
		start_n.setOnClickListener(new StartLetterListener("n"));
		
		Button start_o = (Button) findViewById(R.id.start_o);
		start_o.setOnClickListener(new StartLetterListener("o"));
		
		Button start_p = (Button) findViewById(R.id.start_p);
		start_p.setOnClickListener(new StartLetterListener("p"));
		
		Button start_q = (Button) findViewById(R.id.start_q);
		start_q.setOnClickListener(new StartLetterListener("q"));
		
		Button start_r = (Button) findViewById(R.id.start_r);
		start_r.setOnClickListener(new StartLetterListener("r"));
		
		Button start_s = (Button) findViewById(R.id.start_s);
		start_s.setOnClickListener(new StartLetterListener("s"));
		
		Button start_t = (Button) findViewById(R.id.start_t);
		start_t.setOnClickListener(new StartLetterListener("t"));
		
		Button start_u = (Button) findViewById(R.id.start_u);
		start_u.setOnClickListener(new StartLetterListener("u"));
		
		Button start_v = (Button) findViewById(R.id.start_v);
		start_v.setOnClickListener(new StartLetterListener("v"));
		
		Button start_w = (Button) findViewById(R.id.start_w);
		start_w.setOnClickListener(new StartLetterListener("w"));
		
		Button start_x = (Button) findViewById(R.id.start_x);
		start_x.setOnClickListener(new StartLetterListener("x"));
		
		Button start_y = (Button) findViewById(R.id.start_y);
		start_y.setOnClickListener(new StartLetterListener("y"));
		
		Button start_z = (Button) findViewById(R.id.start_z);
		start_z.setOnClickListener(new StartLetterListener("z"));
		
	}
	
	/**
	 * Inner rather than static, so onClick can read the enclosing activity's current random field.
	 * Each instance keeps the prefix it was built with.
	 */
	class StartLetterListener implements View.OnClickListener{
		
		/**
		 * The default is always replaced by the constructor argument, which for the alpha button
		 * is itself empty.
		 */
		String startingWith = "";
		
		public StartLetterListener(String startingWith) {
			this.startingWith = startingWith;
		}
		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(getApplicationContext(),WordListActivity.class);
        	// Every button sends the same file name; only the prefix and the random flag differ
        	// between launches.
        	myIntent.putExtra("wordlist_file", "wordlist.txt");
        	myIntent.putExtra("starting_with", startingWith);
        	// Read at click time, so toggling the checkbox after setup still changes what the next
        	// launch sends.
        	myIntent.putExtra("random", random);
        	startActivity(myIntent);
		}
	};
}
