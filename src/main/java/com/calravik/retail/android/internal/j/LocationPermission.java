/*
 * Pairs each location permission level with a string for the API and one for settings; DISABLED
 * and ALWAYS differ between the two.
 */
package com.calravik.retail.android.internal.j;

public enum LocationPermission
{
    DISABLED ("off", "disabled"),
    WHEN_IN_USE ("whenInUse", "whenInUse"),
    ALWAYS ("always", "enabled");

    public final String apiValue;
    public final String settingsValue;

    LocationPermission(String apiValue, String settingsValue)
    {

        this.apiValue = apiValue;
        this.settingsValue = settingsValue;
    }
}
