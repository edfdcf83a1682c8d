/*
 * Parses UUID strings, written with or without hyphens, into a set of java.util.UUID values.
 */
package com.calravik.retail.android.internal.util;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class UuidUtils {
   private static UUID parseUuid(String uuidString) {
      // Hyphens are removed so any grouping is accepted, then put back in the 8-4-4-4-12 layout
      // that UUID.fromString reads.
      uuidString = uuidString.replace("-", "");

      // Any length other than 32 characters after removing hyphens is rejected; non-hex characters
      // are left for UUID.fromString to reject.
      if (uuidString.length() != 32) {
         throw new IllegalArgumentException("Length must be 32");
      }

      StringBuilder builder = new StringBuilder();

      builder.append(uuidString.substring(0, 8));
      builder.append("-");
      builder.append(uuidString.substring(8, 12));
      builder.append("-");
      builder.append(uuidString.substring(12, 16));
      builder.append("-");
      builder.append(uuidString.substring(16, 20));
      builder.append("-");
      builder.append(uuidString.substring(20, 32));

      uuidString = builder.toString();

      return UUID.fromString(uuidString);
   }

   public static Set<UUID> parseUuids(
       Set<String> uuidStrings) {
      // One bad string aborts the whole call with an exception, and duplicate strings collapse
      // into one entry.
      Set<UUID> uuids = new HashSet<UUID>(uuidStrings.size());

      for (String uuidString : uuidStrings) {
         UUID uuid = parseUuid(uuidString);
         uuids.add(uuid);
      }

      return uuids;
   }
}
