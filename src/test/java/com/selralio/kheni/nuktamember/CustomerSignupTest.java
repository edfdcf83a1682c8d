/*
 * Drives the customer sign-up form against the loyalty service reached through
 * StandInRunner.server(). setUp opens CustomerSignup and waits until the country, city and
 * security-question spinners each hold two entries loaded from that service. fill types a complete
 * form and presses submit. Each test then waits for a toast, dialog or stored value and reads
 * server().loyalty to see what was recorded. Names added to the failing set make the matching
 * service calls fail, and tearDown clears that shared set so no failure carries into the next
 * test.
 */
package com.selralio.kheni.nuktamember;

import static com.selralio.kheni.nuktamember.StandInRunner.server;
import static com.selralio.kheni.nuktamember.StandInRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.selralio.kheni.nuktamember.Activity.CustomerSignup;
import com.selralio.kheni.nuktamember.Activity.LoginActivity;
import com.selralio.kheni.nuktamember.Util.TinyDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.server.LoyaltyService;

@RunWith(StandInRunner.class)
public class CustomerSignupTest {
    private CustomerSignup activity;

    @Before
    public void setUp() {
        // server() is called before the activity is built so that it is in place when the
        // activity's start-up requests go out.
        server();
        activity = Robolectric.buildActivity(CustomerSignup.class, new Intent()).setup().get();
        Spinner countries = activity.findViewById(R.id.spnr_country);
        Spinner cities = activity.findViewById(R.id.spnr_city);
        Spinner questions = activity.findViewById(R.id.spnr_security_que);
        // The lists arrive asynchronously, so setUp must wait; reading them immediately would find
        // empty spinners.
        waitFor(() -> countries.getCount() == 2 && questions.getCount() == 2 && cities.getCount() == 2);
    }

    @After
    public void tearDown() {
        // failing belongs to the shared server, not to this test instance, so it has to be emptied
        // explicitly.
        server().loyalty.failing.clear();
    }

    private void fill(String email, String pin) {
        // Ids are stored as decimal strings so that ids and values fit in one String[][]; the loop
        // turns them back into ints with Integer.parseInt. The email and confirm-email fields get
        // the same value so they match.
        String[][] fields = {{"" + R.id.et_govtid, "880011223"}, {"" + R.id.et_fname, "Laila"},
                {"" + R.id.et_lname, "Hassan"}, {"" + R.id.et_email, email}, {"" + R.id.et_cemail, email},
                {"" + R.id.et_street, "Road 12"}, {"" + R.id.et_phone, "36001122"}, {"" + R.id.et_pin, pin},
                {"" + R.id.et_sec_que_ans, "Al Noor"}};
        for (String[] field : fields) {
            ((EditText) activity.findViewById(Integer.parseInt(field[0]))).setText(field[1]);
        }
        ((RadioButton) activity.findViewById(R.id.rb_female)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.rb_english)).setChecked(true);
        // Each fill is one complete submit. Later steps can submit again by clicking only, because
        // the fields keep their text.
        activity.findViewById(R.id.btn_submit_signup).performClick();
    }

    @Test
    public void listsLoadAndCitiesFollowTheCountry() {
        Spinner countries = activity.findViewById(R.id.spnr_country);
        Spinner cities = activity.findViewById(R.id.spnr_city);
        assertEquals("Bahrain", countries.getItemAtPosition(0));
        assertEquals("What is the name of your first school?",
                ((Spinner) activity.findViewById(R.id.spnr_security_que)).getItemAtPosition(0));
        assertEquals("Manama", cities.getItemAtPosition(0));

        // Calls the listener directly with position 1 instead of waiting for the spinner's own
        // selection event. The city list must then reload to the single city of the second
        // country.
        countries.getOnItemSelectedListener().onItemSelected(countries, null, 1, 1);
        waitFor(() -> cities.getCount() == 1 && "Riyadh".equals(cities.getItemAtPosition(0)));
    }

    @Test
    public void registeringGivesACardNumberForTheLoginScreen() {
        fill("laila@members.example", "2468");
        // The check for tv_info_card picks out the result dialog from any other dialog, and it
        // only appears after the server has replied.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_info_card) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The activity stores the new card number under "CardNumberLogin". The same value must be
        // the key of the new customer in the server's customers map.
        String card = new TinyDB(activity).getString("CardNumberLogin");
        assertEquals("Thank you for registering. Your card number is " + card,
                ((TextView) dialog.findViewById(R.id.tv_info_card)).getText().toString());
        assertEquals("Laila", server().loyalty.customers.get(card).firstName);

        // Pressing done must start LoginActivity. Building LoginActivity from that same intent
        // shows that the card number travels in it and is prefilled.
        dialog.findViewById(R.id.btn_done).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(card, ((EditText) login.findViewById(R.id.et_card_no)).getText().toString());
    }

    @Test
    public void takenEmailOrShortPinIsRefused() {
        // This email already belongs to a stored customer, so the submit is refused although the
        // four-digit pin is valid.
        fill("sara@members.example", "2468");
        waitFor(() -> "Email Already Exist!".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh email with a three-digit pin is refused for the pin alone.
        fill("new@members.example", "246");
        waitFor(() -> "Pin can be 4 digits only.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failuresAndMissingChoicesAreReportedAndTheFormStays() {
        // With CustomerRegister failing, the result dialog reads "Please try again". Pressing done
        // must neither start a screen nor finish the activity, so the typed form is kept.
        server().loyalty.failing.add("CustomerRegister");
        fill("noor@members.example", "2468");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_info_card) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please try again", ((TextView) dialog.findViewById(R.id.tv_info_card)).getText().toString());
        dialog.findViewById(R.id.btn_done).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        server().loyalty.failing.clear();
        // With GetEmailService failing, the email check itself errors. idleMainLooper runs any
        // pending posted work, so the loop that follows would see a customer created by a late
        // register call.
        server().loyalty.failing.add("GetEmailService");
        activity.findViewById(R.id.btn_submit_signup).performClick();
        waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper();
        for (LoyaltyService.Customer customer : server().loyalty.customers.values()) {
            assertFalse("noor@members.example".equals(customer.email));
        }

        server().loyalty.failing.clear();
        ((RadioGroup) activity.findViewById(R.id.radioGroup_gender)).clearCheck();
        activity.findViewById(R.id.btn_submit_signup).performClick();
        waitFor(() -> "Please select your Gender and Language".equals(ShadowToast.getTextOfLatestToast()));

        // Added before a second activity is built, because the question list is requested during
        // start-up. Cities still load to two entries, while the question spinner stays empty.
        server().loyalty.failing.add("SequritiesQuestions");
        CustomerSignup again = Robolectric.buildActivity(CustomerSignup.class, new Intent()).setup().get();
        Spinner cities = again.findViewById(R.id.spnr_city);
        waitFor(() -> cities.getCount() == 2);
        assertEquals(0, ((Spinner) again.findViewById(R.id.spnr_security_que)).getCount());
    }
}
