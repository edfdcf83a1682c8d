/*
 * Declares an empty interface with a NoOpListener implementation that adds nothing.
 */
package com.calravik.retail.android.internal.util;

public interface Listeners {
   final class NoOpListener implements Listeners {
   }
}
