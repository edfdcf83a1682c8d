/*
 * Robolectric tests that drive the SDK's data update, notification, geotrigger and push paths
 * against the test server's plot endpoint. setUp grants fine location, enables GPS, gives it a fix
 * and initialises Plot, then waits for a public key; moveTo changes that fix between steps.
 * update() fires the data-update broadcast until the server records a new request, and ask(),
 * nearestRegions(), shownTexts(), reason() and eventsOfType() read back what the SDK and the
 * server did. Each test moves, updates and asserts on posted notifications, started activities,
 * broadcast replies and server events.
 */
package com.calravik.retail.android;

import static com.selralio.kheni.nuktamember.StandInRunner.server;
import static com.selralio.kheni.nuktamember.StandInRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calravik.retail.android.internal.model.RejectionMessage;
import com.calravik.retail.android.internal.model.TriggerData;
import com.selralio.kheni.nuktamember.StandInRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import standin.server.PlotService;

@RunWith(StandInRunner.class)
public class PlotDataUpdateTest {
    private Application app;
    /**
     * The server's plot endpoint, whose recorded load requests, refusals, events and failing flag
     * the tests read and set.
     */
    private PlotService plot;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        plot = server().plot;
        // Permission, an enabled GPS provider and a last-known fix are all in place before
        // Plot.init, so the SDK starts with a usable location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The starting point; the first test expects its latitude, 26.2236, in the request's
        // location.
        moveTo(26.2236, 50.5877);
        Plot.init(app);
        // Blocks until init has stored a public key, so no test starts while the SDK is still
        // setting up.
        waitFor(() -> PlotManager.get(app).settings.getPublicKey().isSome());
    }

    /** The device's location, as its GPS reports it. */
    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // 10 m is an accurate fix; the inaccurate-location test uses 500 m at the same spot to be
        // rejected.
        location.setAccuracy(10);
        // Stamped with the current time so the fix counts as fresh.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the scheduled data update, as its alarm would, until the server has been asked for data. */
    private JsonObject update() {
        // Baseline of loads plus refusals; a refused request also ends the loop, which lets
        // updateWhileTheServerFails use this method. For example, 3 loads and 1 refusal give 4,
        // and the loop stops once either count grows to make 5.
        int requests = plot.loadRequests.size() + plot.refusedRequests;
        long end = System.currentTimeMillis() + 30000;
        while (plot.loadRequests.size() + plot.refusedRequests == requests) {
            // Fails the test after 30 s of real time rather than looping forever.
            assertTrue("no data update reached the server", System.currentTimeMillis() < end);
            send("com.calravik.job.dataupdate");
            // Robolectric advances the main looper's clock by 6 s and runs everything due, then
            // the short real sleep lets work on other threads reach the server.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The newest load request is the last element; the result is null when every request so
        // far was refused.
        return plot.loadRequests.isEmpty() ? null
                : JsonParser.parseString(plot.loadRequests.get(plot.loadRequests.size() - 1)).getAsJsonObject();
    }

    private void updateWhileTheServerFails() {
        plot.failing = true;
        try {
            update();
        } finally {
            plot.failing = false;
        }
    }

    /** Sends an SDK query; the answers arrive in the returned list. */
    private List<Intent> ask(String query) {
        final List<Intent> replies = new ArrayList<>();
        // The receiver is registered before the query is sent, so a fast reply cannot be missed;
        // it is never unregistered, so every later reply to the same query also lands in this
        // list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(query + "_response"));
        send(query);
        return replies;
    }

    private void send(String action) {
        // Explicit intent: only PlotBroadcastHandler receives the action.
        app.sendBroadcast(new Intent(action, null, app, PlotBroadcastHandler.class));
    }

    /** The regions of the nearest-notifications answer. */
    private Set<String> nearestRegions() {
        List<Intent> replies = ask("com.calravik.internal.list_nearest_notifications");
        // Replies arrive asynchronously, so the first one is awaited before reading it.
        waitFor(() -> !replies.isEmpty());
        // A TreeSet sorts the region ids, which makes the toString comparison in the first test
        // stable.
        Set<String> regions = new TreeSet<>();
        for (Object notification : replies.get(0).getParcelableArrayListExtra("value")) {
            regions.add(((BaseTrigger) notification).getRegionId());
        }
        return regions;
    }

    /** The texts of the notifications shown so far. */
    private Set<String> shownTexts() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> texts = new TreeSet<>();
        // Includes every posted notification, the sticky one too; equal texts collapse into one
        // entry.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    /** Declares an app receiver for one of the SDK's public actions, as the app's manifest would. */
    private void declareReceiver(Class<?> receiver, String action) {
        ComponentName component = new ComponentName(app, receiver);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(component);
        // The filter's action is the package name plus the suffix, e.g. ".plot.OpenNotification"
        // becomes "<package>.plot.OpenNotification", so a package-manager query for that action
        // finds the class.
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(component, new IntentFilter(app.getPackageName() + action));
    }

    private int eventsOfType(String type) {
        int count = 0;
        // Iterates over a copy because events can be appended while a waitFor loop keeps counting.
        for (String eventType : new ArrayList<>(plot.eventTypes)) {
            count += type.equals(eventType) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theCampaignsAroundTheDeviceAreLoadedAndDeletionsFollow() {
        JsonObject request = update();
        // The request carries the device's fix from setUp, within 0.0001 degrees.
        assertEquals(26.2236, request.getAsJsonObject("location").get("latitude").getAsDouble(), 0.0001);
        assertEquals("job", request.getAsJsonObject("updateConditions").get("trigger").getAsString());
        // Waits until the loaded data reaches the nearest-notifications answer before comparing
        // the exact sorted list.
        waitFor(() -> nearestRegions().contains("city-centre-gate-1"));
        assertEquals("[city-centre-checkout, city-centre-gate-1, city-centre-parking, harbour-kiosk, seef-mall-arrival, "
                + "seef-mall-entrance, seef-mall-shops]",
                nearestRegions().toString());

        JsonObject second = update();
        List<String> tiles = new ArrayList<>();
        for (JsonElement tile : second.getAsJsonArray("loadedTiles")) {
            tiles.add(tile.getAsJsonObject().get("id").getAsString());
        }
        // The tile ids go into the failure message so a wrong response is visible.
        assertTrue(tiles.toString(), tiles.size() >= 1);
        // The region is deleted on the server, and the next update must remove it from the device
        // as well.
        plot.removeRegion("seef-mall-entrance");
        update();
        waitFor(() -> !nearestRegions().contains("seef-mall-entrance"));
    }

    @Test
    public void enteringAGeofenceShowsItsCampaignOnceWithinTheCooldown() throws Exception {
        // Baseline count, so events left by earlier tests do not skew the final check.
        int sentEvents = eventsOfType("notification_sent");
        update();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Welcome to City Centre: double points today!",
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Plot-channel", shown.get(0).getChannelId());

        List<Intent> sent = ask("com.calravik.internal.list_sent_notifications");
        waitFor(() -> !sent.isEmpty());
        List<SentNotification> log = sent.get(0).getParcelableArrayListExtra("value");
        assertEquals("welcome-offer", log.get(0).getCampaignId());
        send("com.calravik.internal.clear_sent_notifications");
        // Sent directly instead of through ask, so the receiver from the first ask takes this
        // reply as sent.get(1), which must be empty after the clear.
        send("com.calravik.internal.list_sent_notifications");
        waitFor(() -> sent.size() == 2);
        assertEquals(0, sent.get(1).getParcelableArrayListExtra("value").size());

        // Leaving the geofence must show the exit campaign.
        moveTo(26.2600, 50.6100);
        update();
        waitFor(() -> shownTexts().contains("Thanks for visiting, see you soon."));
        moveTo(26.2236, 50.5877);
        Thread.sleep(10000); // the SDK reuses a location for 10 s
        update();
        waitFor(() -> String.valueOf(reason("city-centre-gate-1")).startsWith("In cooldown period"));
        // Two = the welcome plus the exit text; re-entering within the cooldown adds none.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        // Both shown notifications must reach the server as notification_sent events.
        waitFor(() -> eventsOfType("notification_sent") == sentEvents + 2);
    }

    @Test
    public void openingTheNotificationOpensItsPageAndLeavingFiresTheExitCampaign() {
        int viewed = eventsOfType("notification_viewed");
        update();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // Reads the Intent wrapped in the notification's PendingIntent and broadcasts it, as a tap
        // would.
        Intent click = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        app.sendBroadcast(click);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.members.example/offers", page.getDataString());

        moveTo(26.2600, 50.6100);
        update();
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        assertTrue(shownTexts().toString(), shownTexts().contains("Thanks for visiting, see you soon."));
        // The tap must be reported to the server exactly once.
        assertEquals(viewed + 1, eventsOfType("notification_viewed"));
    }

    @Test
    public void aLandingPageCampaignOpensItsPageAndAGeotriggerIsHandled() {
        // Moves to the landing-page campaign's spot.
        moveTo(26.2351, 50.5321);
        update();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            // The tap happens inside the condition because the notification may not have been
            // posted yet; returning true ends the wait, so it is tapped once.
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                if ("New at Seef Mall: see the shops.".equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                    app.sendBroadcast(shadowOf(notification.contentIntent).getSavedIntent());
                    return true;
                }
            }
            return false;
        });
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        // A landing-page campaign opens the SDK's own LandingPageActivity with the page URL, not a
        // plain ACTION_VIEW.
        assertEquals(LandingPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.members.example/seef", page.getDataString());

        List<Intent> geotriggers = ask("com.calravik.internal.list_sent_geotriggers");
        waitFor(() -> !geotriggers.isEmpty());
        List<SentGeotrigger> handled = geotriggers.get(0).getParcelableArrayListExtra("value");
        assertEquals("seef-arrival", handled.get(0).getCampaignId());
        assertEquals("{\"zone\":\"seef\"}", handled.get(0).getData());
    }

    @Test
    public void anAppLinkNotificationOpensTheAppUrl() {
        Intent card = new Intent(Intent.ACTION_VIEW, Uri.parse("nuktamember://card"));
        ResolveInfo cardScreen = new ResolveInfo();
        cardScreen.activityInfo = new ActivityInfo();
        cardScreen.activityInfo.packageName = app.getPackageName();
        cardScreen.activityInfo.name = "CardScreen";
        // Makes the card URL resolve to an activity of this package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(card, cardScreen);
        moveTo(26.2150, 50.5600);
        update();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        app.sendBroadcast(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("nuktamember://card", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAppsOpenNotificationReceiverGetsTheTappedNotification() {
        String action = app.getPackageName() + ".plot.OpenNotification";
        // The plain BroadcastReceiver class only has to be declared for the action; the receiver
        // registered below is what captures the tap.
        declareReceiver(BroadcastReceiver.class, ".plot.OpenNotification");
        final List<Intent> opened = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened.add(intent);
            }
        }, new IntentFilter(action));
        update();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        app.sendBroadcast(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        waitFor(() -> !opened.isEmpty());
        FilterableNotification tapped = opened.get(0).getParcelableExtra("notification");
        assertEquals("welcome-offer", tapped.getCampaignId());
        // With the app's own receiver declared, tapping starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anExternalRegionTriggerShowsItsCampaign() {
        update();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first update loads the data; the welcome notification makes the count 1, so the
        // external trigger's notification makes it 2.
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Map<String, String> store = new HashMap<>();
        store.put("store", "city-centre-1");
        app.sendBroadcast(new Intent("com.calravik.internal.external-region-trigger", null, app, PlotBroadcastHandler.class)
                .putExtra("request", new TriggerData(Collections.singletonList(store), TriggerType.ENTER, store)));
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        assertTrue(shownTexts().toString(), shownTexts().contains("Thanks for shopping at City Centre!"));
    }

    /** An app's geotrigger handler that handles every geotrigger it gets. */
    public static final class HandleAll extends BroadcastReceiver {
        /**
         * Static because the framework creates a new receiver instance for each broadcast, so the
         * test can only read what instances store here.
         */
        static final List<Geotrigger> received = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Geotrigger> geotriggers = intent.getParcelableArrayListExtra("geotriggers");
            received.addAll(geotriggers);
            // Marks every received geotrigger as handled and returns lockIndex as it came, -1 when
            // absent.
            context.sendBroadcast(new Intent("com.calravik.internal.markGeotriggersHandled", null, context, PlotBroadcastHandler.class)
                    .putParcelableArrayListExtra("geotriggersHandled", geotriggers)
                    .putParcelableArrayListExtra("geotriggersAll", geotriggers)
                    .putExtra("lockIndex", intent.getIntExtra("lockIndex", -1)));
        }
    }

    @Test
    public void theAppsGeotriggerHandlerGetsTheGeotriggerAndMarksItHandled() {
        declareReceiver(HandleAll.class, ".plot.HandleGeotriggers");
        int handled = eventsOfType("geotrigger_handled");
        // The static list would otherwise still hold geotriggers from an earlier test.
        HandleAll.received.clear();
        moveTo(26.2351, 50.5321);
        update();
        waitFor(() -> !HandleAll.received.isEmpty());
        assertEquals("seef-arrival", HandleAll.received.get(0).getCampaignId());
        // A second update follows, after which the handled event must be counted once.
        update();
        waitFor(() -> eventsOfType("geotrigger_handled") == handled + 1);
    }

    /** An app's notification filter that lets only the members' lounge campaign through. */
    public static final class LoungeOnly extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<FilterableNotification> all = intent.getParcelableArrayListExtra("notifications");
            ArrayList<FilterableNotification> chosen = new ArrayList<>();
            for (FilterableNotification notification : all) {
                if ("members-lounge".equals(notification.getCampaignId())) {
                    chosen.add(notification);
                }
            }
            // Only members-lounge notifications are selected, with the full list and lockIndex
            // sent back beside them.
            context.sendBroadcast(new Intent("com.calravik.internal.showNotifications", null, context, PlotBroadcastHandler.class)
                    .putParcelableArrayListExtra("notificationsSelected", chosen)
                    .putParcelableArrayListExtra("notificationsAll", all)
                    .putExtra("lockIndex", intent.getIntExtra("lockIndex", -1)));
        }
    }

    @Test
    public void theAppsFilterDecidesWhichNotificationsAreShown() {
        declareReceiver(LoungeOnly.class, ".plot.FilterNotifications");
        // Puts the user in the segment the lounge campaign targets.
        Plot.setStringSegmentationProperty("user_id", "member@members.example");
        update();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // Extra looper time, so any further notification would be posted before the count is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Members: your lounge is on level 2.", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The SDK's reason for not showing the region's campaign, from its status. */
    private String reason(String regionId) {
        // One-slot arrays let the callback lambda write results that this method then returns.
        final String[] reason = new String[1];
        final boolean[] answered = new boolean[1];
        PlotManager.get(app).getNotificationReporter().fetchStatus(status -> {
            if (status.items.isSome()) {
                for (com.calravik.retail.android.internal.model.NotificationStatus item : status.items.get()) {
                    // An item with no region id reads as "" and never matches; if several match,
                    // the last one's reason wins, and the result is null when none match.
                    if (item.regionId.getOrDefault("").equals(regionId)) {
                        reason[0] = item.reason;
                    }
                }
            }
            answered[0] = true;
        });
        waitFor(() -> answered[0]);
        return reason[0];
    }

    @Test
    public void outsideOpeningHoursOrItsDatesOrWithAnInaccurateLocationNothingIsShown() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        moveTo(26.2000, 50.6000);
        update();
        // At this spot the night-market campaign is rejected as outside its opening hours.
        waitFor(() -> RejectionMessage.OUTSIDE_OPENING_HOURS.message.equals(reason("night-market")));
        // Campaigns outside their dates must be left out of the nearest list entirely.
        assertTrue(nearestRegions().toString(), !nearestRegions().contains("spring-sale-hall") && !nearestRegions().contains("winter-sale-hall"));

        Location rough = new Location(LocationManager.GPS_PROVIDER);
        rough.setLatitude(26.2236);
        rough.setLongitude(50.5877);
        // 500 m at the same spot as moveTo's 10 m fix.
        rough.setAccuracy(500);
        rough.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, rough);
        update();
        waitFor(() -> RejectionMessage.INACCURATE_LOCATION.message.equals(reason("city-centre-gate-1")));
        // Rejected for accuracy, so nothing is shown at all.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aCampaignForAnotherSegmentIsLeftOutUntilTheUserIsInIt() {
        update();
        waitFor(() -> nearestRegions().contains("city-centre-gate-1"));
        assertTrue(!nearestRegions().contains("city-centre-lounge"));
        // The lounge campaign is known to the SDK but rejected for segmentation, not missing.
        waitFor(() -> RejectionMessage.SEGMENTATION_FILTERED.message.equals(reason("city-centre-lounge")));
        Plot.setStringSegmentationProperty("user_id", "member@members.example");
        // Runs the work posted by the property change; no new update is sent before the lounge
        // appears.
        ShadowLooper.idleMainLooper();
        waitFor(() -> nearestRegions().contains("city-centre-lounge"));
    }

    @Test
    public void eventsReachTheServerOnceAndSurviveAServerError() {
        int before = eventsOfType("enable_service");
        updateWhileTheServerFails();
        // Checked at once: the failed round must not have delivered the event.
        assertEquals(before, eventsOfType("enable_service"));
        update();
        waitFor(() -> eventsOfType("enable_service") == before + 1);
        update();
        // A further update must not resend an event the server already has.
        assertEquals(before + 1, eventsOfType("enable_service"));
    }

    @Test
    public void aFailedUpdateInTheBackgroundWaitsForTheNetworkUnderTheStickyNotification() {
        declareReceiver(PlotTest.Hook.class, ".plot.ConfigHook");
        // The hook receiver gets the SDK's config before Plot.init is called again.
        app.registerReceiver(new PlotTest.Hook(), new IntentFilter(app.getPackageName() + ".plot.ConfigHook"));
        Plot.init(app);
        ShadowLooper.idleMainLooper();
        PlotTest.Hook.received.setShowStickyNotification(StickyNotificationValue.WAITING_FOR_NETWORK);
        PlotTest.Hook.received.setStickyNotificationText("Offers update once you are online");
        // Returns the changed config to the SDK: sticky notification while waiting for the
        // network, with this text.
        PlotTest.Hook.callback.loadWithConfig(PlotTest.Hook.received);
        waitFor(() -> PlotManager.get(app).settings.getStickyNotificationText().isSome());
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = android.os.Process.myPid();
        // Marks this process as cached, i.e. in the background.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));

        updateWhileTheServerFails();
        waitFor(() -> shownTexts().contains("Offers update once you are online"));
        List<String> started = new ArrayList<>();
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            started.add(String.valueOf(service.getComponent()));
        }
        // In the background, the failed update runs under BackgroundProcessingService.
        assertTrue(started.toString(), started.contains(new ComponentName(app, BackgroundProcessingService.class).toString()));
        update();
        // A successful update removes the sticky notification.
        waitFor(() -> !shownTexts().contains("Offers update once you are online"));
        updateWhileTheServerFails();
        waitFor(() -> shownTexts().contains("Offers update once you are online"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping notification 10002 must remove the sticky text and open the app's launch
        // activity.
        app.sendBroadcast(shadowOf(shadowOf(notifications).getNotification(10002).contentIntent).getSavedIntent());
        waitFor(() -> !shownTexts().contains("Offers update once you are online"));
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void aQuickSyncPushIsAppliedWithoutLoadingFromTheServer() throws Exception {
        int loads = plot.loadRequests.size();
        // A malformed payload comes first; the test goes on, so the service has to survive it.
        Robolectric.buildService(PlotMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("nukta-member-public-token_androidv2").addData("plot_v2", "not base64!").build());
        ShadowLooper.idleMainLooper();
        RemoteMessage push = new RemoteMessage.Builder("nukta-member-public-token_androidv2")
                .addData("plot_v2", plot.quickSyncPush(26.2236, 50.5877)).build();
        Robolectric.buildService(PlotMessagingService.class).create().get().onMessageReceived(push);
        waitFor(() -> shownTexts().contains("Welcome to City Centre: double points today!"));
        assertTrue(nearestRegions().contains("city-centre-gate-1"));
        // No new load request: the region data came from the push alone.
        assertEquals(loads, plot.loadRequests.size());
    }

    @Test
    public void aDwellCampaignFiresThroughTheDwellJobOnceTheDeviceStayedItsMinute() throws Exception {
        moveTo(26.0450, 50.4800);
        update();
        waitFor(() -> nearestRegions().contains("zallaq-cafe"));
        // The device is in the dwell region, but nothing is shown before it has stayed long
        // enough.
        assertTrue(shownTexts().isEmpty());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent dwellJob = null;
        // Finds the scheduled dwell alarm among all alarms; if several match, the last one is
        // kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if ("com.calravik.job.dwell".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                dwellJob = alarm.operation;
            }
        }
        // 61 s of real time, one second past the minute the dwell campaign needs.
        Thread.sleep(61000);
        dwellJob.send();
        waitFor(() -> shownTexts().contains("Still here? Members get a free coffee."));
    }
}
