/*
 * Processes a Container with a ReceiverCallback; LocationEventListener.setContainerHandler
 * installs one.
 */
package com.calravik.retail.android.internal.j;

import com.calravik.retail.android.internal.ReceiverCallback;
import com.calravik.retail.android.internal.catalog.Container;

public interface EventHandler
{
    void handle(Container container, ReceiverCallback receiverCallback);
}
