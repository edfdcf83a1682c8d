package com.calravik.retail.android.internal.config;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;

/**
 * Holds the delivery content of a configuration without any geometry, radius or options.
 */
public final class Campaign {
    public final String id;

    /** The messages in this campaign. */
    public final Collection<Message2> messages;

    /**
     * landingPage and resendable are Options, so an absent value is an empty Option rather than
     * null.
     */
    public final Option<String> landingPage;
    public final Option<Boolean> resendable;
    public final Map<String, String> extras;

    public Campaign(String id,
                    Collection<Message2> messages,
                    Option<String> landingPage,
                    Option<Boolean> resendable,
                    Map<String, String> extras) {
        this.id = id;
        this.messages = messages;
        this.landingPage = landingPage;
        this.resendable = resendable;
        this.extras = extras;
    }
}
