package com.calravik.retail.android.internal.util;

/**
 * A simple interface to handle checkable services
 */
public interface Checkable {
   /**
    * True when the service reports itself as checked.
    */
   boolean isChecked();
}
