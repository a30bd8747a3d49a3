package com.dalvaza.papi.enovia.commons.utils;

import java.io.Serializable;

/**
 * A date-time read from ENOVIA: the text as it came and the instant it stands for. Built by an
 * {@link ENOVIADateTimeFactory}, whose patterns it prints with.
 */
public final class ENOVIADateTime implements Comparable<ENOVIADateTime>, Serializable {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_CLOUDVIEW_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String originalDateTime;
    private final String enoviaPattern;
    private final String cloudViewPattern;
    private final DateTimeWrapper dateTime;

    /**
     * @param enoviaPattern    pattern of {@link #toENOVIADateTime()}
     * @param cloudViewPattern pattern of {@link #toCloudViewDateTime()}; null gives {@value #DEFAULT_CLOUDVIEW_FORMAT}
     */
    public ENOVIADateTime(String originalDateTime, DateTimeWrapper dateTime, String enoviaPattern, String cloudViewPattern) {
        this.originalDateTime = originalDateTime;
        this.dateTime = dateTime;
        this.enoviaPattern = enoviaPattern;
        this.cloudViewPattern = cloudViewPattern != null ? cloudViewPattern : DEFAULT_CLOUDVIEW_FORMAT;
    }

    /** The text exactly as it was parsed. */
    public String getOriginalDateTime() {
        return originalDateTime;
    }

    /** The instant itself, not a copy. */
    public DateTimeWrapper getDateTime() {
        return dateTime;
    }

    public String toENOVIADateTime() {
        return dateTime.print(enoviaPattern);
    }

    public String toCloudViewDateTime() {
        return dateTime.print(cloudViewPattern);
    }

    @Override
    public int compareTo(ENOVIADateTime o) {
        return Long.compare(dateTime.to(java.util.concurrent.TimeUnit.MILLISECONDS), o.dateTime.to(java.util.concurrent.TimeUnit.MILLISECONDS));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ENOVIADateTime && dateTime.equals(((ENOVIADateTime) o).dateTime);
    }

    @Override
    public int hashCode() {
        return dateTime.hashCode();
    }

    @Override
    public String toString() {
        return originalDateTime;
    }
}
