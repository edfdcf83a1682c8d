/*
 * Treats Play services as usable when its status is success, update required or updating. Example:
 * SERVICE_VERSION_UPDATE_REQUIRED counts as available, while any other error code, such as
 * SERVICE_MISSING, does not.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.internal.j.Availability;

public final class PlayServicesChecker implements Availability {

    private final Context context;

    public PlayServicesChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        final int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return (errorCode == ConnectionResult.SUCCESS) ||
                (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) ||
                (errorCode == ConnectionResult.SERVICE_UPDATING);
    }

}
