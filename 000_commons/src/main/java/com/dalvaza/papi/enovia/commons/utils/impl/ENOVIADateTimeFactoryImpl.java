package com.dalvaza.papi.enovia.commons.utils.impl;

import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;

import java.text.ParseException;
import java.util.Objects;

/**
 * Parses ENOVIA date-times with a SimpleDateFormat pattern, {@value #DEFAULT_ENOVIA_FORMAT} when
 * none is given, and prints them back in that pattern or in the CloudView pattern.
 */
public class ENOVIADateTimeFactoryImpl implements ENOVIADateTimeFactory {
    /** Date format of an ENOVIA server with default settings, e.g. "11/6/2014 10:34:38 AM". */
    public static final String DEFAULT_ENOVIA_FORMAT = "M/d/yyyy h:mm:ss a";

    private final String enoviaPattern;
    private final String cloudViewPattern;

    public ENOVIADateTimeFactoryImpl(String enoviaPattern, String cloudViewPattern) {
        this.enoviaPattern = enoviaPattern;
        this.cloudViewPattern = cloudViewPattern;
    }

    @Override
    public ENOVIADateTime parseFromEnoviaString(String value) {
        String pattern = enoviaPattern != null ? enoviaPattern : DEFAULT_ENOVIA_FORMAT;
        try {
            return new ENOVIADateTime(value, DateTimeWrapper.fromPattern(value, pattern), pattern, cloudViewPattern);
        } catch (ParseException | RuntimeException e) {
            // A value already printed in the CloudView pattern (an agent's answer that the REST client formats again)
            String cloudView = cloudViewPattern != null ? cloudViewPattern : ENOVIADateTime.DEFAULT_CLOUDVIEW_FORMAT;
            try {
                return new ENOVIADateTime(value, DateTimeWrapper.fromPattern(value, cloudView), pattern, cloudViewPattern);
            } catch (ParseException | RuntimeException notCloudView) {
                throw new IllegalArgumentException("Unparsable ENOVIA date '" + value + "' using pattern '" + pattern + "'", e);
            }
        }
    }

    /** The pattern given to the constructor, null included. */
    @Override
    public String getEnoviaDateTimeFormat() {
        return enoviaPattern;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ENOVIADateTimeFactoryImpl)) return false;
        ENOVIADateTimeFactoryImpl other = (ENOVIADateTimeFactoryImpl) o;
        return Objects.equals(enoviaPattern, other.enoviaPattern) && Objects.equals(cloudViewPattern, other.cloudViewPattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enoviaPattern, cloudViewPattern);
    }

    @Override
    public String toString() {
        return "ENOVIADateTimeFactoryImpl{enovia=" + enoviaPattern + ", cloudView=" + cloudViewPattern + "}";
    }
}
