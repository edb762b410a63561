package com.brilevio.android;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.brilevio.android.aieeeprep.AieeeMainActivity;
import com.brilevio.android.aieeeprep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void firstStartShowsTheRegistrationFormAndStateFillsCities() {
        AieeeMainActivity activity = Robolectric.buildActivity(AieeeMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[] {R.id.fullName, R.id.regEmail, R.id.regPass, R.id.mobileNo, R.id.exam, R.id.register}) {
            assertNotNull(activity.findViewById(id));
        }
        AutoCompleteTextView state = activity.findViewById(R.id.reg_states);
        assertEquals(activity.getResources().getStringArray(R.array.state_array).length, state.getAdapter().getCount());

        state.setText("Tamil Nadu");
        state.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ListAdapter cities = ((AutoCompleteTextView) activity.findViewById(R.id.city)).getAdapter();
        assertEquals("Chennai", cities.getItem(0));
    }
}
