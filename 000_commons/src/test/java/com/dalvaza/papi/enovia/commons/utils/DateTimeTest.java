/*
 * Exercises the ENOVIA date factory and DateTimeWrapper: parsing ENOVIA text and printing it back
 * in both output formats, ordering, shifting a date in place, custom patterns, rejecting
 * mismatched input, and round-tripping the current time through a print pattern and through
 * milliseconds.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.utils.impl.ENOVIADateTimeFactoryImpl;
import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DateTimeTest {

    @Test
    void enoviaDatesParseAndPrintBack() throws Exception {
        // With null patterns the factory reads M/d/yyyy h:mm:ss a text and prints yyyy-MM-dd
        // HH:mm:ss, as the asserts below show.
        ENOVIADateTimeFactory factory = new ENOVIADateTimeFactoryImpl(null, null);
        ENOVIADateTime date = factory.parseFromEnoviaString("11/6/2014 10:34:38 PM");
        assertEquals("11/6/2014 10:34:38 PM", date.getOriginalDateTime());
        assertEquals("11/6/2014 10:34:38 PM", date.toENOVIADateTime());
        assertEquals("2014-11-06 22:34:38", date.toCloudViewDateTime());
        assertTrue(date.compareTo(factory.parseFromEnoviaString("11/6/2014 10:34:38 AM")) > 0);

        // the offset of a since-date is applied in place (DMPClientFactory)
        date.getDateTime().plusMinute(90);
        // Adding 90 minutes to 10:34:38 PM crosses midnight, so the day moves from the 6th to the
        // 7th.
        assertEquals("11/7/2014 12:04:38 AM", date.toENOVIADateTime());

        ENOVIADateTime iso = new ENOVIADateTimeFactoryImpl("yyyy-MM-dd'T'HH:mm:ss", "dd/MM/yyyy").parseFromEnoviaString("2024-03-01T09:00:00");
        assertEquals("2024-03-01T09:00:00", iso.toENOVIADateTime());
        assertEquals("01/03/2024", iso.toCloudViewDateTime());
        assertThrows(IllegalArgumentException.class, () -> factory.parseFromEnoviaString("2024-03-01"));

        DateTimeWrapper now = DateTimeWrapper.now();
        String printed = now.print(new DateTimeDisplay());
        assertEquals(now, DateTimeWrapper.fromPattern(printed, new DateTimeDisplay().getDateTimeFormat()));
        assertEquals(now.to(TimeUnit.MILLISECONDS), DateTimeWrapper.newDateTime(now.to(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS).to(TimeUnit.MILLISECONDS));
    }
}
