/*
 * Holds only string constants, the extra names for the picker's selected read permissions, write
 * privacy and publish permissions.
 */
package com.selralio.kheni.nuktamember.Util;

/** Extras of the Facebook permission picker's result, read by MainActivity.onActivityResult. */
public class PermissionSelectActivity {
    /**
     * Each key starts with the app's package name, keeping it apart from extras other apps define.
     */
    public static final String EXTRA_SELECTED_READ_PARAMS = "com.selralio.kheni.nuktamember.EXTRA_SELECTED_READ_PARAMS";
    public static final String EXTRA_SELECTED_WRITE_PRIVACY = "com.selralio.kheni.nuktamember.EXTRA_SELECTED_WRITE_PRIVACY";
    public static final String EXTRA_SELECTED_PUBLISH_PARAMS = "com.selralio.kheni.nuktamember.EXTRA_SELECTED_PUBLISH_PARAMS";
}
