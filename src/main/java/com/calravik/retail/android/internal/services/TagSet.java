/*
 * Wraps a string set in an unmodifiable view, so later changes to the passed set still show
 * through.
 */
package com.calravik.retail.android.internal.services;

import java.util.Collections;
import java.util.Set;

public final class TagSet {
    public final Set<String> values;

    public TagSet(Set<String> value) {
        this.values = Collections.unmodifiableSet(value);
    }
}
