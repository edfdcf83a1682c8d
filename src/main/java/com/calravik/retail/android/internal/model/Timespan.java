/*
 * Holds a start and an end date, each wrapped in an Option. Neither Option may be null, but either
 * may be empty. equals and hashCode compare both bounds, and toString renders them through
 * optionToString.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.StringUtils;

import java.util.Date;

public final class Timespan {
    public final Option<Date> startDate;
    public final Option<Date> endDate;

    public Timespan(Option<Date> startDate, Option<Date> endDate) {
        // Rejecting null here lets equals, hashCode and toString use both fields without checks. A
        // missing bound must be passed as an empty Option instead.
        if (endDate == null || startDate == null) {
            throw new NullPointerException();
        }

        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Timespan timespan = (Timespan) o;

        // Comparing the end date before the start date does not change the result; both must
        // match.
        if (!endDate.equals(timespan.endDate)) return false;
        if (!startDate.equals(timespan.startDate)) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        int result = startDate.hashCode();
        result = 31 * result + endDate.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Timespan{" +
                "startDate=" + StringUtils.optionToString(startDate) +
                ", endDate=" + StringUtils.optionToString(endDate) +
                '}';
    }
}
