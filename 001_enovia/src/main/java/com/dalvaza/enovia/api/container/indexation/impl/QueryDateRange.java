package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Model class to manipulate a {@link StepInDateRange}
 *
 * @see StepInDateRange
 */
public class QueryDateRange implements StepInDateRange {

  /**
   * The lower bound is inclusive and the upper bound exclusive. Equal bounds describe an empty
   * range.
   */
  private Date lowerBoundIncl;
  private Date upperBoundExcl;
  private Step step;

  /**
   * Create a range between two dates with a step.
   *
   * @param lowerBoundIncl lower bound of the range (inclusive)
   * @param upperBoundExcl upper bound of the range (exclusive)
   * @param step size of the range
   *
   */
  public QueryDateRange(Date lowerBoundIncl, Date upperBoundExcl, Step step) {
    Preconditions.checkArgument(lowerBoundIncl != null,  "lower bound must be specified");
    Preconditions.checkArgument(upperBoundExcl != null,  "upper bound must be specified");
    Preconditions.checkArgument(step != null,            "step size must be specified");
    // Equal bounds are accepted here, giving an empty range. The setters instead reject equality.
    Preconditions.checkArgument(lowerBoundIncl.compareTo(upperBoundExcl) <= 0,
        "lower bound must be specified before or on the upper bound (in such case the range is empty)");

    this.lowerBoundIncl = lowerBoundIncl;
    this.upperBoundExcl = upperBoundExcl;
    this.step = step;
  }

  /**
   * Copy of antoher range. Allow to create a full-editable one.
   */
  public QueryDateRange(StepInDateRange dateInRange) {
    // The Date instances are shared with the source range, not cloned.
    this(dateInRange.getLowerBound(), dateInRange.getUpperBound(), dateInRange.getStep());
  }

  public QueryDateRange() {
    // Both bounds come from separate "now" calls, so the range is empty or a few milliseconds
    // long.
    this(new Date(), new Date(), Step.YEAR);
  }

  /**
   * Set the date lower bound
   *
   * @param dLowerBound the lower bound date
   */
  protected void setLowerBound(Date dLowerBound) {
    // The lower bound must be strictly before the upper bound, so a setter cannot produce an empty
    // range.
    if(dLowerBound == null)
        throw new IllegalArgumentException("The lower bound must not be null");
    if (null != upperBoundExcl) {
      if (upperBoundExcl.compareTo(dLowerBound) <= 0) {
        throw new IllegalArgumentException("The lower bound " + dLowerBound +
        		" must be strictly before the upper bound " + upperBoundExcl);
      }
    }
    this.lowerBoundIncl = dLowerBound;
  }

  /**
   * Getter of the lower bound
   *
   * @return the lower bound date
   */
  @Override
public Date getLowerBound() {
    return lowerBoundIncl;
  }

  /**
   * Set the date upper bound
   *
   * @param dUpperBound the upper bound date
   */
  protected void setUpperBound(Date dUpperBound) {
    // The upper bound must be strictly after the lower bound.
    if(dUpperBound == null)
        throw new IllegalArgumentException("The upper bound must not be null");
    if (null != lowerBoundIncl) {
      if (dUpperBound.compareTo(lowerBoundIncl) <= 0) {
        throw new IllegalArgumentException("The lower bound " + lowerBoundIncl +
        		" must be strictly before the upper bound " + dUpperBound);
      }
    }
    this.upperBoundExcl = dUpperBound;
  }

  /**
   * Getter of the upper bound
   *
   * @return the upper bound date
   */
  @Override
public Date getUpperBound() {
    return upperBoundExcl;
  }

  /**
   * Setter of the step
   */
  protected void setStep(Step step) {
    if(step == null){
        throw new IllegalArgumentException("Step cannot be null");
    }
    this.step = step;
  }

  /**
   * Getter of the step
   */
  @Override
public Step getStep() {
    return step;
  }

  @Override
  public boolean equals(final Object o) {
      if(this == o){
          return true;
      } else if (!(o instanceof QueryDateRange)) {
          return false;
      } else {
          final QueryDateRange dr = QueryDateRange.class.cast(o);
          // The step is compared by identity, which is valid because Step is an enum.
          return dr.getLowerBound().equals(this.getLowerBound()) &&
                 dr.getUpperBound().equals(this.getUpperBound()) &&
                 dr.getStep() == this.getStep();
      }
  }

  @Override
  public int hashCode() {
      // Combines the same three fields that equals compares, keeping hashCode consistent with
      // equals.
      return this.lowerBoundIncl.hashCode() ^ this.upperBoundExcl.hashCode() ^ this.step.hashCode();
  }

  @Override
  public String toString() {
      // The default-locale date format drops the time of day, so distinct ranges can print
      // identically.
      return "{lower: '" + DateFormat.getDateInstance().format(lowerBoundIncl)+"', " +
             "upper: '" + DateFormat.getDateInstance().format(upperBoundExcl)+"', "+
             "step: "+step.name()+'}';
  }

  /**
   * Simple class allowing to bound a date in a {@link StepInDateRange}.
   * The goal is to manipulate a date to order it and find the consequent
   * steps in range when dates are merged.
   *
   */
  private final static class DateOfRange implements Comparable<DateOfRange> {

      /**
       * Marks one endpoint of a range. isStart selects between the lower and upper bound.
       */
      private final boolean isStart;
      private final StepInDateRange range;

      public DateOfRange(final StepInDateRange range, final boolean isStart) {
          this.range = range;
          this.isStart = isStart;
      }

      public Date getDate() {
          return this.isStart ? range.getLowerBound() : range.getUpperBound();
      }

      @Override
      public int compareTo(final DateOfRange d) {
          final int cmp = this.getDate().compareTo(d.getDate());
          if(cmp != 0) {
              return cmp;
          } else if (this.isStart != d.isStart) {
              // Putting starts before ends guarantees that the earliest event is always a start,
              // including for empty ranges [d, d).
              return this.isStart? -1: 1; // Start comes before end if equals
          } else {
              return this.range.getStep().compareTo(d.range.getStep()); // Same date and kind, compare steps by their ordinal
          }
      }
  }

  private static final Comparator<StepInDateRange> compareStep =  new Comparator<StepInDateRange>() {
    @Override
    public int compare(StepInDateRange o1, StepInDateRange o2) {
      // "Smallest" step means the lowest declaration order in Step.
      return o1.getStep().compareTo(o2.getStep());
    }
  };

  /**
   * Find and return the index of a step in range where the date is in a list of steps
   */
  public static int indexOfRangeAtDate(final List<StepInDateRange> ranges, final Date date) {
      // Linear scan returning the first range with lower <= date < upper, or -1 if there is none.
      // date must be non-null.
      for (int i = 0; i< ranges.size(); i++) {
          StepInDateRange range = ranges.get(i);
          final long dMillis = date.getTime();
          final long startMillis = range.getLowerBound().getTime();
          final long endMillis = range.getUpperBound().getTime();
          if (dMillis >= startMillis && dMillis < endMillis) {
              return i;
          }
      }
      return -1;
  }

  /**
   * Merges list of independent ranges to rebuild a list of the requested ranges where dates do not overlap.
   * It merges adjacent ranges of the same step also in order to have as less results as possible.
   *
   * @param ranges the list of requested independent ranges with a start, an end and a step attached together.
   * @return the list of subranges, each of them containing all the requested steps but not overlapping with each other.
   */
  public static List<StepInDateRange> rearrange(final Collection<StepInDateRange> ranges) {
      // A null or empty input gives an empty list. A single range is returned unchanged, without
      // copying or fusing.
      if (CollectionUtils.isEmpty(ranges)) {
          return Collections.emptyList();
      } else if (ranges.size() == 1) {
          // Nothing to rearrange, if only one put it into a list and return
          return Collections.singletonList(Iterables.getOnlyElement(ranges));
      }
      // First allocate collections to avoid a lot of dynamic memory uses/spares: the result (worst), the dates to order and the set of date ranges to cross each other
      // Start and end dates are returned in the same number, so there is no added constraint compared to the initial ranges to parse
      final List<StepInDateRange> result = Lists.newArrayListWithExpectedSize(ranges.size() + 2);  // Worst case n + 2 steps
      final List<DateOfRange> dates = Lists.newArrayListWithExpectedSize(ranges.size() * 2);
      for (final StepInDateRange range: ranges) {
          // activeRanges.remove relies on QueryDateRange.equals. Identical input ranges are
          // interchangeable, and one is removed per end event.
          dates.add(new DateOfRange(new QueryDateRange(range), true));
          dates.add(new DateOfRange(new QueryDateRange(range), false));
      }

      // Order dates and join
      Collections.sort(dates);
      DateOfRange previous = null;
      final Collection<StepInDateRange> activeRanges = Lists.newLinkedList(); // linked list to efficiently remove objects by iterating over it
      for (final DateOfRange current: dates) {
          if (previous == null) {
              // Check domain
              Preconditions.checkState(current.isStart, "The first date must be the beginning of a range");
              previous = current;
              activeRanges.add(current.range);
          } else {
              // Create a new range between every dates
              // generate the step and add it in the list of results
              Step step;

              // Gaps between input ranges become UNBOUNDED slices. For example, [1,3) DAY and
              // [5,7) MONTH give [1,3) DAY, [3,5) UNBOUNDED, [5,7) MONTH.
              if (activeRanges.isEmpty()) {
                  step = Step.UNBOUNDED;
              } else {
                  //find the smallest step
                  StepInDateRange min = Collections.min(activeRanges, compareStep);
                  step = min.getStep();
              }

              // Update the set according to the current date
              if (current.isStart) {
                  activeRanges.add(current.range);
              } else {
                  activeRanges.remove(current.range);
              }

              // Coinciding dates produce zero-length slices here. fuseAdjacentRanges drops them.
              final QueryDateRange newRange = new QueryDateRange(previous.getDate(), current.getDate(), step);
              result.add(newRange);
              previous = current;
          }
      }
      return fuseAdjacentRanges(result);
  }

  /**
   * Merges ranges of the same step which are adjacent.
   * This allows to reduce the number of steps and this avoids to access to duplicate values.
   *
   * @param bounds the ranges to check
   * @return the input ranges but with adjacent ranges merged if they have the same step assigned
   */
  private static List<StepInDateRange> fuseAdjacentRanges(final List<StepInDateRange> bounds) {
      final List<StepInDateRange> result = Lists.newArrayListWithCapacity(bounds.size()); // We have at worst the same number of ranges to check
      StepInDateRange lastRange = null;
      for (final StepInDateRange current: bounds) {
          // Drops the zero-length slices produced when several endpoints share a date.
          if (current.getLowerBound().equals(current.getUpperBound())) { // Reject empty ranges
              continue;
          }
          if (null == lastRange) {
              lastRange = current;
          } else if (lastRange.getUpperBound().equals(current.getLowerBound()) &&
                  lastRange.getStep() == current.getStep()) { // Assign the larger range
              lastRange = new QueryDateRange(lastRange.getLowerBound(), current.getUpperBound(), current.getStep());
          } else {
              result.add(lastRange);
              lastRange = current;
          }
      }
      if (lastRange != null) {
          result.add(lastRange);
      }
      return result;
  }
}
