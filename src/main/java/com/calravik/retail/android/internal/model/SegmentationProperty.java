/*
 * One segmentation rule, made of a key, a typed value, an operator, and an optional interval and
 * occurrence count. Instances come only from create, which turns the operator code into a
 * SegmentationOperator and parses the string value into the type chosen by propertyType, from 1 to
 * 6. getPrefixedKey prefixes the key according to the type. equals and hashCode use all six
 * fields, and the value comparison tolerates null.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.StringUtils;

import java.util.Date;

@SuppressWarnings("ConstantConditions")
public final class SegmentationProperty {
    public final int propertyType;
    public final String key;
    public final Object value;

    public final SegmentationOperator operator;
    public final Option<Integer> intervalSeconds;
    public final Option<Integer> occurrences;

    private SegmentationProperty(String key, Object value, SegmentationOperator operator,
                                 Option<Integer> intervalSeconds, int propertyType, Option<Integer> occurrences) {
        this.key = key;
        this.value = value;
        this.operator = operator;
        this.intervalSeconds = intervalSeconds;
        this.propertyType = propertyType;
        this.occurrences = occurrences;
    }

    /**
     * The index is propertyType - 1, so key "age" with type 3 gives "i_age". Because create
     * rejects types outside 1 to 6, the index stays within the array.
     */
    private static String[] PREFIXES = {"c_", "s_", "i_", "d_", "b_", "f_"};

    public final String getPrefixedKey() {
        return PREFIXES[propertyType - 1] + key;
    }

    public static SegmentationProperty create(String key, String value, int operatorCode,
                                              int propertyType, Option<Integer> intervalSeconds,
                                              Option<Integer> occurrences) {
        // The operator is resolved first, so an unknown operator code throws before the property
        // type is checked.
        SegmentationOperator operator = SegmentationOperator.fromDatabaseValue(operatorCode);
        switch (propertyType) {
            // Types 1 and 2 keep the string unchanged and differ only in their key prefix.
            case 1:
                return new SegmentationProperty(key, value, operator, intervalSeconds, propertyType, occurrences);
            case 2:
                return new SegmentationProperty(key, value, operator, intervalSeconds, propertyType, occurrences);
            case 3:
                // Integer.valueOf throws NumberFormatException on non-numeric text such as "abc".
                return new SegmentationProperty(key, Integer.valueOf(value), operator, intervalSeconds, propertyType, occurrences);
            case 4:
                // The text is read as milliseconds since the epoch, so "0" gives the epoch itself.
                return new SegmentationProperty(key, new Date(Long.valueOf(value)), operator, intervalSeconds, propertyType, occurrences);
            case 5:
                // Boolean.valueOf never throws: only "true", in any case, gives true, and any
                // other text, including null, gives false.
                return new SegmentationProperty(key, Boolean.valueOf(value), operator, intervalSeconds, propertyType, occurrences);
            case 6:
                // Decimal text such as "2.5" parses, while invalid text throws
                // NumberFormatException.
                return new SegmentationProperty(key, Double.valueOf(value), operator, intervalSeconds, propertyType, occurrences);
            default:
                throw new IllegalArgumentException("segmentation type " + propertyType + " is not supported");
        }
    }

    @Override
    public final boolean equals(Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        SegmentationProperty that = (SegmentationProperty) o;

        if ( propertyType != that.propertyType ) return false;
        if (!key.equals(that.key)) return false;
        // For types 1 and 2 the value is the raw string, which may be null, so it is compared
        // null-safely.
        if ( value != null ? !value.equals( that.value ) : that.value != null ) return false;
        if ( operator != that.operator ) return false;
        if ( !intervalSeconds.equals(that.intervalSeconds) ) return false;

        return occurrences.equals(that.occurrences);
    }

    @Override
    public final int hashCode() {
        // The hash combines the same fields that equals compares, so equal properties hash alike.
        int result = key.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + operator.hashCode();
        result = 31 * result + intervalSeconds.hashCode();
        result = 31 * result + propertyType;
        result = 31 * result + occurrences.hashCode();
        return result;
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(
                "SegmentationProperty{");
        sb.append("key='").append(key).append('\'');
        sb.append(", value=").append(value);
        sb.append(", operator=").append(operator);
        sb.append(", intervalSeconds=").append(StringUtils.optionToString(intervalSeconds));
        sb.append(", segmentationPropertyType=").append(propertyType);
        sb.append(", occurrences=").append(StringUtils.optionToString(occurrences));
        sb.append('}');
        return sb.toString();
    }
}
