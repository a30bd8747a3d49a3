/*
 * Describes a date range [lower, upper] walked in steps during indexation. Each Step constant
 * computes the next date from the current one. DAY, MONTH and YEAR use the calendar arithmetic of
 * commons-lang DateUtils. UNBOUNDED jumps straight to the largest representable date, so the whole
 * range is covered in one step.
 */
package com.dalvaza.enovia.api.container.indexation;

import java.util.Date;

public interface StepInDateRange {

    public static enum Step {
        DAY() {
            @Override
            public Date incrementDate(Date date) {
                // DateUtils returns a new Date and leaves the argument unchanged.
                return org.apache.commons.lang3.time.DateUtils.addDays(date, 1);
            }

        },

        MONTH() {
            @Override
            public Date incrementDate(Date date) {
                // Calendar month addition clamps to the last valid day, so day 31 plus one month
                // can land on day 28, 29 or 30.
                return org.apache.commons.lang3.time.DateUtils.addMonths(date, 1);
            }

        },

        YEAR() {
            @Override
            public Date incrementDate(Date date) {
                return org.apache.commons.lang3.time.DateUtils.addYears(date, 1);
            }
        },

        UNBOUNDED() {
            @Override
            public Date incrementDate(Date date) {
                // Ignores the input and returns the latest representable instant, so any walk that
                // compares against the upper bound ends after one step.
                return new Date(Long.MAX_VALUE);
            }
        };

        public abstract Date incrementDate(Date date);
    }

    Date getLowerBound();
    Date getUpperBound();
    Step getStep();
}
