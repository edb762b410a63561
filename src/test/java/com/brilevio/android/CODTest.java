/*
 * Exercises the cash-on-delivery screen reached from a premium lesson's subscription dialog. The
 * tests cover prices by duration and by checked packages, checks on the address form, the order
 * sent to the back end, and the user details stored locally. openCod and fillAddress give each
 * test the same starting screen and address. Tests that make no order with the server stop it
 * first, so a purchase there takes the failure branch.
 */
package com.brilevio.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilevio.android.aieeeprep.R;
import com.brilevio.android.base.DataHelper;
import com.brilevio.android.base.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import static com.brilevio.android.HomeTest.follow;
import static com.brilevio.android.RegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CODTest {

    @Test
    public void anOrderIsTakenByTheServerAndTheDetailsAreStored() throws Exception {
        // The order goes to the back end, whose log is read below, so it has to be running.
        Backend.start();
        CODActivity cod = openCod();
        cod.findViewById(R.id.btn_continue).performClick();
        assertEquals(View.VISIBLE, cod.findViewById(R.id.captureDetails).getVisibility());
        // The name is prefilled from the user that HomeTest.storeUser saved on the way to home.
        assertEquals("Ravi", text(cod, R.id.postal_fullName));
        // A unique address each run ties the log check below to this order, not to one logged
        // earlier by the same back-end process.
        String email = "ravi" + System.nanoTime() + "@mail.example";
        fillAddress(cod, email);
        cod.findViewById(R.id.btn_PurChase).performClick();

        // The purchase completes off the main thread, so the test polls until the success alert's
        // title appears.
        waitFor(() -> "Thank you!!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        String log = new String(Files.readAllBytes(Paths.get("target/backend.log")));
        // Passing the log as the message prints it when the check fails; the package ids appear
        // comma-terminated and the duration as months=3.
        assertTrue(log, log.contains("email=" + email) && log.contains("itemId=physics_premium,mock_tests_2,") && log.contains("months=3"));
        // Reading the user back shows the order also updated the stored row with the typed email
        // and pin code.
        DataHelper users = new DataHelper(cod);
        User stored = users.getUserDetails();
        users.closeDB();
        assertEquals(email, stored.getEmailId());
        assertEquals("560001", stored.getPinCode());
    }

    @Test
    public void chargesFollowTheDurationAndThePackagesChecked() throws Exception {
        Backend.stop();
        CODActivity cod = openCod();
        // Worked charges: the default duration gives 600 with free delivery; the first duration
        // gives 200 plus a 55 charge, INR 255; unchecking the first package takes 100 off, INR
        // 155.
        assertEquals("600", text(cod, R.id.sub_Charges));
        assertEquals("Free", text(cod, R.id.cod_charges));
        assertEquals("INR 600", text(cod, R.id.total_charges));

        ((Spinner) cod.findViewById(R.id.sp_Duration)).setSelection(0);
        // setSelection delivers its callback through the main looper, so it is idled before the
        // charges are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("200", text(cod, R.id.sub_Charges));
        assertEquals("55", text(cod, R.id.cod_charges));
        assertEquals("INR 255", text(cod, R.id.total_charges));

        LinearLayout boxes = (LinearLayout) ((LinearLayout) cod.findViewById(R.id.cod_chargesLyt)).getChildAt(0);
        ((CheckBox) boxes.getChildAt(0)).setChecked(false);
        // The total is read straight after the uncheck with no idle, so the change applies at
        // once.
        assertEquals("INR 155", text(cod, R.id.total_charges));
        ((CheckBox) boxes.getChildAt(1)).setChecked(false);
        cod.findViewById(R.id.btn_continue).performClick();
        // With no package checked, continue is refused with a toast and the price layout stays
        // shown.
        assertEquals("Please select the package", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, cod.findViewById(R.id.showpriceLayout).getVisibility());
    }

    @Test
    public void missingOrBadDetailsAreRefusedAndBackReturnsToThePackages() throws Exception {
        // The stopped back end makes the final purchase fail, which yields the failure alert.
        Backend.stop();
        CODActivity cod = openCod();
        cod.findViewById(R.id.btn_continue).performClick();
        fillAddress(cod, "ravi@mail.example");
        ((EditText) cod.findViewById(R.id.postal_pincode)).setText("");
        // The form is checked on every click: an empty pin code gives the generic alert, and once
        // it is filled a malformed email gives its own alert.
        cod.findViewById(R.id.btn_PurChase).performClick();
        assertEquals("Please fill the details correctly.", NavTest.alertMessage());

        ((EditText) cod.findViewById(R.id.postal_pincode)).setText("560001");
        ((EditText) cod.findViewById(R.id.postal_Email)).setText("ravi@mail");
        cod.findViewById(R.id.btn_PurChase).performClick();
        assertEquals("Please enter email address correctly.", NavTest.alertMessage());

        ((EditText) cod.findViewById(R.id.postal_Email)).setText("ravi@mail.example");
        cod.findViewById(R.id.btn_PurChase).performClick();
        // The failed purchase reports asynchronously, so the test polls for its alert.
        waitFor(() -> "Purchase failed .".equals(NavTest.alertMessage()));

        // Back from the details step returns to the package list rather than leaving the screen.
        cod.onBackPressed();
        assertEquals(View.VISIBLE, cod.findViewById(R.id.showpriceLayout).getVisibility());
        assertEquals(View.GONE, cod.findViewById(R.id.captureDetails).getVisibility());
    }

    @Test
    public void withNoUserStoredBackFromTheShippingStepStoresTheDetails() throws Exception {
        // Built straight from an intent without storeUser, so no user is stored; back from the
        // shipping step then stores what was typed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CODActivity.class).putExtra("pkg", "physics_premium");
        CODActivity cod = Robolectric.buildActivity(CODActivity.class, intent).setup().get();
        cod.findViewById(R.id.btn_continue).performClick();
        ((EditText) cod.findViewById(R.id.postal_fullName)).setText("Asha");
        cod.onBackPressed();
        assertEquals(View.VISIBLE, cod.findViewById(R.id.showpriceLayout).getVisibility());
        DataHelper users = new DataHelper(cod);
        assertEquals("Asha", users.getUserDetails().getName());
        users.closeDB();
    }

    /** Follows a premium lesson's subscription dialog to Cash on delivery. */
    static CODActivity openCod() throws Exception {
        // Row 0 opens the first section, and row 3 is a premium topic whose tap raises the
        // subscription dialog instead of a lesson.
        NavActivity nav = NavTest.openNav(R.id.learning_material);
        NavTest.list(nav).performItemClick(null, 0, 0);
        NavTest.list(nav).performItemClick(null, 3, 3);
        Dialog subscription = ShadowDialog.getLatestDialog();
        subscription.findViewById(R.id.btn_cashOnDelivery).performClick();
        CODActivity cod = (CODActivity) follow(shadowOf(nav).getNextStartedActivity());
        // Idling runs work the screen posted while starting, before the caller reads its charges.
        shadowOf(Looper.getMainLooper()).idle();
        return cod;
    }

    static void fillAddress(CODActivity cod, String email) {
        ((EditText) cod.findViewById(R.id.postal_Email)).setText(email);
        ((EditText) cod.findViewById(R.id.postal_mobileNo)).setText("9800000000");
        ((EditText) cod.findViewById(R.id.postal_addressline1)).setText("12 MG Road");
        ((EditText) cod.findViewById(R.id.postal_addressline2)).setText("Shivajinagar");
        ((EditText) cod.findViewById(R.id.city_auto)).setText("Bengaluru");
        ((EditText) cod.findViewById(R.id.postal_pincode)).setText("560001");
    }

    static String text(CODActivity cod, int id) {
        return ((TextView) cod.findViewById(id)).getText().toString();
    }
}
