/*
 * Single-method contract that acts on an already parsed Uri.
 */
package com.calravik.retail.android.internal.h;

import android.net.Uri;

public interface UriOpener {
    void open(Uri uri);
}
