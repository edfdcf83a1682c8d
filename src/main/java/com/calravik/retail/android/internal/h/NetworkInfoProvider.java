/*
 * Answers questions about the active network by asking the system ConnectivityManager afresh on
 * every call, so results follow connection changes.
 */
package com.calravik.retail.android.internal.h;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calravik.retail.android.internal.services.UserInfo;

public final class NetworkInfoProvider implements UserInfo {
    private final Context context;

    public NetworkInfoProvider(final Context context) {
        this.context = context;
    }

    @Override
    public final String getConnectionType() {
        final ConnectivityManager cm = getConnectivityManager();
        final NetworkInfo info = cm.getActiveNetworkInfo();

        // With no active network the type is "NONE"; otherwise it is the system's type name, such
        // as "WIFI" or "MOBILE".
        return null == info ? "NONE" : info.getTypeName();
    }

    @Override
    public final boolean isMetered() {
        final ConnectivityManager cm = getConnectivityManager();

        // Delegates entirely to the system's metered check for the current default network.
        return cm.isActiveNetworkMetered();
    }

    @Override
    public final boolean isRoaming() {
        final ConnectivityManager cm = getConnectivityManager();
        final NetworkInfo info = cm.getActiveNetworkInfo();

        // Having no active network counts as not roaming.
        return null != info && info.isRoaming();
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
