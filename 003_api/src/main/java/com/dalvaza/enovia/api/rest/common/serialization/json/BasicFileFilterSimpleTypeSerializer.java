/*
 * Converts a BasicFileFilter to and from JSON made of eight optional string arrays, an optional
 * maximum file size and a trace-reason flag. The writer skips empty lists and a non-positive size
 * but always writes the flag. The reader feeds every key it finds into a BasicFileFilter builder
 * and builds the filter once at the end. Format, extension and regex lists are written and read
 * element by element in this class, while store lists go through the inherited emitStringArray and
 * receiveStringArray helpers.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.collect.Iterables;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class BasicFileFilterSimpleTypeSerializer extends AbstractSimpleTypeSerializer<BasicFileFilter> {

  private static final String ACCEPTED_FORMATS_ARRAY = "acceptedFormats";
  private static final String EXCLUDED_FORMATS_ARRAY = "excludedFormats";
  private static final String ACCEPTED_FILE_EXTENSIONS_ARRAY = "acceptedFileExtensions";
  private static final String EXCLUDED_FILE_EXTENSIONS_ARRAY = "excludedFileExtensions";
  /**
   * The writer and reader both use this exact key string, so any change to it makes previously
   * written JSON lose its accepted regexes on reading.
   */
  private static final String ACCEPTED_FILE_NAME_REGEXES_ARRAY = "accepetedFileNameRegexes";
  private static final String EXCLUDED_FILE_NAME_REGEXES_ARRAY = "excludedFileNameRegexes";
  private static final String ACCEPTED_STORE_ARRAY = "acceptedStores";
  private static final String EXCLUDED_STORE_ARRAY = "excludedStores";
  private static final String MAX_FILE_ATTRIBUTE   = "maxFileSize";
  private static final String TRACE_REASON_ATTRIBUTE = "traceReason";

  @Override
  protected Class<BasicFileFilter> getSupportedClass() {
    return BasicFileFilter.class;
  }

  @Override
  protected void serializeInternal(final JsonGenerator pGenerator, final BasicFileFilter pObject) throws Exception {
    if (!Iterables.isEmpty(pObject.getAcceptedFormats())) {
      // Each non-empty list becomes a named array of strings. The writeStartArray/writeEnd pair
      // must match, or the generator rejects the named entries that follow.
      pGenerator.writeStartArray(ACCEPTED_FORMATS_ARRAY);
      for (final String s : pObject.getAcceptedFormats()) {
        pGenerator.write(s);
      }
      pGenerator.writeEnd();
    }

    if (!Iterables.isEmpty(pObject.getExcludedFormats())) {
      pGenerator.writeStartArray(EXCLUDED_FORMATS_ARRAY);
      for (final String s : pObject.getExcludedFormats()) {
        pGenerator.write(s);
      }
      pGenerator.writeEnd();
    }

    if (!Iterables.isEmpty(pObject.getAcceptedFileExtensions())) {
      pGenerator.writeStartArray(ACCEPTED_FILE_EXTENSIONS_ARRAY);
      for (final String s : pObject.getAcceptedFileExtensions()) {
        pGenerator.write(s);
      }
      pGenerator.writeEnd();
    }

    if (!Iterables.isEmpty(pObject.getExcludedFileExtensions())) {
      pGenerator.writeStartArray(EXCLUDED_FILE_EXTENSIONS_ARRAY);
      for (final String s : pObject.getExcludedFileExtensions()) {
        pGenerator.write(s);
      }
      pGenerator.writeEnd();
    }

    if (!Iterables.isEmpty(pObject.getAccepetedFileNameRegexes())) {
      pGenerator.writeStartArray(ACCEPTED_FILE_NAME_REGEXES_ARRAY);
      for (final String s : pObject.getAccepetedFileNameRegexes()) {
        pGenerator.write(s);
      }
      pGenerator.writeEnd();
    }

    if (!Iterables.isEmpty(pObject.getExcludedFileNameRegexes())) {
      pGenerator.writeStartArray(EXCLUDED_FILE_NAME_REGEXES_ARRAY);
      for (final String s : pObject.getExcludedFileNameRegexes()) {
        pGenerator.write(s);
      }
      pGenerator.writeEnd();
    }

    // Store lists use the inherited helper instead of the inline loop above; the reader pairs it
    // with receiveStringArray, so the two helpers must stay matched.
    if (!Iterables.isEmpty(pObject.getAcceptedStores())) {
      emitStringArray(pGenerator, ACCEPTED_STORE_ARRAY, pObject.getAcceptedStores());
    }

    if (!Iterables.isEmpty(pObject.getExcludedStores())) {
      emitStringArray(pGenerator, EXCLUDED_STORE_ARRAY, pObject.getExcludedStores());
    }

    // Zero and negative sizes are left out. The reader then never calls withMaxFileSize, so the
    // rebuilt filter keeps the builder's own default.
    if (pObject.getMaxFileSize() > 0) {
      pGenerator.write(MAX_FILE_ATTRIBUTE, pObject.getMaxFileSize());
    }
    // The flag is always written, but the reader acts only on true, so false and a missing key
    // both leave the builder untouched.
    pGenerator.write(TRACE_REASON_ATTRIBUTE, pObject.isTraceReason());
  }

  @Override
  protected BasicFileFilter deSerializeInternal(final JsonObject pObject) throws Exception {
    // Builder calls accumulate as keys are found; the filter is created by the single build() call
    // after every key has been applied.
    final BasicFileFilter.Builder result = BasicFileFilter.builder();
    if (pObject.containsKey(ACCEPTED_FORMATS_ARRAY)) {
      final JsonArray array = pObject.getJsonArray(ACCEPTED_FORMATS_ARRAY);
      // Elements are added one at a time through the singular builder method. A non-string element
      // makes getString throw ClassCastException.
      for (int i = 0; i < array.size(); i++) {
        result.withAcceptedFormat(array.getString(i));
      }
    }

    if (pObject.containsKey(EXCLUDED_FORMATS_ARRAY)) {
      final JsonArray array = pObject.getJsonArray(EXCLUDED_FORMATS_ARRAY);
      for (int i = 0; i < array.size(); i++) {
        result.withExcludedFormat(array.getString(i));
      }
    }

    if (pObject.containsKey(ACCEPTED_FILE_EXTENSIONS_ARRAY)) {
      final JsonArray array = pObject.getJsonArray(ACCEPTED_FILE_EXTENSIONS_ARRAY);
      for (int i = 0; i < array.size(); i++) {
        result.withAcceptedFileExtension(array.getString(i));
      }
    }

    if (pObject.containsKey(EXCLUDED_FILE_EXTENSIONS_ARRAY)) {
      final JsonArray array = pObject.getJsonArray(EXCLUDED_FILE_EXTENSIONS_ARRAY);
      for (int i = 0; i < array.size(); i++) {
        result.withExcludedFileExtension(array.getString(i));
      }
    }

    if (pObject.containsKey(ACCEPTED_FILE_NAME_REGEXES_ARRAY)) {
      final JsonArray array = pObject.getJsonArray(ACCEPTED_FILE_NAME_REGEXES_ARRAY);
      for (int i = 0; i < array.size(); i++) {
        result.withAcceptedFileNameRegex(array.getString(i));
      }
    }

    if (pObject.containsKey(EXCLUDED_FILE_NAME_REGEXES_ARRAY)) {
      final JsonArray array = pObject.getJsonArray(EXCLUDED_FILE_NAME_REGEXES_ARRAY);
      for (int i = 0; i < array.size(); i++) {
        result.withExcludedFileNameRegex(array.getString(i));
      }
    }

    if (pObject.containsKey(ACCEPTED_STORE_ARRAY)) {
      // Stores are passed to the builder as a whole list rather than element by element as the
      // formats, extensions and regexes are.
      result.withAcceptedStores(receiveStringArray(pObject, ACCEPTED_STORE_ARRAY));
    }

    if (pObject.containsKey(EXCLUDED_STORE_ARRAY)) {
      result.withExcludedStores(receiveStringArray(pObject, EXCLUDED_STORE_ARRAY));
    }

    if (pObject.containsKey(TRACE_REASON_ATTRIBUTE)) {
      // withTraceReason takes no argument, so a stored true turns tracing on and a stored false is
      // simply ignored.
      if (pObject.getBoolean(TRACE_REASON_ATTRIBUTE)) {
        result.withTraceReason();
      }
    }

    if (pObject.containsKey(MAX_FILE_ATTRIBUTE)) {
      // The size is read with getInt; for example, {"maxFileSize":1048576} calls
      // withMaxFileSize(1048576).
      result.withMaxFileSize(pObject.getInt(MAX_FILE_ATTRIBUTE));
    }
    return result.build();
  }

  @Override
  protected void serializeInternal(final JsonGenerator pGenerator, final BasicFileFilter pObject, final SerializationContext pContext) throws Exception {
    serializeInternal(pGenerator, pObject);
  }

  @Override
  protected BasicFileFilter deSerializeInternal(final JsonObject pObject, final SerializationContext pContext) throws Exception {
    return deSerializeInternal(pObject);
  }
}
