package com.calravik.retail.android.internal.util;

import android.app.Activity;

/**
 * Reports app visibility and device state, and is fed by onActivity.
 */
public interface ActivityTracker {

  /** @return indicates whether the application is visible to the user */
  boolean isInForeground();

  /**
   * Same as isInForeground(), but includes the case where a no-history activity
   * is on top.
   * @return indicates whether the application is visible to the user.
   *         Includes any no-history activity on top.
   */
  boolean isVisible();

  /** @return indicates whether the device is awake */
  boolean isAwake();

  void onActivity(final Activity activity);
}
