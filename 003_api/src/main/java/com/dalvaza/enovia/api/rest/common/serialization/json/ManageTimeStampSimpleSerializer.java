/*
 * Converts ManageTimestamp objects to and from JSON holding a placeholder, an offset and either a
 * raw timestamp value or a formatted date-time. Writing uses the date-time form whenever the item
 * has a Date. Reading prefers a non-empty datetime member over value. The context-taking overloads
 * delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.base.Strings;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serialize ManageTimestamp
 *
 */
public class ManageTimeStampSimpleSerializer extends AbstractSimpleTypeSerializer<ManageTimestamp> {

  /**
   * Pattern for the datetime member: a space between date and time and no zone, so formatting and
   * parsing both use the JVM default time zone.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss";
  private static final String PLACEHOLDER_ATTRIBUTE = "placeholder";
  private static final String VALUE_ATTRIBUTE = "value";
  private static final String OFFSET_ATTRIBUTE = "timestampOffset";
  private static final String DATETIME_ATTRIBUTE = "datetime";

  @Override
  protected Class<ManageTimestamp> getSupportedClass() {
    return ManageTimestamp.class;
  }

  @Override
  protected void serializeInternal(final JsonGenerator generator, final ManageTimestamp item)
      throws Exception {

    generator.write(PLACEHOLDER_ATTRIBUTE, item.getPlaceHolder());
    generator.write(OFFSET_ATTRIBUTE, item.getTimestampOffet());
    if(item.getDateTime() == null){
      generator.write(VALUE_ATTRIBUTE, item.getTimestamp());
    } else {
      // A new SimpleDateFormat is created per call because the class keeps mutable state and is
      // not thread-safe.
      generator.write(DATETIME_ATTRIBUTE, new SimpleDateFormat(DATE_FORMAT).format(item.getDateTime()) );
    }
  }

  @Override
  protected ManageTimestamp deSerializeInternal(final JsonObject object) throws Exception {
    // Each lookup returns its default when the key is absent or holds the wrong JSON type, so a
    // missing offset reads as 0 and missing strings read as null.
    final String placeHolder = object.getString(PLACEHOLDER_ATTRIBUTE, null);
    final String value = object.getString(VALUE_ATTRIBUTE, null);
    final String datetime = object.getString(DATETIME_ATTRIBUTE, null);
    final int timestampOffset = object.getInt(OFFSET_ATTRIBUTE, 0);

    if (!Strings.isNullOrEmpty(datetime)) {
      // Text that does not match the pattern makes parse throw ParseException, which propagates to
      // the caller.
      final Date dateTime = new SimpleDateFormat(DATE_FORMAT).parse(datetime);
      return new ManageTimestamp(placeHolder, dateTime, timestampOffset);
    }

    // Reached when datetime is absent or empty; value may itself be null.
    return new ManageTimestamp(placeHolder, value, timestampOffset);
  }

  @Override
  protected void serializeInternal(final JsonGenerator generator, final ManageTimestamp item,
      final SerializationContext context) throws Exception {
    serializeInternal(generator, item);
  }

  @Override
  protected ManageTimestamp deSerializeInternal(final JsonObject object,
      final SerializationContext context) throws Exception {
    return deSerializeInternal(object);
  }

}
