/*
 * Robolectric tests, run under StandInRunner, that start the SDK with the test application and
 * check its effects in the Preferences that PlotManager holds for that application. Each test
 * drives the SDK through Plot.init, an activity launch or broadcasts sent to PlotBroadcastHandler,
 * then idles the main looper so queued work runs. waitFor polls conditions that settle later. The
 * Hook receiver keeps the configuration and callback it is given in static fields, so a test
 * installs it before anything sends it a configuration and can then answer through that callback.
 */
package com.calravik.retail.android;

import static com.selralio.kheni.nuktamember.StandInRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import com.calravik.retail.android.internal.model.RejectionMessage;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.util.PlaceholderFiller;
import com.selralio.kheni.nuktamember.Activity.MainActivity;
import com.selralio.kheni.nuktamember.StandInRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(StandInRunner.class)
public class PlotTest {
    private Application app;
    /**
     * The same Preferences instance the SDK writes to, so the assertions read the public key and
     * properties the SDK stored.
     */
    private Preferences settings;

    /**
     * Runs before each test: StandInRunner.server() is called first, and only then are the
     * application and its manager's settings fetched.
     */
    @Before
    public void setUp() {
        StandInRunner.server();
        app = RuntimeEnvironment.getApplication();
        settings = PlotManager.get(app).settings;
    }

    /**
     * Keeps its arguments in static fields so a test can answer after the broadcast returns. The
     * fields outlive an instance and are not reset between tests, so each test that reads them
     * calls installHook and triggers a new delivery first.
     */
    public static final class Hook extends ConfigHookBroadcastReceiver {
        static PlotConfiguration received;
        static LoadConfigCallback callback;

        @Override
        public void loadConfig(PlotConfiguration currentConfig, LoadConfigCallback loadConfigCallback) {
            received = currentConfig;
            callback = loadConfigCallback;
        }
    }

    /**
     * Registers a receiver that is never unregistered and returns the live list it appends to. The
     * list fills only as broadcasts are delivered, so callers check it after idling the looper.
     */
    private List<Intent> replies(String action) {
        final List<Intent> replies = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(action));
        return replies;
    }

    private void send(String action) {
        // The intent names PlotBroadcastHandler explicitly. Idling the main looper then runs the
        // queued delivery, plus any replies posted there, before send returns.
        app.sendBroadcast(new Intent(action, null, app, PlotBroadcastHandler.class));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theAppsStartConfiguresTheSdkFromPlotconfig() {
        Robolectric.setupActivity(MainActivity.class);
        // Setting up the activity runs its lifecycle, but the configuration is stored later, so
        // the test polls until the user id property appears before it checks the stored values.
        waitFor(() -> settings.getProperties().containsKey("s_user_id"));
        assertEquals("nukta-member-public-token", settings.getPublicKey().get());
        assertTrue(Plot.isEnabled());
        assertEquals("member@members.example", settings.getProperties().get("s_user_id"));
    }

    @Test
    public void placeholdersAreFilledWhateverTheDeviceLanguage() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("Welcome to gate-1", PlaceholderFiller.fillTemplate("Welcome to {GeofenceId}", "gate-1", "Gate 1",
                    Collections.emptyMap(), Collections.emptyMap()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * The receiver is declared to the shadow package manager with an intent filter for the
     * package-specific action so that a query for the action finds it. A live instance is also
     * registered so the broadcast reaches it.
     */
    private void installHook() {
        String action = app.getPackageName() + ".plot.ConfigHook";
        ComponentName hook = new ComponentName(app, Hook.class);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(hook);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(hook, new IntentFilter(action));
        app.registerReceiver(new Hook(), new IntentFilter(action));
    }

    @Test
    public void aConfigurationWithoutAPublicTokenIsRefused() {
        installHook();
        Plot.init(app);
        ShadowLooper.idleMainLooper();
        // An empty token is delivered through the hook's callback. After idling, no public key has
        // been stored, and the reporter's status carries the rejection message.
        Hook.callback.loadWithConfig(new PlotConfiguration(""));
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getPublicKey().isNone());
        // A one-element array lets the lambda hand back the status it receives.
        final String[] status = new String[1];
        PlotManager.get(app).getNotificationReporter().fetchStatus(s -> status[0] = s.name.getOrDefault(""));
        waitFor(() -> status[0] != null);
        assertEquals(RejectionMessage.PUBLIC_TOKEN_NOT_SET.message, status[0]);
    }

    @Test
    public void aConfigHookReceivesTheConfigurationAndDeliversItsOwn() {
        installHook();

        PlotConfiguration test = new PlotConfiguration("test-token");
        // The test intent delivers "test-token" to the hook without Plot.init. Echoing it back
        // makes it the test configuration but leaves the stored key empty.
        app.sendBroadcast(ConfigHookBroadcastReceiver.createTestConfigHookIntent(app, test));
        ShadowLooper.idleMainLooper();
        Hook.callback.loadWithConfig(Hook.received);
        assertEquals("test-token", ConfigHookBroadcastReceiver.getTestConfiguration().getPublicToken());
        assertTrue(settings.getPublicKey().isNone());

        // After init the hook receives the app's own configuration, and the token it returns,
        // "hook-token", becomes the stored key.
        Plot.init(app);
        ShadowLooper.idleMainLooper();
        assertEquals("nukta-member-public-token", Hook.received.getPublicToken());
        Hook.callback.loadWithConfig(new PlotConfiguration("hook-token"));
        ShadowLooper.idleMainLooper();
        assertEquals("hook-token", settings.getPublicKey().get());
        // A callback accepts a single delivery, so a second loadWithConfig is expected to throw
        // IllegalStateException.
        try {
            Hook.callback.loadWithConfig(new PlotConfiguration("again"));
            fail("a second delivery must throw");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void theConsoleShowsTheSdksStatus() {
        Plot.init(app);
        // The key is stored before the console opens. The page is loaded into the WebView later,
        // so the test polls until load data is recorded.
        waitFor(() -> settings.getPublicKey().isSome());
        ConsoleActivity console = Robolectric.setupActivity(ConsoleActivity.class);
        WebView page = console.findViewById(com.calravik.retail.android.R.id.plot_console_web_view);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("No locations loaded yet"));
    }

    /** The receiver that a status request names for its answer. */
    public static final class StatusReceiver extends BroadcastReceiver {
        /**
         * Static, so it collects the status of every answer, across repeated requests and across
         * tests.
         */
        static final List<String> statuses = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            statuses.add(intent.getStringExtra("status"));
        }
    }

    @Test
    public void queriesAnswerThroughTheirResponseBroadcasts() {
        Plot.init(app);
        waitFor(() -> settings.getPublicKey().isSome());
        List<Intent> sent = replies("com.calravik.internal.list_sent_notifications_response");
        send("com.calravik.internal.list_sent_notifications");
        assertEquals(1, sent.size());
        // Nothing has been sent in this fresh setup, so the reply carries an empty list.
        assertEquals(0, sent.get(0).getParcelableArrayListExtra("value").size());

        List<Intent> geotriggers = replies("com.calravik.internal.list_sent_geotriggers_response");
        send("com.calravik.internal.list_sent_geotriggers");
        assertEquals(1, geotriggers.size());

        // A request made while a match runs is dropped, as the SDK documents, so it is asked again.
        List<Intent> page = replies("com.calravik.internal.get_contextual_page_response");
        // Up to five tries: each advances the looper clock by 6 s so delayed work runs, resends
        // the request, then idles in 20 ms steps for up to 3 s of wall time. If every try stays
        // empty, get(0) throws.
        for (int attempt = 0; attempt < 5 && page.isEmpty(); attempt++) {
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            app.sendBroadcast(new Intent("com.calravik.internal.get_contextual_page", null, app, PlotBroadcastHandler.class)
                    .putExtra("requestId", "page-1"));
            long end = System.currentTimeMillis() + 3000;
            while (page.isEmpty() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
        }
        assertEquals("page-1", page.get(0).getStringExtra("requestId"));

        // The handler answers the class named in replyToClass. The request is resent on each poll
        // until one answer carries LOCATION_UPDATE_FAILED.
        app.registerReceiver(new StatusReceiver(), new IntentFilter("plot.internal.get_status_response"));
        waitFor(() -> {
            app.sendBroadcast(new Intent("plot.internal.get_status", null, app, PlotBroadcastHandler.class)
                    .putExtra("replyToClass", StatusReceiver.class.getName()));
            ShadowLooper.idleMainLooper();
            return StatusReceiver.statuses.contains("LOCATION_UPDATE_FAILED");
        });
    }

    @Test
    public void theDebugLogIsOfferedGzippedThroughTheProvider() throws Exception {
        Plot.init(app);
        waitFor(() -> settings.getPublicKey().isSome());
        Plot.setStringSegmentationProperty("user_id", "member-2@members.example");
        // Lets the property change run before the log is requested.
        ShadowLooper.idleMainLooper();
        send("com.calravik.sendlog");
        // sendlog starts an activity, here an ACTION_SEND intent whose stream Uri points at the
        // package's debug log provider.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".plot.debuglogprovider", log.getAuthority());
        // The provider serves the log gzipped. It is inflated in 4 KB reads until read stops
        // returning a positive count (-1 at end), then decoded as UTF-8 and searched for the
        // version line.
        try (InputStream in = new GZIPInputStream(app.getContentResolver().openInputStream(log))) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            assertTrue(text.toString("UTF-8").contains("plot_version: " + Plot.getVersion()));
        }
    }
}
