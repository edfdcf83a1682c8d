package com.calravik.retail.android.internal.config;

import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.TimedValue;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Config {
    /**
     * The twelve extra keys that this configuration recognizes, exposed as an unmodifiable list so
     * that callers cannot change it.
     */
    public static final List<String> KEYS;

    static {
        // The initial capacity matches the twelve entries added below.
        List<String> list = new ArrayList<String>(12);

        list.add("version2response");
        list.add("regionExit");
        list.add("cooldownGroups");
        list.add("cooldownOverride");
        list.add("landingPage");
        list.add("resendability");
        list.add("geotrigger");
        list.add("suspend");
        list.add("applink");
        list.add("segmentationIds");
        list.add("externalRegion");
        list.add("country");

        // Wrapping only the reference keeps the whole list read-only, because the backing list
        // never escapes this block.
        KEYS = Collections.unmodifiableList(list);
    }

    public final String id;

    public final Collection<Message2> messages;

    public final GeoLocation segment;

    public final float radius;
    public final Option<Long> lastModified;
    public final Option<String> landingPage;
    public final Option<Boolean> resendable;
    public final Map<String, String> extras;
    public final Collection<String> segmentationIds;
    public final Options options;
    public final Collection<TimedValue> geotriggers;

    /**
     * The parameter order differs from the field order: lastModified comes before landingPage
     * here. Check positions carefully when calling.
     */
    public Config(String id,
                   Collection<Message2> messages,
                   GeoLocation segment,
                   float radius,
                   Option<Long> lastModified,
                   Option<String> landingPage,
                   Option<Boolean> resendable,
                   Map<String, String> extras,
                   Collection<String> segmentationIds,
                   Options options,
                   Collection<TimedValue> geotriggers) {
        this.id = id;
        this.messages = messages;
        this.segment = segment;
        this.radius = radius;
        this.landingPage = landingPage;
        this.resendable = resendable;
        this.extras = extras;
        this.lastModified = lastModified;
        this.segmentationIds = segmentationIds;
        this.options = options;
        this.geotriggers = geotriggers;
    }
}
