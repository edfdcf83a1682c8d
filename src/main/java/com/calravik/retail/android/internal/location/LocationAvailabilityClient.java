/*
 * Maps app state and the fused provider's location availability onto a LocationPermission and
 * passes it to a consumer. App state is checked first and answered synchronously. Only a
 * foreground, visible app triggers the asynchronous availability query, whose answer arrives on
 * the TaskQueue through GoogleThreadRunner. Every failure path reports DISABLED.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.j.LocationPermission;
import com.calravik.retail.android.internal.j.PermissionListener;
import com.calravik.retail.android.internal.util.ActivityTracker;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.StringUtils;
import com.calravik.retail.android.internal.util.ValueConsumer;

/**
 * Reports the current location permission state, using the fused location provider's availability.
 */
public final class LocationAvailabilityClient implements PermissionListener {

    final Context context;
    private final GoogleThreadRunner threadRunner;
    private final ActivityTracker permissions;

    public LocationAvailabilityClient(Context context, GoogleThreadRunner threadRunner, ActivityTracker permissions) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(threadRunner);
        Preconditions.checkNotNull(permissions);
        this.context = context;
        this.threadRunner = threadRunner;
        this.permissions = permissions;
    }

    @Override
    public void onPermissionChanged(final ValueConsumer<LocationPermission> consumer) {
        try {
            // Not being in the foreground maps to DISABLED without calling Play services.
            if(!permissions.isInForeground()){
                consumer.accept(LocationPermission.DISABLED);
                return;
            }
            // Example: foreground true and visible false gives WHEN_IN_USE, again without querying
            // the provider.
            if(!permissions.isVisible()){
                consumer.accept(LocationPermission.WHEN_IN_USE);
                return;
            }

            final FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            threadRunner.runApiTask(fusedLocationProviderClient,
                    client -> client.getLocationAvailability(),
                    new ValueConsumer<Task<LocationAvailability>>() {
                        @Override
                        public void accept(Task<LocationAvailability> task) {

                            // ALWAYS is reported only when the task succeeds with a non-null
                            // availability that says location is available. A null result,
                            // unavailable location or failed task all give DISABLED.
                            if (task.isSuccessful()) {
                                final LocationAvailability ok = task.getResult();
                                if ((ok != null) && ok.isLocationAvailable()) {
                                    consumer.accept(LocationPermission.ALWAYS);
                                } else {
                                    consumer.accept(LocationPermission.DISABLED);
                                }
                            } else {
                                String ex = StringUtils.describe(task.getException());
                                PlotLog.logWarning(context, "DeviceLocationAvailabilityClient",
                                        "Failed to determine LocationAvailability: %s", ex);
                                consumer.accept(LocationPermission.DISABLED);
                            }
                        }
                    });
        } catch (Exception e) {
            // Exceptions raised synchronously, before or while starting the query, are logged and
            // also report DISABLED.
            String error = "Failed to determine whether state is enabled";
            PlotLog.logError(context, "DeviceLocationAvailabilityClient", error, e);
            consumer.accept(LocationPermission.DISABLED);
        }
    }

}
