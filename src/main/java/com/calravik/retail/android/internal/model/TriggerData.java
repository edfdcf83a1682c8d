/*
 * Serializable bundle of a trigger type, a property map and a list of property maps. The
 * constructor copies each incoming map into its own HashMap inside a new ArrayList, so later
 * changes to the caller's maps do not reach propertyMaps, while properties keeps the caller's map
 * as given. A null collection throws NullPointerException in that loop.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.TriggerType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public final class TriggerData implements Serializable {
    public final ArrayList<HashMap<String, String>> propertyMaps;
    public final TriggerType triggerType;
    public final Map<String, String> properties;

    public TriggerData(final Collection<Map<String, String>> propertyMaps,
                final TriggerType triggerType,
                final Map<String, String> properties) {
        final ArrayList<HashMap<String, String>> copyList = new ArrayList<HashMap<String, String>>();
        for (final Map<String, String> map: propertyMaps) {
            copyList.add(new HashMap<String, String>(map));
        }
        this.propertyMaps = copyList;
        this.triggerType = triggerType;
        this.properties = properties;
    }
}
