/*
 * Immutable holder for four optional strings named for an Android app link; it defines no equals
 * or hashCode, so two instances are equal only when they are the same object.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

public final class StringQuad {
    public final Option<String> androidAppUrl;
    public final Option<String> androidPackageName;
    public final Option<String> androidFallbackUrl;
    public final Option<String> androidReferrer;

    public StringQuad(Option<String> androidAppUrl, Option<String> androidPackageName, Option<String> androidFallbackUrl, Option<String> androidReferrer) {
        this.androidAppUrl = androidAppUrl;
        this.androidPackageName = androidPackageName;
        this.androidFallbackUrl = androidFallbackUrl;
        this.androidReferrer = androidReferrer;
    }
}
