package com.dalvaza.papi.enovia.commons.utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One instant, with millisecond precision, printed and parsed in the JVM default time zone. The
 * arithmetic methods change this instance and return it, so that
 * {@code enoviaDateTime.getDateTime().plusMinute(offset)} moves the date it belongs to.
 */
public final class DateTimeWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private long millis;

    private DateTimeWrapper(long millis) {
        this.millis = millis;
    }

    public static DateTimeWrapper now() {
        return new DateTimeWrapper(System.currentTimeMillis());
    }

    public static DateTimeWrapper newDateTime(long value, TimeUnit unit) {
        return new DateTimeWrapper(unit.toMillis(value));
    }

    /** Parses {@code value} with a SimpleDateFormat pattern (US locale for AM/PM and month names). */
    public static DateTimeWrapper fromPattern(String value, String pattern) throws ParseException {
        return new DateTimeWrapper(newFormat(pattern).parse(value).getTime());
    }

    static SimpleDateFormat newFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /** This instant since the epoch, in {@code unit}. */
    public long to(TimeUnit unit) {
        return unit.convert(millis, TimeUnit.MILLISECONDS);
    }

    public boolean before(DateTimeWrapper other) {
        return millis < other.millis;
    }

    public boolean after(DateTimeWrapper other) {
        return millis > other.millis;
    }

    public DateTimeWrapper plus(int amount, TimeUnit unit) {
        millis += unit.toMillis(amount);
        return this;
    }

    public DateTimeWrapper minus(int amount, TimeUnit unit) {
        millis -= unit.toMillis(amount);
        return this;
    }

    public DateTimeWrapper plusMinute(int minutes) {
        return plus(minutes, TimeUnit.MINUTES);
    }

    public DateTimeWrapper minusMinute(int minutes) {
        return minus(minutes, TimeUnit.MINUTES);
    }

    public String print(DateTimeDisplay display) {
        return print(display.getDateTimeFormat());
    }

    public String print(String pattern) {
        return newFormat(pattern).format(new Date(millis));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTimeWrapper && ((DateTimeWrapper) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return print(new DateTimeDisplay());
    }
}
