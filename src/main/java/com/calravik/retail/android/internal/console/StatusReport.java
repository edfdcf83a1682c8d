/*
 * Renders a self-contained HTML status page: a block of label/value rows for the last check and
 * update times, then a table with one section per region status. buildPage walks the collection
 * and builds each section from formatRow calls. It then places the joined rows, the timestamps and
 * an inline stylesheet into one positional format template. Nothing is kept between calls.
 */
package com.calravik.retail.android.internal.console;

import android.text.Html;

import com.calravik.retail.android.internal.model.NotificationStatus;

import java.util.Collection;
import java.util.Locale;

public final class StatusReport {
    /**
     * Produces one table row with the label in a header cell and the value in a data cell. A null
     * value shows as an empty cell. Only the value is HTML-escaped, so the label must already be
     * safe markup. Locale.US keeps the formatting independent of the device locale.
     */
    private static String formatRow(String label, Object value) {
        String convertedValue = "";
        if(value != null) {
            convertedValue = value.toString();
        }

        return String.format(Locale.US,
                "<tr>\n"
                        +"      <th>%1$s:</th>\n"
                        + "      <td>%2$s</td>\n"
                        + "    </tr>", label, Html.escapeHtml(convertedValue));
    }

    /**
     * The timestamps and location arrive as ready-made strings and are inserted as given, without
     * escaping. An empty collection yields an empty status table while the timestamp rows still
     * render.
     */
    public static String buildPage(Collection<NotificationStatus> regionStatuses,
                                   String lastGeofence,
                                   String lastBeacon,
                                   String lastExternalRegion,
                                   String lastLocation,
                                   String lastLocationAccuracy,
                                   String lastFullUpdate,
                                   String lastQuickUpdate) {
        StringBuilder builder = new StringBuilder();
        for(NotificationStatus info : regionStatuses) {
            StringBuilder builder1 = new StringBuilder();
            // Each region section opens with a two-column header row holding the geofence name,
            // which is not escaped.
            builder1.append(String.format(Locale.US,
					"<tr>\n"
							+"    <th colspan=\"2\">%1$s</th>\n"
							+"    </tr>\n", info.geofenceName));

            // calculate value of distance to edge:
            int distanceToEdge = -1;
            if(info.distance != null) {
                // A positive result means the device is still outside the region edge. For
                // example, radius 100 and distance 130 give 30.
                distanceToEdge = info.distance - info.matchRange.getOrDefault(0);
            }

            // Negative distances are flipped and tagged: distance 70 with radius 100 gives -30 and
            // shows "30m (inside)". Zero or positive values show as a bare number, for example 30.
            Object distanceToEdgeValue = distanceToEdge < 0 ? - distanceToEdge + "m (inside)" : Integer.valueOf(distanceToEdge);

            // Six rows follow the header in a fixed order, and any null field becomes an empty
            // cell through formatRow.
            String row = builder1.append(formatRow("Distance to edge", distanceToEdgeValue))
                    .append(formatRow("Region type", info.regionType))
                    .append(formatRow("Trigger type", info.triggerType))
                    .append(formatRow("Notification message", info.message))
                    .append(formatRow("Last received", info.lastReceived))
                    .append(formatRow("Notification status", info.reason))
                    .toString();

            builder.append(row);
        }

		// The stylesheet goes in as argument %1$s rather than inside the template because it
		// contains literal percent signs, such as width: 100%, which String.format would otherwise
		// read as format specifiers. The region rows built above fill %9$s.
		return String.format(Locale.US, "<!doctype html>\n" +
				"<html>\n" +
				"<head>\n" +
				"  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
				"  <title>Plot Projects Console</title>\n" +
				"  <style>%1$s</style>\n" +
				"</head>\n" +
				"<body>\n" +
				"<br>   <div class=\"row\">\n" +
				"       <div class=\"column\">Last Geofence check:</div>\n" +
				"       <div class=\"column\">%2$s</div>\n" +
				"   </div>   <div class=\"row\">\n" +
				"       <div class=\"column\">Last Beacon check:</div>\n" +
				"       <div class=\"column\">%3$s</div>\n" +
				"   </div>   <div class=\"row\">\n" +
				"       <div class=\"column\">Last External region check:</div>\n" +
				"       <div class=\"column\">%4$s</div>\n" +
				"   </div><br>   <div class=\"row\">\n" +
				"       <div class=\"column\">Last location:</div>\n" +
				"       <div class=\"column\">%5$s</div>\n" +
				"   </div>   <div class=\"row\">\n" +
				"       <div class=\"column\">Last location accuracy:</div>\n" +
				"       <div class=\"column\">%6$s</div>\n" +
				"   </div><br>   <div class=\"row\">\n" +
				"       <div class=\"column\">Last full update:</div>\n" +
				"       <div class=\"column\">%7$s</div>\n" +
				"   </div>   <div class=\"row\">\n" +
				"       <div class=\"column\">Last quick update:</div>\n" +
				"       <div class=\"column\">%8$s</div>\n" +
				"   </div><br>  <table class=\"location-status\">\n" +
				"  %9$s\n" +
				"  </table>\n" +
				"</body>\n" +
				"\n" +
				"</html>", "body {\n" +
				"    font-family: Roboto, sans-serif;\n" +
				"    width: 100%; \n" +
				"    margin: 0px;  }\n" +
				"  table {\n" +
				"    border-collapse:separate;\n" +
				"    border-spacing: 0 1em;\n" +
				"  }\n" +
				".row {\n" +
				"    display: flex;\n" +
				" }\n" +
				".column {\n" +
				"    flex: 50%;\n" +
				"    margin-left: 5px;}  .location-status {\n" +
				"    width: 100%;\n" +
				"    overflow-wrap: break-word; \n" +
				"    background-color: #f8f9fa;\n" +
				"    border: 1px solid #eaecf0;\n" +
				"    margin-bottom: 5px;\n" +
				"    border-collapse: collapse; \n" +
				"  }\n" +
				"  .location-status th[colspan=\"2\"] {\n" +
				"    color: white;\n" +
				"    text-align: center;\n" +
				"    background: #FE6B0C;\n" +
				"  }\n" +
				"  .location-status td {\n" +
				"    padding: 7px 10px;\n" +
				"    overflow-wrap: break-word;\n" +
				"    border-bottom: 1px solid #eaecf0;\n" +
				"  }\n" +
				"  .location-status th {\n" +
				"    padding: 7px 10px;\n" +
				"    width: 100px;\n" +
				"    font-weight: bold;\n" +
				"    vertical-align: top;\n" +
				"    text-align: left;\n" +
				"    border-bottom: 1px solid #eaecf0;\n" +
				"  }\n" +
				"  .location-status tr:last-child th {\n" +
				"    border-bottom: 0px;\n" +
				"  }\n" +
				"  .location-status tr:last-child td {\n" +
				"    border-bottom: 0px;\n" +
				"  }", lastGeofence, lastBeacon, lastExternalRegion, lastLocation, lastLocationAccuracy, lastFullUpdate, lastQuickUpdate, builder.toString());
    }
}
