package com.calravik.retail.android.internal.util;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaceholderFiller {

  /**
   * Matches names in braces made of letters, digits, '-' and '_', ignoring case; for example
   * "{GeofenceId}" matches with the group "GeofenceId".
   */
  private static Pattern PLACEHOLDER_PATTERN = Pattern.compile("(?i)\\{([a-z\\-_0-9]+)\\}");

  /**
   * Replaces the placeholders in braces within the template. Unknown placeholders are kept.
   *
   * @param template the text holding the placeholders
   * @param id the value for {geofenceid} and {beaconid}
   * @param label the value for {geofencelabel} and {beaconlabel}
   * @param entryProperties the values for the other placeholders
   * @param manualPlaceholderValues placeholders which are to be resolved outside of the function
   * @return the filled template, or an empty string when the template is null
   */
  public static String fillTemplate(
      final String template, final String id, final String label,
      final Map<String, String> entryProperties,
      final Map<String, String> manualPlaceholderValues) {
    if (template != null) {
      final Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
      final StringBuffer builder = new StringBuffer(template.length());

      while (matcher.find()) {
        // The key is lowercased, whatever the device's language, so that the map lookups below
        // match regardless of how the placeholder was cased.
        final String key = matcher.group(1).toLowerCase(Locale.ROOT);

        //{geofenceid} and {beaconid}
        final String replacement;
        if ("geofenceid".equals(key) || "beaconid".equals(key)) {
          replacement = id; // id corresponds to the fence id or beacon id

          // {geofencelabel} and {beaconlabel}
        } else if ("geofencelabel".equals(key) || "beaconlabel".equals(key)) {
          replacement = label; // label corresponds to the fence label or beacon label

          // all other keywords
        } else {
          // Manual values take priority over entry properties, even when the manual value is null.
          if (manualPlaceholderValues.containsKey(key)) {
            replacement = manualPlaceholderValues.get(key);
          } else {
            final String replacement1 = entryProperties.get(key);
            // An unknown placeholder is replaced by its own matched text, so it stays unchanged in
            // the output.
            replacement = (replacement1 != null) ? replacement1 : matcher.group();
          }
        }
        // quoteReplacement stops '$' and '\' in values from being read as group references. A null
        // replacement, for example a null id, throws here.
        matcher.appendReplacement(builder, Matcher.quoteReplacement(replacement));
      }
      matcher.appendTail(builder);

      return builder.toString();
    }
    return "";
  }
}
