package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

public final class StringQuad {
    public final Option<String> key;
    public final Option<String> value;
    public final Option<String> label;
    public final Option<String> extra;

    /**
     * Stores the four options as given; no part is required to be present, so callers must check
     * each before use.
     */
    public StringQuad(Option<String> key, Option<String> value, Option<String> label, Option<String> extra) {
        this.key = key;
        this.value = value;
        this.label = label;
        this.extra = extra;
    }
}
