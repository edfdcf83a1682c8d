package com.calravik.retail.android;

/**
 * The direction of movement across a notification's perimeter that fires an event.
 */
public enum TriggerType {
    /**
     * Receive events when the user <b>enters</b> the perimeter of the notification.
     */
    ENTER,

    /**
     * Receive events when the user <b>exits</b> the perimeter of the notification.
     */
    EXIT,
}
