/*
 * Tests the registration screen that AieeeMainActivity shows on first start, against the local
 * backend that @Before starts. launch builds the activity and idles the main looper so work it
 * posts has run, fill types a complete valid form, and storedUser reads the saved user back from
 * DataHelper. waitFor is the polling helper the other test classes also use to await background
 * results, and waitForNextActivity builds on it.
 */
package com.brilevio.android;

import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.brilevio.android.aieeeprep.AieeeMainActivity;
import com.brilevio.android.aieeeprep.MainActivity;
import com.brilevio.android.aieeeprep.R;
import com.brilevio.android.base.DataHelper;
import com.brilevio.android.base.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The server is started before every test, because registration and the redirect flows need
     * it.
     */
    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void firstStartShowsTheRegistrationFormAndStateFillsCities() {
        AieeeMainActivity activity = launch();

        for (int id : new int[] {R.id.fullName, R.id.regEmail, R.id.regPass, R.id.mobileNo, R.id.exam, R.id.register}) {
            assertNotNull(activity.findViewById(id));
        }
        AutoCompleteTextView state = activity.findViewById(R.id.reg_states);
        assertEquals(activity.getResources().getStringArray(R.array.state_array).length, state.getAdapter().getCount());

        state.setText("Tamil Nadu");
        // Calling the item-click listener with position 0 chooses the state without a popup, which
        // fills the city field's adapter with that state's cities, first Chennai for Tamil Nadu.
        state.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ListAdapter cities = ((AutoCompleteTextView) activity.findViewById(R.id.city)).getAdapter();
        assertEquals("Chennai", cities.getItem(0));
    }

    @Test
    public void registerStoresTheHandleFromTheServerAndOpensMainActivity() throws Exception {
        AieeeMainActivity activity = launch();
        // The unique address keeps the server from rejecting it as already registered on a later
        // run.
        fill(activity, "Asha Rao", "asha" + System.nanoTime() + "@mail.example");
        activity.findViewById(R.id.register).performClick();

        Intent next = waitForNextActivity(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        User user = storedUser();
        assertEquals("Asha Rao", user.getName());
        // The handle must begin with the email's "asha" prefix and end in at least two digits.
        assertTrue(user.getHandle(), user.getHandle().matches("asha\\d+\\d"));
    }

    @Test
    public void storedUserGoesStraightToSplashAndMainActivity() {
        // With a user already stored, launch skips the form entirely: no register button exists,
        // and MainActivity starts at once.
        HomeTest.storeUser();

        AieeeMainActivity activity = launch();
        assertNull(activity.findViewById(R.id.register));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachEmptyOrMalformedFieldShowsItsError() {
        AieeeMainActivity activity = launch();
        int[] fields = {R.id.fullName, R.id.regEmail, R.id.regPass, R.id.mobileNo, R.id.reg_states, R.id.city, R.id.exam};
        String[] values = {"Asha", "asha@mail.example", "secret", "9876543210", "Kerala", "Kochi", "2027"};
        // Each pass submits the form while field i and every later field are still empty, asserts
        // an error on field i, then fills it. So the fields are checked in this order.
        for (int i = 0; i < fields.length; i++) {
            activity.findViewById(R.id.register).performClick();
            EditText field = activity.findViewById(fields[i]);
            assertNotNull("no error on field " + i, field.getError());
            // A malformed email gets its own message, separate from the empty-field error.
            if (fields[i] == R.id.regEmail) {
                field.setText("not-an-address");
                activity.findViewById(R.id.register).performClick();
                assertEquals("Enter valid email address !", field.getError().toString());
            }
            // The error is cleared before the valid value is typed, so no stale error stays on the
            // form.
            field.setError(null);
            field.setText(values[i]);
        }
        // The last value is typed but the form is never submitted again, so no activity may have
        // started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedRegistrationFailsAndAStoppedServerShowsTheConnectivityAlert() throws Exception {
        String email = "taken" + System.nanoTime() + "@mail.example";
        // The address is registered directly with the server first, so the app's attempt below is
        // refused as a duplicate.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://member.learning-portal.example/registerUserAndroid.jsp").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("fullname=X&email=" + email + "&password=p&mobile=1&state=Goa&city=Panaji&exam=2027").getBytes());
        }
        assertEquals(200, connection.getResponseCode());

        AieeeMainActivity activity = launch();
        fill(activity, "Other", email);
        activity.findViewById(R.id.register).performClick();
        waitFor(() -> "Registration failed ".equals(ShadowToast.getTextOfLatestToast()));
        // A refused registration must leave no user stored.
        assertNull(storedUser());

        // Stopping the server turns the same click into the connectivity alert instead of the
        // failure toast.
        Backend.stop();
        activity.findViewById(R.id.register).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.no_connectivity)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static AieeeMainActivity launch() {
        AieeeMainActivity activity = Robolectric.buildActivity(AieeeMainActivity.class).setup().get();
        // Idling runs work the activity posted during setup, such as the redirect when a user is
        // already stored.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void fill(AieeeMainActivity activity, String name, String email) {
        ((EditText) activity.findViewById(R.id.fullName)).setText(name);
        ((EditText) activity.findViewById(R.id.regEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.regPass)).setText("secret");
        ((EditText) activity.findViewById(R.id.mobileNo)).setText("9876543210");
        ((EditText) activity.findViewById(R.id.reg_states)).setText("Kerala");
        ((EditText) activity.findViewById(R.id.city)).setText("Kochi");
        ((EditText) activity.findViewById(R.id.exam)).setText("2027");
    }

    private static User storedUser() {
        DataHelper dataHelper = new DataHelper(RuntimeEnvironment.getApplication());
        // The database is closed in finally even when reading the user throws, and null means no
        // user has been saved.
        try {
            return dataHelper.getUserDetails();
        } finally {
            dataHelper.closeDB();
        }
    }

    private static Intent waitForNextActivity(AieeeMainActivity activity) throws InterruptedException {
        // The one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes the intent it returns, so polling again would lose it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Polls up to 200 times, idling the main looper and then sleeping 50 ms, so a condition gets
     * about 200 × 50 ms = 10 s before an AssertionError fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The check runs after each idle, so results the looper delivers are seen before the
            // next sleep.
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }
}
