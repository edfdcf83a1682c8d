/*
 * Maps a value of type T to a result of type R.
 */
package com.calravik.retail.android.internal.util;

public interface ValueTransformer<T, R> {
  R apply(final T value);
}
