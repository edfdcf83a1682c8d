/*
 * The empty Option: one shared instance, cast to any element type, which hands back the given
 * default or alternative and throws on get.
 */
package com.calravik.retail.android.internal.util;

public final class NoneOption<T> implements Option<T> {

  private static final NoneOption<Object> INSTANCE = new NoneOption<>();

  private NoneOption() {}

  @Override
  public final boolean isSome() {
    return false;
  }

  @Override
  public final boolean isNone() {
    return true;
  }

  @Override
  public final T get() {
    // Callers must test isSome first, because get on an empty option always throws.
    throw new IndexOutOfBoundsException("Option is empty");
  }

  @Override
  public final T getOrDefault(final T defaultValue) {
    return defaultValue;
  }

  @Override
  public final Option<T> or(final Option<T> otherOption) {
    return otherOption;
  }

  @Override
  public final int hashCode() {
    return 0;
  }

  @Override
  public final boolean equals(final Object obj) {
    // Any two NoneOptions are equal whatever their type argument, since generics are erased at
    // runtime.
    return obj != null && obj.getClass().equals(getClass());
  }

  @Override
  public final String toString() {
    return "None";
  }

  @SuppressWarnings("unchecked")
  public static <T> NoneOption<T> none() {
    return (NoneOption<T>) INSTANCE;
  }
}
