/*
 * Records, per region, the reason a notification did or did not fire, keeps these statuses in a
 * TaskStore, and reports them on request. Matching code calls the save and set methods. These go
 * through recordStatus, which saves a full NotificationStatus with a distance, or recordTaskData,
 * which passes a reason for an ID to updateTaskData. When the enabled flag is false, every method
 * except updateLocation, setLastUpdate and setExpiry writes nothing, either by returning early or
 * by failing isEligible. updateLocation pushes locations that removeType later reads and trims.
 * fetchStatus builds a LocationStatus on the task queue and hands it to a callback.
 */
package com.calravik.retail.android.internal.reporting;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.TaskQueue;
import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.services.LocationRepository;
import com.calravik.retail.android.internal.services.Preferences;
import com.calravik.retail.android.internal.services.RegionStore;
import com.calravik.retail.android.internal.services.SentNotificationStore;
import com.calravik.retail.android.internal.services.TaskStore;
import com.calravik.retail.android.internal.model.DatedKey;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.GeoLocationWithAccuracy;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.Rejection;
import com.calravik.retail.android.internal.model.RejectionMessage;
import com.calravik.retail.android.internal.status.LocationStatus;
import com.calravik.retail.android.internal.util.DateFormats;
import com.calravik.retail.android.internal.util.EntityUtils;
import com.calravik.retail.android.internal.util.GeoUtils;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.SomeOption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class NotificationReporter implements NotificationStorage {

    private final Clock clock;
    private final Context context;

    private final LocationRepository notificationLoader;
    final Preferences settings;
    final SentNotificationStore sentStore;
    final TaskStore notificationStore;
    private final TaskQueue taskQueue;
    private final RegionStore dwellStore;
    private final boolean enabled;
    /**
     * Holds locations newest first. updateLocation pushes to the front, and removeType drops the
     * oldest entry once per call while more than one remains.
     */
    private LinkedList<GeoLocationWithAccuracy> contextStack;

    /**
     * Every dependency except context goes through Preconditions.checkNotNull. The context is used
     * only later, by notificationsEnabled.
     */
    public NotificationReporter(TaskStore notificationStore, Preferences settings, LocationRepository notificationLoader, SentNotificationStore sentStore, Clock clock, TaskQueue taskQueue, Context context, RegionStore dwellStore, boolean enabled) {
        Preconditions.checkNotNull(notificationStore);
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(notificationLoader);
        Preconditions.checkNotNull(sentStore);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(taskQueue);
        Preconditions.checkNotNull(dwellStore);
        this.enabled = enabled;
        this.notificationStore = notificationStore;
        this.settings = settings;
        this.notificationLoader = notificationLoader;
        this.sentStore = sentStore;
        this.clock = clock;
        this.taskQueue = taskQueue;
        this.dwellStore = dwellStore;
        this.context = context;
        this.contextStack = new LinkedList<>();
    }

    @Override
    public final void updateLocation(GeoLocationWithAccuracy currentLocation) {
        this.contextStack.push(currentLocation);
    }

    @Override
    public final void setLastUpdate(Date newestNotification) {
        this.settings.setLastQuickDataUpdate(newestNotification);
    }

    @Override
    public final void setExpiry(Date expiry) {
        this.settings.setLastFullDataUpdate(expiry);
    }

    @Override
    public final void fillNotifications(Collection<RegionNotification> criteria, List<FilterableNotification> filter) {
        if(!enabled) {
            return;
        }

        Collection<Integer> filterKeys = new ArrayList<>();
        for (FilterableNotification push : filter) {
            filterKeys.add(push.getInternalId());
        }

        // Loads the regions behind the filter's internal IDs and marks each one that is not in
        // criteria with the notification-filter reason. For example, with filter IDs 1, 2 and 3
        // and criteria holding regions 1 and 3, only region 2 is marked. This writer does not
        // check isEligible.
        Collection<RegionNotification> filteredOut = this.notificationLoader.getLocationsByIds(filterKeys);
        for (RegionNotification notification : filteredOut) {
            if (!criteria.contains(notification)) {
                recordTaskData(notification.getUniqueId(), RejectionMessage.REJECTED_NOTIFICATION_FILTER.message);
            }
        }
    }

    @Override
    public final void saveNotification(RegionNotification notification, boolean wasInside, boolean isInside, boolean accurate, GeoLocationWithAccuracy currentLocation, RegionType type) {
        if (notification.isPolygon) {
            return;
        }

        // An inaccurate fix overrides the geofence outcome. The region gets the
        // inaccurate-location reason whatever wasInside and isInside say.
        if (!accurate) {
            if (isEligible(notification)) {
                recordStatus(notification, RejectionMessage.INACCURATE_LOCATION.message, currentLocation);
            }
            return;
        }

        // Each of the four wasInside/isInside combinations picks one reason, worded for the region
        // type. For example, wasInside true with isInside false gives the exit-still-in-geofence
        // reason.
        if (isEligible(notification)) {
            if (wasInside && isInside) {
                recordStatus(notification, RejectionMessage.ENTER_STILL_IN_GEOFENCE.messageFor(type), currentLocation);
            } else if (wasInside) {
                recordStatus(notification, RejectionMessage.EXIT_STILL_IN_GEOFENCE.messageFor(type), currentLocation);
            } else if (isInside) {
                recordStatus(notification, RejectionMessage.ENTER_NOT_IN_GEOFENCE.messageFor(type), currentLocation);
            } else {
                recordStatus(notification, RejectionMessage.EXIT_NOT_IN_GEOFENCE.messageFor(type), currentLocation);
            }
        }
    }

    @Override
    public final void saveNotificationsOfType(Set<RegionNotification> notifications, Set<String> scheduledNotifications, RegionType type) {
        if(!enabled) {
            return;
        }

        // A region is marked dwell-scheduled only when a stored dwell zone of this type has its
        // unique ID and the region is not already in scheduledNotifications. The message carries
        // that zone's timestamp. If several zones share the key, the region is updated once per
        // zone.
        Set<DatedKey> activeDwells = dwellStore.getZones(type);
        for (RegionNotification notification : notifications) {
            if (isEligible(notification)) {
                for (DatedKey datedKey : activeDwells) {
                    if (notification.getUniqueId().equals(datedKey.key)) {
                        if (!scheduledNotifications.contains(notification.getUniqueId())) {
                            String message = RejectionMessage.DWELL_SCHEDULED.formatMessage(datedKey.timestamp);
                            recordTaskData(notification.getUniqueId(), message);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void saveStates(List<Rejection> rejections, GeoLocationWithAccuracy currentLocation) {
        // Each eligible rejection is saved as a full status with its own reason and its distance
        // to currentLocation.
        for (Rejection rejection : rejections) {
            if (isEligible(rejection.region)) {
                recordStatus(rejection.region, rejection.reason.message, currentLocation);
            }
        }
    }

    @Override
    public final void clearType(RegionType type) {
        if(!enabled) {
            return;
        }

        notificationStore.resetTasksFor(type);
    }

    @Override
    public final void setLastSeen(RegionNotification notification, Date lastSeen) {
        if (isEligible(notification)) {
            // The cooldown reason embeds lastSeen through formatMessage.
            recordTaskData(notification.getUniqueId(), RejectionMessage.IN_COOLDOWN_PERIOD.formatMessage(lastSeen));
        }
    }

    public final void fetchStatus(final Callback callback) {
        if(!enabled) {
            return;
        }

        // The status is built inside the posted task, so the callback runs wherever taskQueue
        // runs it and not on the caller's thread. Nothing is posted when the reporter is disabled,
        // so the callback never fires.
        Clearable task = new Clearable() {
            @Override
            public final void clear() {
                // When tasks exist, each status gets lastReceived from the sent-notification
                // store, formatted as HH:mm:ss. It is an empty string when nothing was sent for
                // that campaign and region. The list is then delivered together with the stored
                // timestamps.
                Option<List<NotificationStatus>> optionalNotifications = notificationStore.getTasks();
                if (!optionalNotifications.isNone()) {
                    for (NotificationStatus status : optionalNotifications.get()) {
                        String campaignId = status.campaignId;
                        // A region ID of none reaches the sent-notification lookup as null.
                        String regionId = status.regionId.getOrDefault(null);
                        Option<SentNotification> sentNotification = sentStore.findSentNotification(campaignId, regionId);
                        Option<Date> lastSent;
                        if (sentNotification.isNone()) {
                            lastSent = NoneOption.none();
                        } else {
                            long dateSent = sentNotification.get().getDateSent();
                            lastSent = new SomeOption<>(new Date(dateSent));
                        }
                        SimpleDateFormat format = DateFormats.formatFor("HH:mm:ss");
                        status.lastReceived = lastSent.isNone() ? "" : format.format(lastSent.get());
                    }

                    callback.onStatus(new LocationStatus(optionalNotifications, settings.getLastLocationAcquired(),
                            settings.getLastMatchRunDate(RegionType.GEOFENCE),
                            settings.getLastMatchRunDate(RegionType.BEACON),
                            settings.getLastMatchRunDate(RegionType.EXTERNAL),
                            settings.getLastFullDataUpdate(),
                            settings.getLastQuickDataUpdate()));
                } else {
                    String message;
                    // Without tasks, the first matching cause explains the empty result, checked
                    // in this order: debug mode off (a missing setting counts as on), no public
                    // key, a location-permission failure, a location failure, and otherwise data
                    // not loaded yet.
                    if (!settings.isDebugEnabled().getOrDefault(true)) {
                        message = RejectionMessage.DEBUG_MODE_OFF.message;
                    } else if(settings.getPublicKey().isNone()){
                    	message = RejectionMessage.PUBLIC_TOKEN_NOT_SET.message;
                    } else if (settings.isMatchRunFailedDueToLocationPermission().getOrDefault(false)) {
                        message = RejectionMessage.NO_LOCATION_PERMISSION.message;
                    } else if (settings.isMatchRunFailedDueToLocation().getOrDefault(false)) {
                        message = RejectionMessage.NO_LOCATION_DETERMINED.message;
                    } else {
                        message = RejectionMessage.NOTIFICATIONS_NOT_LOADED_YET.message;
                    }

                    callback.onStatus(new LocationStatus(message, settings.getLastLocationAcquired(),
                                    settings.getLastMatchRunDate(RegionType.GEOFENCE),
                                    settings.getLastMatchRunDate(RegionType.BEACON),
                                    settings.getLastMatchRunDate(RegionType.EXTERNAL),
                                    settings.getLastFullDataUpdate(),
                                    settings.getLastQuickDataUpdate()));
                }
            }
        };

        taskQueue.schedule(task);
    }

    @Override
    public final void removeType(RegionType type) {
        if(!enabled) {
            return;
        }

        // Stamps this type's match-run time from the clock's calendar and then removes the type's
        // tasks. The beacon distances below are computed for whatever beacon tasks remain after
        // that.
        this.settings.setLastMatchRunDate(type, this.clock.getCalendar().getTime());

        this.notificationStore.removeTasksFor(type);

        // The newest location (the stack's first) is used for the beacon distances.
        Option<GeoLocationWithAccuracy> lastKnownLocation =  contextStack.isEmpty() ? NoneOption.none() : new SomeOption<>(contextStack.getFirst());
        if (!lastKnownLocation.isNone()) {
            // Each beacon task gets the distance from the newest location to its stored
            // coordinates, truncated by the int cast, so 12.9 becomes 12.
            for (NotificationStatus status : this.notificationStore.getTasksFor(RegionType.BEACON)){
                double distance = GeoUtils.distanceTo(lastKnownLocation.get(), new SomeOption<>(new GeoLocation(status.latitude, status.longitude)));
                this.notificationStore.updateTaskStatus(status.notificationId, (int) distance);
            }
        }

        // Dropping only while more than one location is held means the stack is never emptied
        // here. The remaining newest entry is saved as the last acquired location.
        if (contextStack.size() > 1) {
            contextStack.removeLast();
        }

        if (!contextStack.isEmpty()) {
            settings.setLastLocationAcquired(contextStack.getFirst());
        }
    }

    @Override
    public final void setActive(boolean active) {
        if(!enabled) {
            return;
        }

        // Stored as the match-run-failed-due-to-location setting that fetchStatus checks when it
        // has no tasks.
        this.settings.setMatchRunFailedDueToLocation(active);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // The early return reads the reporter's own enabled field. The parameter is stored as the
        // location-permission failure setting that fetchStatus checks.
        if(!this.enabled) {
            return;
        }

        this.settings.setMatchRunFailedDueToLocationPermission(enabled);
    }

    /**
     * Asked on every call to recordStatus and recordTaskData, so a permission change takes effect
     * at once.
     */
    private boolean notificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Distance comes from EntityUtils.computeWeight. When notifications are blocked, the status is
     * still saved, but with the no-permission reason in place of the given one.
     */
    private void recordStatus(RegionNotification notification, String reason, GeoLocationWithAccuracy currentLocation) {
        double distance = EntityUtils.computeWeight(notification, currentLocation);

        if (notificationsEnabled()) {
            this.notificationStore.saveTask(new NotificationStatus(notification, distance, reason));
        } else {
            this.notificationStore.saveTask(new NotificationStatus(notification, distance, RejectionMessage.NO_NOTIFICATION_PERMISSIONS.message));
        }
    }

    /**
     * Unlike recordStatus, this writes nothing at all when notifications are blocked.
     */
    private void recordTaskData(String uniqueId, String reason) {
        if (notificationsEnabled()) {
            this.notificationStore.updateTaskData(uniqueId, reason);
        }
    }

    /**
     * Requires the reporter to be enabled and the region to be neither a geotrigger nor a
     * contextual page.
     */
    private boolean isEligible(RegionNotification notification) {
        return enabled && !notification.geotrigger && !notification.isContextualPage;
    }

    /**
     * Receives the LocationStatus that fetchStatus builds inside its queued task.
     */
    public interface Callback {
        void onStatus(LocationStatus status);
    }
}
