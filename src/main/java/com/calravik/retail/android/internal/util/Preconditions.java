/*
 * Static argument checks that throw on null or empty values, optionally naming the argument in the
 * message.
 */
package com.calravik.retail.android.internal.util;

/**
 * @internal
 * Simple class to perform common precondition tests.
 */
public final class Preconditions {
   public static void checkNotNull(Object obj) {
      if (obj == null) {
         throw new NullPointerException();
      }
   }
   
   public static void checkNotNull(Object obj, String name) {
      if (obj == null) {
         throw new NullPointerException("'" + name + "' may not be null.");
      }
   }

   /**
    * A null or zero-length string fails; a string of only spaces passes.
    */
   public static void checkNotEmpty(String input, String name) {
      if (input == null || "".equals(input)) {
         throw new IllegalArgumentException("'" + name + "' may not be null or empty.");
      }
   }
}
