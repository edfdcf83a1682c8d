package com.calravik.retail.android.internal.config;

/**
 * A plain immutable set of values. Each flag is stored on its own, independent of whether its
 * paired string is present.
 */
public final class Options {
    public final boolean primaryEnabled;

    public final String primaryValue;

    public final boolean secondaryEnabled;

    public final String secondaryValue;

    public final int count;

    public final boolean extraEnabled;

    public Options(boolean primaryEnabled,
                   String primaryValue,
                   boolean secondaryEnabled,
                   String secondaryValue,
                   int count,
                   boolean extraEnabled) {
        this.primaryEnabled = primaryEnabled;
        this.primaryValue = primaryValue;
        this.secondaryEnabled = secondaryEnabled;
        this.secondaryValue = secondaryValue;
        this.count = count;
        this.extraEnabled = extraEnabled;
    }
}
