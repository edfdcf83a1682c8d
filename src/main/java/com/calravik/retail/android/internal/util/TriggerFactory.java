/*
 * Both create methods read the same RegionNotification fields through four shared helpers, so
 * coordinates, trigger kind and defaults match between a notification and a geotrigger; only the
 * notification also gets a handler type, icon and colour. On the filter side, applyFilter and
 * isSuppressed both derive from accepts, and every geotrigger passes.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.RegionNotification;

/**
 * Builds the public notification and geotrigger of a matched region. A notification needs a text or the app's
 * own Android notification to be shown; geotriggers do not expire.
 */
public final class TriggerFactory implements NotificationFilter, GeotriggerFilter {

    @Override
    public FilterableNotification applyFilter(FilterableNotification filterableNotification) {
        // A rejected notification comes back as null, so callers must check the result rather than
        // expect the argument back.
        return accepts(filterableNotification) ? filterableNotification : null;
    }

    @Override
    public FilterableNotification createNotification(RegionNotification match, String matchId, int smallIcon, int accentColor) {
        // Missing optionals get fixed fallbacks: no idSalt gives "", no matchRange gives -1, and
        // no location gives NaN for both coordinates.
        return new FilterableNotification(match.getUniqueId(), matchId, match.matchRun, match.campaignId,
                match.idSalt.getOrDefault(""), match.message, match.data, latitude(match), longitude(match),
                match.matchRange.getOrDefault(-1), handlerType(match), match.getRegionType().toString(), trigger(match),
                match.dwellingMinutes, match.triggerProperties, match.runtimeProperties, smallIcon, accentColor);
    }

    @Override
    public Geotrigger createGeotrigger(RegionNotification match, String matchId) {
        return new Geotrigger(match.getUniqueId(), matchId, match.matchRun, match.campaignId,
                match.idSalt.getOrDefault(""), match.message, match.data, latitude(match), longitude(match),
                match.matchRange.getOrDefault(-1), match.getRegionType().toString(), trigger(match),
                match.dwellingMinutes, match.triggerProperties, match.runtimeProperties);
    }

    @Override
    public boolean accepts(FilterableNotification filterableNotification) {
        // Either part is enough: a notification with an empty message but its own Android
        // notification passes, one with neither is rejected.
        return filterableNotification.getNotification() != null
                || !StringUtils.isNullOrEmpty(filterableNotification.getMessage());
    }

    @Override
    public boolean isSuppressed(FilterableNotification filterableNotification) {
        return !accepts(filterableNotification);
    }

    @Override
    public FilterableNotification serialize(FilterableNotification filterableNotification) {
        // Returns the same instance unchanged; nothing is copied or encoded here.
        return filterableNotification;
    }

    @Override
    public boolean accepts(Geotrigger geotrigger) {
        return true;
    }

    @Override
    public boolean isExpired(Geotrigger geotrigger) {
        return false;
    }

    private static double latitude(RegionNotification match) {
        // NaN marks a missing location, since 0.0 would be a real point on the map.
        return match.location.isNone() ? Double.NaN : match.location.get().getLatitude();
    }

    private static double longitude(RegionNotification match) {
        return match.location.isNone() ? Double.NaN : match.location.get().getLongitude();
    }

    /**
     * Flags are checked in a fixed precedence: a match with both landingPageNotification and
     * isAppLinkNotification set reports "landingPage"; with no flag set it is "notification".
     */
    private static String handlerType(RegionNotification match) {
        if (match.landingPageNotification) {
            return "landingPage";
        } else if (match.isAppLinkNotification) {
            return "appLink";
        } else if (match.isContextualPage) {
            return "contextualPage";
        }
        return "notification";
    }

    private static String trigger(RegionNotification match) {
        // Exit wins over dwell: triggerOnExit with dwellingMinutes 5 gives "exit"; without exit, 5
        // minutes gives "dwell" and 0 gives "enter".
        if (match.triggerOnExit) {
            return "exit";
        }
        return match.dwellingMinutes > 0 ? "dwell" : "enter";
    }
}
