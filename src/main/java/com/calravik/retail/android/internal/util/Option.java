/*
 * A value that may be absent, implemented by SomeOption and NoneOption.
 */
package com.calravik.retail.android.internal.util;

public interface Option<T> {

  boolean isSome();

  boolean isNone();

  T get();

  T getOrDefault(final T defaultValue);

  Option<T> or(final Option<T> otherOption);
}
