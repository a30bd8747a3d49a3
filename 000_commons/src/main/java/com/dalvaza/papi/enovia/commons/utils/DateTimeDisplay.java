package com.dalvaza.papi.enovia.commons.utils;

/** A date-time pattern, in {@link java.text.SimpleDateFormat} syntax, to print a {@link DateTimeWrapper} with. */
public final class DateTimeDisplay {
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final String dateTimeFormat;

    public DateTimeDisplay() {
        this(DEFAULT_FORMAT);
    }

    public DateTimeDisplay(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    @Override
    public String toString() {
        return dateTimeFormat;
    }
}
