/*
 * Static helpers that turn collections, maps, options, throwables and arbitrary values into text.
 * nonEmptyOption wraps a string in an Option only when it is not empty.
 */
package com.calravik.retail.android.internal.util;

import java.util.Collection;
import java.util.Map;

public final class StringUtils {
   /**
    * Elements are joined with commas and no spaces inside brackets, e.g. [a,b]. Null elements
    * print as null, and a null collection gives (null).
    */
   public static String collectionToString(Collection<?> collection) {
      if (collection == null) {
         return "(null)";
      }
      
      StringBuilder builder = new StringBuilder();
      builder.append('[');

      boolean first = true;
      for (Object obj : collection) {
         if (first) {
            first = false;
         } else {
            builder.append(",");
         }
         builder.append(obj);
      }
      builder.append(']');

      return builder.toString();
   }

   /**
    * Entries print as key: value, separated by a comma and a space inside braces, e.g. {a: 1, b:
    * 2}, in the map's iteration order.
    */
   public static String mapToString(Map<?, ?> map) {
      if (map == null) {
         return "(null)";
      }
      
      StringBuilder builder = new StringBuilder();
      builder.append('{');

      boolean first = true;
      for (Map.Entry<?, ?> entry : map.entrySet()) {
         if (first) {
            first = false;
         } else {
            builder.append(", ");
         }
         builder.append(entry.getKey());
         builder.append(": ");
         builder.append(entry.getValue());
      }
      builder.append('}');

      return builder.toString();
   }

   /**
    * The option itself must not be null; a present value is printed with its toString.
    */
   public static String optionToString(Option<?> option) {
      if (option.isNone()) {
         return "(undefined)";
      }
      return option.get().toString();
   }
   
   /* Returns a string containing the tokens joined by delimiters.
    * 
    * For example: join(Arrays.asList("one", "two", "three", "four"), ",") returns
    * "one,two,three,four"
    */
   public static String join(Collection<?> tokens, String delimiter)
   {
      StringBuilder builder = new StringBuilder();
      int index = 0;
      for (Object st : tokens)
      {
         // A null token throws NullPointerException here.
         builder.append(st.toString());
         // The delimiter goes after every token except the last; an empty collection gives an
         // empty string.
         if (index < tokens.size() -1)
         {
            builder.append(delimiter);
         }
         index++;
      }
      return builder.toString();
   }

   /**
    * The exception's class and message, or "null" when there is none.
    */
   public static String describe(Throwable error) {
      return String.valueOf(error);
   }

   public static boolean isNullOrEmpty(String input) {
      return input == null || "".equals(input);
   }

   /**
    * Null and empty strings become none; anything else, including whitespace, is wrapped in a
    * SomeOption.
    */
   public static Option<String> nonEmptyOption(String token) {
      if (isNullOrEmpty(token)) {
         return NoneOption.none();
      }
      return new SomeOption<String>(token);
   }

   /**
    * Null gives the text null.
    */
   public static String valueToString(Object value) {
      if (value != null) {
         return value.toString();
      }
      return "null";
   }
}
