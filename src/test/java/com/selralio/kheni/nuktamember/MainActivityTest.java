/*
 * Covers MainActivity's logged-out and logged-in views, its links, logo picking, the forced-update
 * prompt and Facebook sign-up. It runs with native graphics so that bitmaps hold real pixels that
 * can be sampled. loggedIn writes the TinyDB keys a login stores and then starts the activity. The
 * helpers read view text, the next started URL, the latest AlertDialog and an image's centre
 * pixel. Parts loaded over the network are awaited with waitFor against the server from
 * StandInRunner.
 */
package com.selralio.kheni.nuktamember;

import static com.selralio.kheni.nuktamember.StandInRunner.server;
import static com.selralio.kheni.nuktamember.StandInRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Profile;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selralio.kheni.nuktamember.Activity.BarCodeActivity;
import com.selralio.kheni.nuktamember.Activity.LoginActivity;
import com.selralio.kheni.nuktamember.Activity.MainActivity;
import com.selralio.kheni.nuktamember.Firebase.ForceUpdateChecker;
import com.selralio.kheni.nuktamember.Util.TinyDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private TinyDB db;

    @Before
    public void setUp() {
        server();
        db = new TinyDB(RuntimeEnvironment.getApplication());
        // The current Facebook token is static. Clearing it makes each test start with no Facebook
        // session unless the test sets one.
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void tearDown() {
        // Remote Config defaults are process-wide. Those set by the update test could otherwise
        // make later MainActivity starts show the update alert.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.emptyMap());
    }

    private MainActivity loggedIn(String card, String first, String last) {
        db.putBoolean("login", true);
        db.putString("FirstName", first);
        db.putString("LastName", last);
        db.putString("cardnumber", card);
        // Points is stored as "0" so that the balance shown later ("Balance: 250") must come from
        // the server, not from storage.
        db.putString("Points", "0");
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String nextUrl(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    /**
     * getShownDialogs lists dialogs in the order shown, so the loop keeps the last AlertDialog and
     * skips other dialog types. It returns null when none has been shown.
     */
    private static AlertDialog latestAlert() {
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                latest = (AlertDialog) dialog;
            }
        }
        return latest;
    }

    /**
     * Returns 0 when there is no bitmap, including a null drawable, because instanceof is false
     * for null. 0 is transparent black and never equals the opaque colours compared. For a 10x10
     * bitmap the sample is pixel (5, 5).
     */
    private static int centreColour(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void loggedOutStartOffersLoginAndClearsStoredValues() {
        // Writing a name before a logged-out start shows that the activity wipes stored values,
        // since it reads back "" afterwards.
        db.putString("FirstName", "Old");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Login", text(activity, R.id.btn_login));
        assertEquals("To Nukta Rewards program", text(activity, R.id.tv_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_signup).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_main_2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_pushmsg).getVisibility());
        assertEquals("", db.getString("FirstName"));

        // Login opens LoginActivity and finishes this screen.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedInStartShowsTheCardAndLoadsBalanceMessagesLogoAndAdvert() {
        MainActivity activity = loggedIn("100200300", "Sara", "Ahmed");
        assertEquals("Sara Ahmed", text(activity, R.id.tv_name));
        assertEquals("100200300", text(activity, R.id.tv_c_name));
        assertEquals("Logout", text(activity, R.id.btn_login));

        ImageView messages = activity.findViewById(R.id.tv_pushmsg);
        ImageView logo = activity.findViewById(R.id.iv_logo);
        ImageView advert = activity.findViewById(R.id.adImageView);
        // A single wait covers all four because they load independently. The two colours are the
        // centre pixels of the logo and advert images served for this card.
        waitFor(() -> "Balance: 250".equals(text(activity, R.id.toolbar_balance))
                && messages.getDrawable() != null
                && centreColour(logo) == Color.rgb(46, 125, 50)
                && centreColour(advert) == Color.rgb(198, 40, 40));
        // getCreatedFromResId tells which resource the icon came from: message_new for a card with
        // messages, message for one without.
        assertEquals(R.drawable.message_new, shadowOf(messages.getDrawable()).getCreatedFromResId());

        MainActivity withoutMessages = loggedIn("100200400", "Omar", "Khalid");
        ImageView none = withoutMessages.findViewById(R.id.tv_pushmsg);
        waitFor(() -> none.getDrawable() != null);
        assertEquals(R.drawable.message, shadowOf(none.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void logoutReturnsToTheLoggedOutViewAndTheBarcodeNoLongerOpens() {
        MainActivity activity = loggedIn("100200300", "Sara", "Ahmed");
        // While logged in, tapping scan opens BarCodeActivity. After logout the same tap starts
        // nothing and shows a toast.
        activity.findViewById(R.id.ll_scan).performClick();
        assertEquals(BarCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Login", text(activity, R.id.btn_login));
        assertEquals("Login to show barcode of your card.", text(activity, R.id.tv_scan));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_main_2).getVisibility());
        activity.findViewById(R.id.ll_scan).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Please Login for generate Barcode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLogoPickedFromTheGalleryIsShownAndKept() throws Exception {
        // Writes a 10x10 magenta PNG into the cache so that a file URI can be returned as the
        // gallery result.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = loggedIn("100200400", "Omar", "Khalid");
        activity.findViewById(R.id.iv_logo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // receiveResult delivers the result as if the picker had returned this URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Color.MAGENTA, centreColour(dialog.findViewById(R.id.iv_selected_logo)));

        // Submit puts the logo on the main screen and stores its URI under "selected_image". A new
        // activity that is only created, not resumed, already shows it, so the logo is reloaded
        // from storage during creation.
        dialog.findViewById(R.id.btn_submit).performClick();
        assertEquals(Color.MAGENTA, centreColour(activity.findViewById(R.id.iv_logo)));
        assertEquals(Uri.fromFile(picked).toString(), db.getString("selected_image"));
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(Color.MAGENTA, centreColour(next.findViewById(R.id.iv_logo)));
    }

    @Test
    public void linksOpenTheAddressesTheScreenNames() {
        MainActivity activity = loggedIn("100200300", "Sara", "Ahmed");
        // Each tap starts a view intent, and nextUrl removes it from the queue, so every assertion
        // sees only the intent from its own tap.
        activity.findViewById(R.id.fab_help).performClick();
        assertEquals("https://www.loyalty-help.example/memberhelp", nextUrl(activity));
        activity.findViewById(R.id.toolbar_title).performClick();
        assertEquals("http://members.example/", nextUrl(activity));
        activity.findViewById(R.id.toolbar_balance).performClick();
        assertEquals("http://members.example/login", nextUrl(activity));
        activity.findViewById(R.id.btn_signup).performClick();
        assertEquals("https://members.example/ClientRegistration", nextUrl(activity));
        ImageView advert = activity.findViewById(R.id.adImageView);
        // The advert's target is only known once it has loaded, so the tap waits for its image.
        waitFor(() -> advert.getDrawable() != null);
        advert.performClick();
        assertEquals("https://www.members.example/offers", nextUrl(activity));

        // This card's advert has an empty redirect, so the tap falls back to the site's base
        // address.
        MainActivity emptyRedirect = loggedIn("100200400", "Omar", "Khalid");
        ImageView otherAdvert = emptyRedirect.findViewById(R.id.adImageView);
        waitFor(() -> otherAdvert.getDrawable() != null);
        otherAdvert.performClick();
        assertEquals("https://www.members.example", nextUrl(emptyRedirect));
    }

    @Test
    public void aRequiredNewerVersionAsksForTheUpdate() {
        Map<String, Object> config = new HashMap<>();
        config.put(ForceUpdateChecker.KEY_UPDATE_REQUIRED, true);
        config.put(ForceUpdateChecker.KEY_CURRENT_VERSION, "1.0");
        config.put(ForceUpdateChecker.KEY_UPDATE_URL, "https://play.google.com/store/apps/details?id=com.selralio.kheni.nuktamember");
        // The alert depends on how the remote current version compares with the app's own: 1.0
        // shows none, 2.0 shows one.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        Robolectric.setupActivity(MainActivity.class);
        assertNull(latestAlert());

        config.put(ForceUpdateChecker.KEY_CURRENT_VERSION, "2.0");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = latestAlert();
        assertEquals("New version available", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Idling the main looper runs the click's posted work, which opens the configured update
        // URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(config.get(ForceUpdateChecker.KEY_UPDATE_URL), nextUrl(activity));

        // A third start reuses the same defaults. Its "No, thanks" button finishes the activity.
        MainActivity declined = Robolectric.setupActivity(MainActivity.class);
        Button noThanks = latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("No, thanks", noThanks.getText().toString());
        noThanks.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(declined.isFinishing());
    }

    @Test
    public void facebookUserIsRegisteredAndLogoutRevokesThePermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-fb-1");
        app.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit().putString("regId", "push-token-fb").commit();
        // The token carries the app id from resources plus the user id and permissions. The
        // profile supplies the names the screen shows. The device id and push token are prepared
        // as in the login test.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-nadia", app.getString(R.string.facebook_app_id),
                "fb-1001", Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null));
        Profile.setCurrentProfile(new Profile("fb-1001", "Nadia", null, "Saleh", "Nadia Saleh", null));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // RequestData is called directly, so the Facebook request path runs without any button
        // press.
        activity.RequestData();
        // Waits for both results: a card number stored for the new customer, and the device paired
        // with its push token.
        waitFor(() -> !db.getString("cardnumber").isEmpty() && "push-token-fb".equals(server().loyalty.devices.get("device-fb-1")));
        String card = db.getString("cardnumber");
        assertEquals(card, text(activity, R.id.tv_c_name));
        assertEquals("Nadia Saleh", text(activity, R.id.tv_name));
        assertEquals("fb-1001", server().loyalty.customers.get(card).facebookId);

        // Logout from a logged-in screen must record the token as revoked on the server, clear the
        // current token and store "scan" as false.
        MainActivity signedIn = loggedIn(card, "Nadia", "Saleh");
        signedIn.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "Login".equals(text(signedIn, R.id.btn_login)));
        assertTrue(server().loyalty.revokedTokens.contains("fb-token-nadia"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(false, db.getBoolean("scan"));
    }
}
