/*
 * Resolves resource names at runtime by reading static fields of the generated R classes through
 * reflection, checking the app's own R first and then the framework's android.R.
 */
package com.calravik.retail.android.internal.h;

import android.content.Context;
import android.graphics.Color;

public final class ResourceLookup {
    private static int findResourceId(final Context context, final String clazz, final String name) {
        try {
            // Any failure, such as a missing class or field, returns 0, which callers treat as not
            // found.
            return context.getClassLoader().loadClass(clazz).getField(name).getInt(null);
        } catch (final Exception e) {
            // resource not found
            return 0;
        }
    }

    public static int getDrawableId(final Context context, final String name) {
        final int app = findResourceId(context, context.getPackageName() + ".R$drawable", name);

        if (app != 0) {
            return app;
        }

        return findResourceId(context, "android.R$drawable", name);
    }

    public static int getColor(final Context context, final String name) {
        try {
            // Color literals are tried first: "#FF0000" returns at once, while a name like
            // "accent" throws and falls through to the resource lookups.
            return Color.parseColor(name);
        } catch (final IllegalArgumentException e) {
            // not a color literal, look it up as a resource
        }

        final int app = findResourceId(context, context.getPackageName() + ".R$color", name);

        if (app != 0) {
            try {
                return context.getResources().getColor(app);
            } catch (final Exception e) {
                // fall back to the system colors
            }
        }

        final int system = findResourceId(context, "android.R$color", name);
        if (system != 0) {
            try {
                return context.getResources().getColor(system);
            } catch (final Exception e) {
                return 0;
            }
        }

        // 0 is returned when nothing matches, the same int as fully transparent black.
        return 0;
    }
}
