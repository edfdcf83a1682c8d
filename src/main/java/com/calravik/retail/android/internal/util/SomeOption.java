/*
 * The present Option, holding one value; it ignores any default or alternative and hands hashing
 * and equality to that value.
 */
package com.calravik.retail.android.internal.util;

public final class SomeOption<T> implements Option<T> {

  private final T value;

  public SomeOption(final T value) {
    Preconditions.checkNotNull(value);
    this.value = value;
  }

  @Override
  public final boolean isSome() {
    return true;
  }

  @Override
  public final boolean isNone() {
    return false;
  }

  @Override
  public final T get() {
    return value;
  }

  @Override
  public final T getOrDefault(final T defaultValue) {
    return value;
  }

  @Override
  public final Option<T> or(final Option<T> otherOption) {
    // Returns itself, so the first present option in a chain of or calls wins.
    return this;
  }

  @Override
  public final int hashCode() {
    return value.hashCode();
  }

  @Override
  @SuppressWarnings("unchecked")
  public final boolean equals(final Object obj) {
    // Requires the exact same class, so a SomeOption never equals a NoneOption.
    return obj != null && obj.getClass().equals(getClass()) && value.equals(((SomeOption<T>) obj).value);
  }

  @Override
  public final String toString() {
    return "Some{" + value + "}";
  }
}
