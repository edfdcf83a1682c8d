/*
 * A callback that takes one value and returns nothing.
 */
package com.calravik.retail.android.internal.util;

public interface ValueConsumer<T> {
  void accept(final T value);
}
