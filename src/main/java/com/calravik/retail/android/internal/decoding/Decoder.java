/*
 * Marks a ResponseCallback whose result is a catalog Container.
 */
package com.calravik.retail.android.internal.decoding;

import com.calravik.retail.android.internal.catalog.Container;
import com.calravik.retail.android.internal.http.ResponseCallback;

public interface Decoder extends ResponseCallback<Container> {
}
