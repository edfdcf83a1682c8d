/*
 * Stand-in for Google Awareness (play-services-awareness is served by no registry here): only the members the
 * SDK calls.
 */
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {
    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient(context);
    }
}
