package com.calravik.retail.android.internal.j;

/**
 * Push message handler: takes the handler for pushed containers and refreshes the topic
 * subscription for a token.
 */
public interface LocationEventListener
{
    void setContainerHandler(EventHandler handler);

    void refreshTopic(String token);
}
