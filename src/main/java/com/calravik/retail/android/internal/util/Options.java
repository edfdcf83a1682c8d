/*
 * Builds Options: null becomes None, and for ints only positive values count, so 0 and negatives
 * give None.
 */
package com.calravik.retail.android.internal.util;

public final class Options {

  public static <T> Option<T> optionOf(final T object) {
    return (object != null) ? new SomeOption<>(object) : NoneOption.<T>none();
  }

  public static Option<Integer> optionOfInt(final int i) {
    return (i > 0) ? new SomeOption<>(i) : NoneOption.none();
  }
}
