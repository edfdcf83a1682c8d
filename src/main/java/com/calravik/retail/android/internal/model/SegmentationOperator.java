package com.calravik.retail.android.internal.model;

/**
 * Comparison operators for segmentation rules, each tied to an integer from 1 to 8 as stored in
 * the database. fromDatabaseValue maps a stored integer back to its constant, and toString shows
 * only that integer.
 */
public enum SegmentationOperator {
    EQ_SEGMENTATION_OPERATOR(1),
    NE_SEGMENTATION_OPERATOR(2),
    CONTAINS_SEGMENTATION_OPERATOR(3),
    N_CONTAINS_SEGMENTATION_OPERATOR(4),
    GT_SEGMENTATION_OPERATOR(5),
    GE_SEGMENTATION_OPERATOR(6),
    LT_SEGMENTATION_OPERATOR(7),
    LE_SEGMENTATION_OPERATOR(8);

    /**
     * values() returns a new array on every call, so caching it once avoids an allocation on each
     * lookup.
     */
    private static final SegmentationOperator[] VALUES = SegmentationOperator.values();

    private final int databaseValue;

    SegmentationOperator(int databaseValue) {
        this.databaseValue = databaseValue;
    }

    /**
     * Scans the constants in order. For example, 6 returns GE_SEGMENTATION_OPERATOR.
     */
    public static SegmentationOperator fromDatabaseValue(int databaseValue) {
        for (SegmentationOperator segmentationOperator : VALUES) {
            if (segmentationOperator.databaseValue == databaseValue) {
                return segmentationOperator;
            }
        }

        // Any value outside 1 to 8, such as 0 or 9, throws here.
        throw new IllegalArgumentException("segmentation operator is not supported: "
                + databaseValue);
    }

    @Override
    public final String toString() {
        // Prints only the stored number, for example "SegmentationOperator{databaseValue=3}" for
        // CONTAINS_SEGMENTATION_OPERATOR.
        return "SegmentationOperator{" +
                "databaseValue=" + databaseValue +
                '}';
    }
}
