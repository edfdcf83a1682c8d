/*
 * Exercises LoginActivity against the loyalty service from StandInRunner.server(). logIn types a
 * card number and pin and presses login. Tests then wait for the next started activity or a toast
 * and read TinyDB to see which profile values were stored. Names in server().loyalty.failing make
 * the matching calls fail, and tearDown clears them. One test sets a device id, permission and
 * push token before starting the activity to check device registration.
 */
package com.selralio.kheni.nuktamember;

import static com.selralio.kheni.nuktamember.StandInRunner.server;
import static com.selralio.kheni.nuktamember.StandInRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selralio.kheni.nuktamember.Activity.LoginActivity;
import com.selralio.kheni.nuktamember.Activity.MainActivity;
import com.selralio.kheni.nuktamember.Util.TinyDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() {
        server();
        // The activity is started after server() so that the service exists before any login
        // request.
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() {
        server().loyalty.failing.clear();
    }

    /**
     * Both fields are overwritten on every call, so repeated calls in one test never mix old input
     * with new.
     */
    private void logIn(String card, String pin) {
        ((EditText) activity.findViewById(R.id.et_card_no)).setText(card);
        ((EditText) activity.findViewById(R.id.et_pin)).setText(pin);
        activity.findViewById(R.id.btn_login_main).performClick();
    }

    @Test
    public void logInStoresTheProfileAndOpensTheMainScreen() {
        logIn("100200300", "1234");
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The login flow writes these keys; MainActivityTest's loggedIn writes the same keys to
        // simulate a session. The stored "Points" value is the balance the server holds for this
        // card.
        TinyDB db = new TinyDB(activity);
        assertEquals("Sara", db.getString("FirstName"));
        assertEquals("Ahmed", db.getString("LastName"));
        assertEquals("100200300", db.getString("cardnumber"));
        assertEquals("250", db.getString("Points"));
        assertEquals(true, db.getBoolean("login"));
    }

    @Test
    public void wrongPinOrEmptyCardIsRefused() {
        logIn("100200300", "9999");
        // A wrong pin is only known after the server replies, hence the wait. The login flag must
        // stay false.
        waitFor(() -> "Unable to Login, Please enter correct information".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new TinyDB(activity).getBoolean("login"));

        // These two asserts read the toast straight after the click with no wait. This shows that
        // an empty card and a five-digit pin are refused before any server call.
        logIn("", "1234");
        assertEquals("Card number cannot be empty.", ShadowToast.getTextOfLatestToast());
        logIn("100200300", "12345");
        assertEquals("Please enter valid pin", ShadowToast.getTextOfLatestToast());
        // Running pending main-looper work first makes sure that no refused attempt started a
        // screen later.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailingServerIsReportedAndLeavesTheUserLoggedOut() {
        // With the Login call failing, the toast reports that the service is unavailable.
        server().loyalty.failing.add("Login");
        logIn("100200300", "1234");
        waitFor(() -> "Unable to Login: The service is unavailable.".equals(ShadowToast.getTextOfLatestToast()));

        server().loyalty.failing.clear();
        // Login succeeds here but the details call fails. The flag stays false and no screen
        // opens, so a half-finished login is never kept.
        server().loyalty.failing.add("CustomerDetails");
        logIn("100200300", "1234");
        waitFor(() -> "Unable to load your details, Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new TinyDB(activity).getBoolean("login"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // CustomerDetails is still failing as well. A failed forgot-password call leaves the reply
        // dialog's text empty.
        server().loyalty.failing.add("ForgotPasswordPartner");
        activity.findViewById(R.id.tv_forgetpass).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_email_fp)).setText("sara@members.example");
        dialog.findViewById(R.id.btn_done_forgotpass).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_info_card) != null);
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_info_card)).getText().toString());
    }

    @Test
    public void deviceCheckRegistersThePushIdOfAnUnknownDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission, device id and "regId" in the "ah_firebase" preferences must exist before
        // the activity is created. That is why the activity from setUp is replaced. commit writes
        // synchronously, so the value is readable at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-login-1");
        app.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit().putString("regId", "push-token-1").commit();
        activity = Robolectric.setupActivity(LoginActivity.class);

        // Uses a second card, then waits until the server's devices map pairs this device id with
        // the push token.
        logIn("100200400", "4321");
        waitFor(() -> "push-token-1".equals(server().loyalty.devices.get("device-login-1")));
    }

    @Test
    public void forgotPinShowsTheServersAnswer() {
        activity.findViewById(R.id.tv_forgetpass).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.et_email_fp);
        // Submitting with no email sets an error on the field instead of calling the server;
        // String.valueOf turns that CharSequence into a String.
        dialog.findViewById(R.id.btn_done_forgotpass).performClick();
        assertEquals("Email cannot be empty.", String.valueOf(email.getError()));

        email.setText("sara@members.example");
        dialog.findViewById(R.id.btn_done_forgotpass).performClick();
        // The server's reply opens a new dialog holding tv_info_card, which carries the
        // confirmation text.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_info_card) != null);
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.tv_info_card);
        assertEquals("Your PIN has been sent to sara@members.example.", info.getText().toString());
    }
}
