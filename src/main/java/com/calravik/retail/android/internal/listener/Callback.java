/*
 * Declares a single no-argument, no-result action, run through execute.
 */
package com.calravik.retail.android.internal.listener;

public interface Callback {
   void execute();
}
