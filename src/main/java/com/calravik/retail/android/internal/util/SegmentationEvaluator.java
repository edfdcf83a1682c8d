package com.calravik.retail.android.internal.util;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calravik.retail.android.internal.services.Clock;
import com.calravik.retail.android.internal.database.SegmentationHistoryDao;
import com.calravik.retail.android.internal.model.SegmentationProperty;

public class SegmentationEvaluator {

  private static final String TAG = SegmentationEvaluator.class.getSimpleName();

  private final Clock timeSource;
  private final SegmentationHistoryDao segmentCounter;

  public SegmentationEvaluator(final Clock timeSource, final SegmentationHistoryDao segmentCounter) {
    this.timeSource = timeSource;
    this.segmentCounter = segmentCounter;
  }

  /**
   * Compares a stored string against the property's value according to its type code and operator.
   * Any parse or cast failure gives false instead of an exception.
   */
  private static boolean matchesProperty(final SegmentationProperty property,
                                         final String comparedValue) {
    try {
      switch (property.propertyType) {
        // Types 2 to 6 are compared here. Type 1 (occurrences) never reaches this method, because
        // hasFailingCondition sets it aside first.
        case 2: // string
          switch (property.operator) {
            case EQ_SEGMENTATION_OPERATOR:
              return comparedValue.equals(property.value);
            case NE_SEGMENTATION_OPERATOR:
              return !comparedValue.equals(property.value);
            case CONTAINS_SEGMENTATION_OPERATOR:
              return comparedValue.contains((String) property.value);
            case N_CONTAINS_SEGMENTATION_OPERATOR:
              return !comparedValue.contains((String) property.value);
            default:
              return false;
          }
        case 3: // int
          // Integer.valueOf throws on non-numeric text; the catch turns that into a non-match.
          final Integer comparedValueInt = Integer.valueOf(comparedValue);
          switch (property.operator) {
            case EQ_SEGMENTATION_OPERATOR:
              return comparedValueInt.equals(property.value);
            case NE_SEGMENTATION_OPERATOR:
              return !comparedValueInt.equals(property.value);
            case GT_SEGMENTATION_OPERATOR:
              return comparedValueInt > (Integer) property.value;
            case GE_SEGMENTATION_OPERATOR:
              return comparedValueInt >= (Integer) property.value;
            case LT_SEGMENTATION_OPERATOR:
              return comparedValueInt < (Integer) property.value;
            case LE_SEGMENTATION_OPERATOR:
              return comparedValueInt <= (Integer) property.value;
            default:
              return false;
          }
        case 4: // date
          // Stored dates are epoch milliseconds, so "0" means 1970-01-01 UTC.
          final Date comparedValueDate = new Date(Long.valueOf(comparedValue));
          switch (property.operator) {
            case EQ_SEGMENTATION_OPERATOR:
              return comparedValueDate.equals(property.value);
            case NE_SEGMENTATION_OPERATOR:
              return !comparedValueDate.equals(property.value);
            case GT_SEGMENTATION_OPERATOR:
              return comparedValueDate.after((Date) property.value);
            case GE_SEGMENTATION_OPERATOR:
              // GE is built as equals or after, because Date has no combined comparison.
              return comparedValueDate.equals(property.value) || comparedValueDate.after((Date) property.value);
            case LT_SEGMENTATION_OPERATOR:
              return comparedValueDate.before((Date) property.value);
            case LE_SEGMENTATION_OPERATOR:
              return comparedValueDate.equals(property.value) || comparedValueDate.before((Date) property.value);
            default:
              return false;
          }
        case 5: // boolean
          // Boolean.valueOf never throws. Any text other than "true" (ignoring case) becomes
          // false, and only EQ is supported.
          final Boolean comparedValueBool = Boolean.valueOf(comparedValue);
          switch (property.operator) {
            case EQ_SEGMENTATION_OPERATOR:
              return comparedValueBool.equals(property.value);
            default:
              return false;
          }
        case 6: // double
          final Double comparedValueDouble = Double.valueOf(comparedValue);
          switch (property.operator) {
            case EQ_SEGMENTATION_OPERATOR:
              // Double.equals differs from ==: NaN equals NaN, and 0.0 does not equal -0.0.
              return comparedValueDouble.equals(property.value);
            case NE_SEGMENTATION_OPERATOR:
              return !comparedValueDouble.equals(property.value);
            case GT_SEGMENTATION_OPERATOR:
              return comparedValueDouble > (Double) property.value;
            case GE_SEGMENTATION_OPERATOR:
              return comparedValueDouble >= (Double) property.value;
            case LT_SEGMENTATION_OPERATOR:
              return comparedValueDouble < (Double) property.value;
            case LE_SEGMENTATION_OPERATOR:
              return comparedValueDouble <= (Double) property.value;
            default:
              return false;
          }
        default:
          return false;
      }
    } catch (Exception ex) {
      return false;
    }
  }

  /*
   * Counts the occurrences of the segments' properties in the user's history and compares
   * them with the conditions.
   *
   * <p>
   *
   * Only segment ids for segmentation conditions that have failed will yield a segment id
   * that is present in the result.
   */
  public final Set<String> findSegmentIds(final Map<String, List<SegmentationProperty>> segmentConditions) {

    // set the point in time at which we want to look at the user's history
    final long evaluationTime = timeSource.getDate().getTime();

    // Determine which properties we need to count.
    final Map<String, String> requiredPropertyToSegment = new HashMap<>();
    // Every condition's property is counted, in one batch call over all segments.
    final List<SegmentationProperty> requiredProperties = new LinkedList<>();

    for (final Map.Entry<String, List<SegmentationProperty>> entry : segmentConditions.entrySet()) {
      for (final SegmentationProperty property : entry.getValue()) {
        // If two segments share a key, the later one overwrites the earlier in this map.
        requiredPropertyToSegment.put(property.key, entry.getKey());
        requiredProperties.add(property);
      }
    }

    // count all required properties that we can find in the user's history
    final Map<String, Integer> counts = segmentCounter.countBySegmentation(requiredProperties, evaluationTime);

    final Set<String> segmentsShouldSee = new HashSet<>();

    // For each segment, determine whether one of its conditions fails.
    for (final Map.Entry<String, List<SegmentationProperty>> entry : segmentConditions.entrySet()) {
      boolean matchedAvs = true;

      for (final SegmentationProperty property : entry.getValue()) {
        final int count;
        // A property with no history counts as 0, so "LT 3" passes for an unseen key.
        if(counts.containsKey(property.key))
          count = counts.get(property.key);
        else
          count = 0;
        // occurrences must be present; if it is None, get throws out of this method.
        final int occurences = property.occurrences.get();

        switch (property.operator) {
          case GT_SEGMENTATION_OPERATOR:
            matchedAvs = count > occurences;
            break;
          case GE_SEGMENTATION_OPERATOR:
            matchedAvs = count >= occurences;
            break;
          case EQ_SEGMENTATION_OPERATOR:
            matchedAvs = count == occurences;
            break;
          case NE_SEGMENTATION_OPERATOR:
            matchedAvs = count != occurences;
            break;
          case LT_SEGMENTATION_OPERATOR:
            matchedAvs = count < occurences;
            break;
          case LE_SEGMENTATION_OPERATOR:
            matchedAvs = count <= occurences;
            break;
          default:
            matchedAvs = false;
            break;
        }

        // if one of the properties for the current segment isn't matched, add the segment and stop checking the remaining ones.
        if (!matchedAvs) {
          segmentsShouldSee.add(entry.getKey());
          break;
        }
      }
    }

    return segmentsShouldSee;
  }

  /*
   * Returns true if there is a at least one failing property for the given segment
   * and update pendingCounts for them.
   *
   * <p>
   *
   * Occurrence properties are not evaluated here, but added to the pending list of the segment.
   */
  public static boolean hasFailingCondition(final Map<String, String> storedValues,
                                            final Collection<SegmentationProperty> conditions,
                                            final Map<String, List<SegmentationProperty>> pendingCountsForSegment,
                                            final String segmentId) {
    // Occurrence conditions are collected per segment into pendingCountsForSegment for a later
    // findSegmentIds pass. All other conditions are checked right away.
    for (final SegmentationProperty property : conditions) {
      // Let's check whether we're dealing with an occurrence
      if (property.propertyType == 1) {
        // Occurrences are handled after comparing all properties:
        // Add them to a pending list

        final List<SegmentationProperty> pendingCountsForSegmentList;
        if (pendingCountsForSegment.containsKey(segmentId)) {
          pendingCountsForSegmentList = pendingCountsForSegment.get(segmentId);
        } else {
          pendingCountsForSegmentList = new LinkedList<>();
          pendingCountsForSegment.put(segmentId, pendingCountsForSegmentList);
        }

        pendingCountsForSegmentList.add(property);

      } else {
        // Evaluate this rule - if it fails,
        // short-circuit to return true: we'll discard this segment.

        // the property can be included if
        // the user has that property stored
        // and the values match.
        if (!storedValues.containsKey(property.getPrefixedKey()) ||
            !matchesProperty(property, storedValues.get(property.getPrefixedKey()))) {
          // A missing stored value counts as a failure. Returning early means later occurrence
          // conditions of this segment are not added to the pending list.
          return true;
        }
      }
    }
    return false;
  }
}
