package com.calravik.retail.android;

import java.io.Serializable;

/**
 * The SDK's configuration, as read from the app's assets/plotconfig.json: the public token that identifies the
 * app to the SDK's server, whether the SDK starts enabled on first run, debug mode, and when the sticky
 * notification of the SDK's foreground service shows, with its text. A config hook receives
 * it and may deliver a changed one.
 */
public final class PlotConfiguration implements Serializable {
    /**
     * Serializable because Plot.init sends it to the config hook as an intent extra. The fixed id
     * keeps serialized forms readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * May be null or empty; Plot.deliver refuses the configuration in that case.
     */
    private String publicToken;
    /**
     * These defaults match Plot.init's fallbacks: enabled on first run, and a sticky notification
     * of NEVER.
     */
    private boolean enableOnFirstRun = true;
    private boolean debug;
    private StickyNotificationValue showStickyNotification = StickyNotificationValue.NEVER;
    private String stickyNotificationText;

    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    public String getPublicToken() {
        return publicToken;
    }

    public void setPublicToken(String publicToken) {
        this.publicToken = publicToken;
    }

    public boolean isEnableOnFirstRun() {
        return enableOnFirstRun;
    }

    public void setEnableOnFirstRun(boolean enableOnFirstRun) {
        this.enableOnFirstRun = enableOnFirstRun;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public StickyNotificationValue getShowStickyNotification() {
        return showStickyNotification;
    }

    public void setShowStickyNotification(StickyNotificationValue showStickyNotification) {
        this.showStickyNotification = showStickyNotification;
    }

    public String getStickyNotificationText() {
        return stickyNotificationText;
    }

    public void setStickyNotificationText(String stickyNotificationText) {
        this.stickyNotificationText = stickyNotificationText;
    }
}
