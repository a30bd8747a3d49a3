/*
 * Converts a FetchObjectRequest to and from JSON, writing through a streaming JsonGenerator and
 * reading from a JsonObject tree. Writing goes from the request to its "ids" and "objectQueryRefs"
 * arrays, then into each query ref's selects, programs, file filter, per-type CV names, and path
 * and link subqueries. Reading goes back through the same keys using private deserialize helpers.
 * Null or empty strings and most empty collections are left out when writing; on reading, missing
 * keys become null, false, empty lists, NONE or PHYSICAL_ID. Only the context-aware read can build
 * a request, because the SerializationContext supplies the data model, CV graph manager and
 * version the constructor needs.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.dalvaza.enovia.api.rest.common.json.FetchObjectRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The class declares no instance fields. Each nested part is handled by a matching pair of
 * serialize and deserialize methods keyed by the constants below, so those constants are the wire
 * format both directions must agree on.
 */
public class FetchObjectRequestSimpleSerializer extends AbstractSimpleTypeSerializer<FetchObjectRequest> {

  /**
   * Key of the top-level array that holds one object per query ref.
   */
  private static final String FETCH_OBJECT_REQUEST_OBJECT_QUERY_REFS_ARRAY = "objectQueryRefs";

  /**
   * Keys for the top-level "ids" array and its identifier objects, and for the per-type CV name
   * entries. "cvTypeNames" is used both here, inside each objectTypeIdToCVTypeNames entry, and
   * directly on a query ref; the nesting level keeps the two apart.
   */
  private static final String FETCH_OBJECT_REQUEST_IDS_ARRAY = "ids";
  private static final String OBJECT_TYPE_ID_TO_CV_TYPE_NAMES_ARRAY = "objectTypeIdToCVTypeNames";
  private static final String OBJECT_TYPE_ID_ATTRIBUTE = "objectTypeId";
  private static final String OBJECT_TYPE_ID_CV_TYPE_NAMES_ARRAY = "cvTypeNames";
  private static final String OBJECT_IDENTIFIERS_OBJECT_TYPE_ATTRIBUTE = "objectType";
  private static final String OBJECT_IDENTIFIERS_ID_ATTRIBUTE = "id";
  private static final String OBJECT_IDENTIFIERS_PHYSICAL_ID_ATTRIBUTE = "physicalId";

  /**
   * Keys written on each query ref object. "objectType", "preserveEmptyValues" and "selects" also
   * appear at other levels, but each is read only from the object it was written to.
   */
  private static final String OBJECT_QUERY_REF_OBJECT_TYPE_ATTRIBUTE = "objectType";
  private static final String OBJECT_QUERY_REF_NAME_ATTRIBUTE = "name";
  private static final String OBJECT_QUERY_REF_CV_TYPE_NAME_ATTRIBUTE = "cvTypeName";
  private static final String OBJECT_QUERY_REF_CV_TYPE_NAMES_ARRAY = "cvTypeNames";
  private static final String OBJECT_QUERY_REF_INDEX_SUB_TYPES_ATTRIBUTE = "indexSubTypes";
  private static final String OBJECT_QUERY_REF_PRESERVE_EMPTY_VALUES_ATTRIBUTE = "preserveEmptyValues";
  private static final String OBJECT_QUERY_REF_INDEX_ALL_ATTRIBUTES_ATTRIBUTE = "indexAllAttributes";
  private static final String OBJECT_QUERY_REF_FILE_INDEXATION_MODE_ATTRIBUTE = "fileIndexationMode";
  private static final String OBJECT_QUERY_REF_TYPE_ID_ATTRIBUTE = "typeId";
  private static final String OBJECT_QUERY_REF_TYPE_IDS_ARRAY = "typeIds";
  private static final String OBJECT_QUERY_REF_SELECTS_ARRAY = "selects";
  private static final String OBJECT_QUERY_REF_MQLS_ARRAY = "mqls";
  private static final String OBJECT_QUERY_REF_PROGRAMS_ARRAY = "programs";
  private static final String OBJECT_QUERY_REF_PATHS_ARRAY = "paths";
  private static final String OBJECT_QUERY_REF_LINKS_ARRAY = "links";
  private static final String OBJECT_QUERY_REF_FILE_FILTER_ATTRIBUTE = "fileFilter";

  /**
   * Keys of a select object. The select's name is stored under "defaultName", not "name".
   */
  private static final String OBJECT_SELECT_DEFAULT_NAME_ATTRIBUTE = "defaultName";
  private static final String OBJECT_SELECT_TYPE_ATTRIBUTE = "type";
  private static final String OBJECT_SELECT_ATTRID_ATTRIBUTE = "attributeId";
  private static final String OBJECT_SELECT_SOURCE_TYPE_ID_ATTRIBUTE = "sourceTypeId";
  private static final String OBJECT_SELECT_TRANSLATION_LOCALE_ATTRIBUTE = "translationLocale";
  private static final String OBJECT_SELECT_TRANSLATED_ATTRIBUTE = "translated";
  private static final String OBJECT_SELECT_TRANSLATON_BUNDLE_NAMES_ARRAY = "translationBundleNames";

  /**
   * Keys shared by the "mqls" and "programs" entries, which are both ObjectProgram objects.
   */
  private static final String OBJECT_PROGRAM_TARGET_NAME_ATTRIBUTE = "targetName";
  private static final String OBJECT_PROGRAM_CODE_ATTRIBUTE = "code";

  /**
   * Path subquery keys; the type id uses "pathTypeId", not the query ref's "typeId".
   */
  private static final String OBJECT_PATH_TYPEID_ATTRIBUTE = "pathTypeId";
  private static final String OBJECT_PATH_PRESERVE_EMPTY_VALUES_ATTRIBUTE = "preserveEmptyValues";
  private static final String OBJECT_PATH_ID_FIELD_ATTRIBUTE = "identifier";
  private static final String OBJECT_PATH_SELECTABLE_ARRAY = "selects";

  /**
   * Link subquery keys; they match the path keys except for "linkTypeId".
   */
  private static final String OBJECT_LINK_TYPEID_ATTRIBUTE = "linkTypeId";
  private static final String OBJECT_LINK_PRESERVE_EMPTY_VALUES_ATTRIBUTE = "preserveEmptyValues";
  private static final String OBJECT_LINK_ID_FIELD_ATTRIBUTE = "identifier";
  private static final String OBJECT_LINK_SELECTABLE_ARRAY = "selects";

  /**
   * {@inheritDoc}
   */
  @Override
  protected void serializeInternal(final JsonGenerator generator, final FetchObjectRequest payload) throws Exception {
    // An empty id list writes no "ids" key. The reader treats a missing key as an empty list, so
    // both cases read back the same.
    if (!Iterables.isEmpty(payload.getIds())) {
      generator.writeStartArray(FETCH_OBJECT_REQUEST_IDS_ARRAY);

      // Each identifier becomes its own object inside the array; the caller opens and closes the
      // object around the helper.
      for (final ObjectIdentifiers oi : payload.getIds()) {
        generator.writeStartObject();
        serializeObjectIdentifiers(generator, oi);
        generator.writeEnd();
      }

      generator.writeEnd();
    }

    // Same scheme as for ids: no key when empty, one object per query ref.
    if (!Iterables.isEmpty(payload.getObjectQueryRefs())) {
      generator.writeStartArray(FETCH_OBJECT_REQUEST_OBJECT_QUERY_REFS_ARRAY);

      for (final FetchObjectRequest.ObjectQueryRef oqr : payload.getObjectQueryRefs()) {
        generator.writeStartObject();
        serializeObjectQueryRef(generator, oqr);
        generator.writeEnd();
      }

      generator.writeEnd();
    }
  }

  /**
   * The enum is written by name so that ObjectType.valueOf can restore it on reading. A null type
   * or empty ids are left out here, but the reader rejects an object without a type and one with
   * neither id.
   */
  private void serializeObjectIdentifiers(final JsonGenerator generator, final ObjectIdentifiers oi) {
    if (oi.getObjectType() != null) {
      generator.write(OBJECT_IDENTIFIERS_OBJECT_TYPE_ATTRIBUTE, oi.getObjectType().name());
    }

    if (StringUtils.isNotEmpty(oi.getId())) {
      generator.write(OBJECT_IDENTIFIERS_ID_ATTRIBUTE, oi.getId());
    }

    if (StringUtils.isNotEmpty(oi.getPhysicalId())) {
      generator.write(OBJECT_IDENTIFIERS_PHYSICAL_ID_ATTRIBUTE, oi.getPhysicalId());
    }
  }

  /**
   * Reads all three fields first and then validates them, so a missing type is reported before a
   * missing id. It returns a business object or relationship identifier and never returns null.
   */
  private ObjectIdentifiers deserializeObjectIdentifiers(final JsonObject oi) {
    final ObjectType type;
    if (oi.containsKey(OBJECT_IDENTIFIERS_OBJECT_TYPE_ATTRIBUTE)) {
      // valueOf needs the exact constant name; an unknown name throws IllegalArgumentException.
      type = ObjectType.valueOf(oi.getString(OBJECT_IDENTIFIERS_OBJECT_TYPE_ATTRIBUTE));
    } else {
      type = null;
    }

    final String id;
    if (oi.containsKey(OBJECT_IDENTIFIERS_ID_ATTRIBUTE)) {
      id = oi.getString(OBJECT_IDENTIFIERS_ID_ATTRIBUTE);
    } else {
      id = null;
    }

    final String physicalId;
    if (oi.containsKey(OBJECT_IDENTIFIERS_PHYSICAL_ID_ATTRIBUTE)) {
      physicalId = oi.getString(OBJECT_IDENTIFIERS_PHYSICAL_ID_ATTRIBUTE);
    } else {
      physicalId = null;
    }

    if (type == null) {
      throw new IllegalArgumentException("No object type provided");
    }

    // One id is enough. For example, {"objectType":"RELATIONSHIP","physicalId":"p1"} passes with
    // id null and goes to relationshipFromBothIds(null, "p1").
    if (Strings.isNullOrEmpty(id) && Strings.isNullOrEmpty(physicalId)) {
      throw new IllegalArgumentException("No Id nor physicalId provided");
    }

    // Only BUSINESS_OBJECT and RELATIONSHIP are accepted; every other ObjectType constant reaches
    // the exception.
    switch (type) {
      case BUSINESS_OBJECT:
        return ObjectIdentifiers.businessObjectFromBothIds(id, physicalId);
      case RELATIONSHIP:
        return ObjectIdentifiers.relationshipFromBothIds(id, physicalId);
      default:
        throw new IllegalArgumentException("Object type '" + type + "' is not supported");

    }

  }

  /**
   * Writes every field of a query ref in a fixed order. The readers look keys up by name, so that
   * order matters only for how the output looks.
   */
  private void serializeObjectQueryRef(final JsonGenerator generator, final FetchObjectRequest.ObjectQueryRef oqr) throws Exception {

    if (oqr.getObjectType() != null) {
      generator.write(OBJECT_QUERY_REF_OBJECT_TYPE_ATTRIBUTE, oqr.getObjectType().name());
    }

    if (StringUtils.isNotEmpty(oqr.getName())) {
      generator.write(OBJECT_QUERY_REF_NAME_ATTRIBUTE, oqr.getName());
    }

    if (StringUtils.isNotEmpty(oqr.getTypeId())) {
      generator.write(OBJECT_QUERY_REF_TYPE_ID_ATTRIBUTE, oqr.getTypeId());
    }

    // The first CV type name is also written as the single "cvTypeName" attribute, next to the
    // full array. The reader merges the two without duplicating it.
    if (oqr.getCvTypeNames() != null && !Iterables.isEmpty(oqr.getCvTypeNames())) {
      final String first = Iterables.getFirst(oqr.getCvTypeNames(), null);
      if (first != null) {
        generator.write(OBJECT_QUERY_REF_CV_TYPE_NAME_ATTRIBUTE, first);
      }

      // The array repeats the first name, so ["A","B"] produces cvTypeName "A" and cvTypeNames
      // ["A","B"].
      generator.writeStartArray(OBJECT_QUERY_REF_CV_TYPE_NAMES_ARRAY);
      for (final String name : oqr.getCvTypeNames()) {
        generator.write(name);
      }

      generator.writeEnd();
    }

    // These three flags are always written, even when false. The reader's false default therefore
    // only applies to objects that lack the keys.
    generator.write(OBJECT_QUERY_REF_INDEX_SUB_TYPES_ATTRIBUTE, oqr.isIndexSubTypes());
    generator.write(OBJECT_QUERY_REF_PRESERVE_EMPTY_VALUES_ATTRIBUTE, oqr.isPreserveEmptyValues());
    generator.write(OBJECT_QUERY_REF_INDEX_ALL_ATTRIBUTES_ATTRIBUTE, oqr.isIndexAllAttributes());

    // A null mode is left out and reads back as FileIndexationMode.NONE, so null does not survive
    // a round trip.
    if (oqr.getFileIndexationMode() != null) {
      generator.write(OBJECT_QUERY_REF_FILE_INDEXATION_MODE_ATTRIBUTE, oqr.getFileIndexationMode().name());
    }

    if (!Iterables.isEmpty(oqr.getTypeIds())) {
      generator.writeStartArray(OBJECT_QUERY_REF_TYPE_IDS_ARRAY);
      for (final String type : oqr.getTypeIds()) {
        generator.write(type);
      }
      generator.writeEnd();
    }

    // Each select is written as a nested object by serializeObjectSelect, the same writer used for
    // path and link selects.
    if (!Iterables.isEmpty(oqr.getSelects())) {
      generator.writeStartArray(OBJECT_QUERY_REF_SELECTS_ARRAY);
      for (final FetchObjectRequest.ObjectSelect select : oqr.getSelects()) {
        generator.writeStartObject();
        serializeObjectSelect(generator, select);
        generator.writeEnd();
      }
      generator.writeEnd();
    }

    // The mqls and programs arrays have the same ObjectProgram shape and writer; only the array
    // key tells them apart.
    if (!Iterables.isEmpty(oqr.getMqls())) {
      generator.writeStartArray(OBJECT_QUERY_REF_MQLS_ARRAY);
      for (final FetchObjectRequest.ObjectProgram program : oqr.getMqls()) {
        generator.writeStartObject();
        serializeObjectProgram(generator, program);
        generator.writeEnd();
      }
      generator.writeEnd();
    }

    if (!Iterables.isEmpty(oqr.getPrograms())) {
      generator.writeStartArray(OBJECT_QUERY_REF_PROGRAMS_ARRAY);
      for (final FetchObjectRequest.ObjectProgram program : oqr.getPrograms()) {
        generator.writeStartObject();
        serializeObjectProgram(generator, program);
        generator.writeEnd();
      }
      generator.writeEnd();
    }

    if (oqr.getFileFilter() != null) {
      generator.writeStartObject(OBJECT_QUERY_REF_FILE_FILTER_ATTRIBUTE);
      // A new BasicFileFilterSimpleTypeSerializer is created for each call. Its fields are written
      // into the "fileFilter" object opened just above, which is closed again here.
      new BasicFileFilterSimpleTypeSerializer().serializeInternal(generator, oqr.getFileFilter());
      generator.writeEnd();
    }

    // Unlike the other collections, this map is written whenever it is non-null, so an empty map
    // gives an empty array. Each key becomes {"objectTypeId":..., "cvTypeNames":[...]}, in the
    // map's keySet iteration order.
    if (oqr.getCvTypeNamesByTypeId() != null) {
      generator.writeStartArray(OBJECT_TYPE_ID_TO_CV_TYPE_NAMES_ARRAY);
      for (final String objectTypeId : oqr.getCvTypeNamesByTypeId().keySet()) {
        generator.writeStartObject();
        generator.write(OBJECT_TYPE_ID_ATTRIBUTE, objectTypeId);

        generator.writeStartArray(OBJECT_TYPE_ID_CV_TYPE_NAMES_ARRAY);
        for (final String cvTypeNameByObjectType : oqr.getCvTypeNamesByTypeId().get(objectTypeId)) {
          generator.write(cvTypeNameByObjectType);
        }
        generator.writeEnd();

        generator.writeEnd();
      }

      generator.writeEnd();
    }

    // Path and link subqueries each become nested objects, written by their own helpers.
    if (CollectionUtils.isNotEmpty(oqr.getPathQueries())) {
      generator.writeStartArray(OBJECT_QUERY_REF_PATHS_ARRAY);

      for (final FetchObjectRequest.ObjectPathSubQuery pathQuery : oqr.getPathQueries()) {
        generator.writeStartObject();
        serializeObjectPathSubQuery(generator, pathQuery);
        generator.writeEnd();
      }
      generator.writeEnd();
    }

    if (CollectionUtils.isNotEmpty(oqr.getLinkQueries())) {
      generator.writeStartArray(OBJECT_QUERY_REF_LINKS_ARRAY);

      for (final FetchObjectRequest.ObjectLinkSubQuery linkQuery : oqr.getLinkQueries()) {
        generator.writeStartObject();
        serializeObjectLinkSubQuery(generator, linkQuery);
        generator.writeEnd();
      }
      generator.writeEnd();
    }


  }

  /**
   * Rebuilds a query ref key by key. Every optional field gets a default when its key is missing,
   * and all pieces are then passed positionally to the ObjectQueryRef constructor.
   */
  private FetchObjectRequest.ObjectQueryRef deserializeObjectQueryRef(final JsonObject oqr) throws Exception {

    // Mutable, because it collects names from both the array and the single attribute.
    List<String> cvTypeNames = Lists.newArrayList();

    final ObjectType objectType;
    if (oqr.containsKey(OBJECT_QUERY_REF_OBJECT_TYPE_ATTRIBUTE)) {
      objectType = ObjectType.valueOf(oqr.getString(OBJECT_QUERY_REF_OBJECT_TYPE_ATTRIBUTE));
    } else {
      objectType = null;
    }

    final String name;
    if (oqr.containsKey(OBJECT_QUERY_REF_NAME_ATTRIBUTE)) {
      name = oqr.getString(OBJECT_QUERY_REF_NAME_ATTRIBUTE);
    } else {
      name = null;
    }

    final String typeId;
    if (oqr.containsKey(OBJECT_QUERY_REF_TYPE_ID_ATTRIBUTE)) {
      typeId = oqr.getString(OBJECT_QUERY_REF_TYPE_ID_ATTRIBUTE);
    } else {
      typeId = null;
    }

    // The array is read first, so its order is kept, and getString throws ClassCastException for
    // an element that is not a string.
    if (oqr.containsKey(OBJECT_QUERY_REF_CV_TYPE_NAMES_ARRAY)) {
      final JsonArray cvTypeNamesArray = oqr.getJsonArray(OBJECT_QUERY_REF_CV_TYPE_NAMES_ARRAY);
      for (int index = 0; index < cvTypeNamesArray.size(); index++) {
        cvTypeNames.add(cvTypeNamesArray.getString(index));
      }
    }

    // The single name is added only if it is not already present.
    // {"cvTypeName":"A","cvTypeNames":["A","B"]} gives ["A","B"], while {"cvTypeName":"C"} alone
    // gives ["C"].
    if (oqr.containsKey(OBJECT_QUERY_REF_CV_TYPE_NAME_ATTRIBUTE)) {
      final String cvTypeName = oqr.getString(OBJECT_QUERY_REF_CV_TYPE_NAME_ATTRIBUTE);
      if (!cvTypeNames.contains(cvTypeName)) {
        cvTypeNames.add(cvTypeName);
      }
    }


    // A missing key gives false. A present value that is not a boolean makes getBoolean throw
    // ClassCastException.
    final boolean indexSubTypes;
    if (oqr.containsKey(OBJECT_QUERY_REF_INDEX_SUB_TYPES_ATTRIBUTE)) {
      indexSubTypes = oqr.getBoolean(OBJECT_QUERY_REF_INDEX_SUB_TYPES_ATTRIBUTE);
    } else {
      indexSubTypes = false;
    }

    // The two-argument getBoolean returns the default false both when the key is missing and when
    // its value is not a boolean, which is more lenient than the check above.
    final boolean preserverEmptyValues = oqr.getBoolean(OBJECT_QUERY_REF_PRESERVE_EMPTY_VALUES_ATTRIBUTE, false);
    final boolean indexAllAttributes = oqr.getBoolean(OBJECT_QUERY_REF_INDEX_ALL_ATTRIBUTES_ATTRIBUTE, false);

    final FileIndexationMode fileIndexationMode;
    if (oqr.containsKey(OBJECT_QUERY_REF_FILE_INDEXATION_MODE_ATTRIBUTE)) {
      // A missing key gives NONE; an unknown name throws IllegalArgumentException from valueOf.
      fileIndexationMode = FileIndexationMode.valueOf(oqr.getString(OBJECT_QUERY_REF_FILE_INDEXATION_MODE_ATTRIBUTE));
    } else {
      fileIndexationMode = FileIndexationMode.NONE;
    }

    // Type ids go through the inherited receiveStringArray helper, not an inline loop like the
    // other arrays.
    final List<String> typeIds = receiveStringArray(oqr, OBJECT_QUERY_REF_TYPE_IDS_ARRAY);

    final List<FetchObjectRequest.ObjectSelect> selects;
    // getJsonObject(index) throws ClassCastException on a non-object element, whereas the path and
    // link loops below skip such elements.
    if (oqr.containsKey(OBJECT_QUERY_REF_SELECTS_ARRAY)) {
      final JsonArray selectsArray = oqr.getJsonArray(OBJECT_QUERY_REF_SELECTS_ARRAY);

      selects = Lists.newArrayListWithCapacity(selectsArray.size());

      for (int index = 0; index < selectsArray.size(); index++) {
        selects.add(deserializeObjectSelect(selectsArray.getJsonObject(index)));
      }

    } else {
      selects = Collections.emptyList();
    }

    // mqls and programs share deserializeObjectProgram, matching the shared writer.
    final List<FetchObjectRequest.ObjectProgram> mqls;
    if (oqr.containsKey(OBJECT_QUERY_REF_MQLS_ARRAY)) {
      final JsonArray mqlsArray = oqr.getJsonArray(OBJECT_QUERY_REF_MQLS_ARRAY);

      mqls = Lists.newArrayListWithCapacity(mqlsArray.size());

      for (int index = 0; index < mqlsArray.size(); index++) {
        mqls.add(deserializeObjectProgram(mqlsArray.getJsonObject(index)));
      }

    } else {
      mqls = Collections.emptyList();
    }

    final List<FetchObjectRequest.ObjectProgram> programs;
    if (oqr.containsKey(OBJECT_QUERY_REF_PROGRAMS_ARRAY)) {
      final JsonArray programsArray = oqr.getJsonArray(OBJECT_QUERY_REF_PROGRAMS_ARRAY);

      programs = Lists.newArrayListWithCapacity(programsArray.size());

      for (int index = 0; index < programsArray.size(); index++) {
        programs.add(deserializeObjectProgram(programsArray.getJsonObject(index)));
      }

    } else {
      programs = Collections.emptyList();
    }

    final BasicFileFilter fileFilter;
    if (oqr.containsKey(OBJECT_QUERY_REF_FILE_FILTER_ATTRIBUTE)) {
      // Delegates to a fresh BasicFileFilterSimpleTypeSerializer. A missing key leaves the filter
      // null, which the writer also leaves out.
      fileFilter = new BasicFileFilterSimpleTypeSerializer().deSerializeInternal(oqr.getJsonObject(OBJECT_QUERY_REF_FILE_FILTER_ATTRIBUTE));
    } else {
      fileFilter = null;
    }

    // The map is always created, so a missing key gives an empty map and not null. Written back,
    // that empty map produces an empty array.
    final HashMap<String, Collection<String>> cvTypeNamesByObjectType = Maps.newHashMap();
    if (oqr.containsKey(OBJECT_TYPE_ID_TO_CV_TYPE_NAMES_ARRAY)) {
      final JsonArray objectTypeIdToCVTypeNamesArray = oqr.getJsonArray(OBJECT_TYPE_ID_TO_CV_TYPE_NAMES_ARRAY);
      for (int index = 0; index < objectTypeIdToCVTypeNamesArray.size(); index++) {
        final JsonObject typeNameByObjectIdObject = objectTypeIdToCVTypeNamesArray.getJsonObject(index);
        // Entries missing either key are skipped without error. Two entries with the same
        // objectTypeId both pass their names to MapHelper.appendIterable under that one key.
        if (typeNameByObjectIdObject.containsKey(OBJECT_TYPE_ID_ATTRIBUTE) && typeNameByObjectIdObject.containsKey(OBJECT_TYPE_ID_CV_TYPE_NAMES_ARRAY)) {
          final String objectTypeId = typeNameByObjectIdObject.getString(OBJECT_TYPE_ID_ATTRIBUTE);
          final JsonArray cvTypeNamesArray = typeNameByObjectIdObject.getJsonArray(OBJECT_TYPE_ID_CV_TYPE_NAMES_ARRAY);
          for (int cvTypeNamesIndex = 0; cvTypeNamesIndex < cvTypeNamesArray.size(); cvTypeNamesIndex++) {
            final String cvTypeName = cvTypeNamesArray.getString(cvTypeNamesIndex);
            MapHelper.appendIterable(cvTypeNamesByObjectType, objectTypeId, cvTypeName);
          }
        }
      }
    }


    final List<FetchObjectRequest.ObjectPathSubQuery> pathQueries;
    if (oqr.containsKey(OBJECT_QUERY_REF_PATHS_ARRAY)) {
      final JsonArray pathQueriesArray = oqr.getJsonArray(OBJECT_QUERY_REF_PATHS_ARRAY);
      pathQueries = Lists.newArrayListWithCapacity(pathQueriesArray.size());
      for (final JsonValue value : pathQueriesArray) {
        // Array elements that are not objects are skipped without error here and in the link loop
        // below.
        if (value instanceof JsonObject) {
          pathQueries.add(deserializeObjectPathSubQuery(JsonObject.class.cast(value)));
        }
      }
    } else {
      pathQueries = Collections.emptyList();
    }

    final List<FetchObjectRequest.ObjectLinkSubQuery> linkQueries;
    if (oqr.containsKey(OBJECT_QUERY_REF_LINKS_ARRAY)) {
      final JsonArray linksQueriesArray = oqr.getJsonArray(OBJECT_QUERY_REF_LINKS_ARRAY);
      linkQueries = Lists.newArrayListWithCapacity(linksQueriesArray.size());
      for (final JsonValue value : linksQueriesArray) {
        if (value instanceof JsonObject) {
          linkQueries.add(deserializeObjectLinkSubQuery(JsonObject.class.cast(value)));
        }
      }
    } else {
      linkQueries = Collections.emptyList();
    }

    // The arguments are positional: CV names, then the per-type map, then the three flags, the
    // mode and filter, then typeIds, selects, mqls, programs, paths and links. Swapping two of the
    // same type would compile without error.
    return new FetchObjectRequest.ObjectQueryRef(objectType, name, typeId, cvTypeNames, cvTypeNamesByObjectType, indexSubTypes, preserverEmptyValues, indexAllAttributes, fileIndexationMode, fileFilter, typeIds, selects,
        mqls, programs, pathQueries, linkQueries);
  }

  /**
   * Writes one select. The name, type, attribute id and source type id are left out when null or
   * empty, and "translated" is always written.
   */
  private void serializeObjectSelect(final JsonGenerator generator, final FetchObjectRequest.ObjectSelect select) {
    if (StringUtils.isNotEmpty(select.getName())) {
      generator.write(OBJECT_SELECT_DEFAULT_NAME_ATTRIBUTE, select.getName());
    }
    if (select.getType() != null) {
      generator.write(OBJECT_SELECT_TYPE_ATTRIBUTE, select.getType().name());
    }
    if (!Strings.isNullOrEmpty(select.getAttributeId())) {
      generator.write(OBJECT_SELECT_ATTRID_ATTRIBUTE, select.getAttributeId());
    }
    if (!Strings.isNullOrEmpty(select.getSourceTypeId())) {
      generator.write(OBJECT_SELECT_SOURCE_TYPE_ID_ATTRIBUTE, select.getSourceTypeId());
    }
    if (select.getTranslationLocale() != null) {
      // The locale is written with toString() and read back by splitting it on '_' into language,
      // country and variant. Any failure there becomes an IllegalStateException naming the string.
      generator.write(OBJECT_SELECT_TRANSLATION_LOCALE_ATTRIBUTE, select.getTranslationLocale().toString());
    }

    // Always present in the output, so the reader's false default only covers objects that lack
    // the key.
    generator.write(OBJECT_SELECT_TRANSLATED_ATTRIBUTE, select.isTranslated());

    // A non-null empty list writes an empty array; a null list writes nothing and reads back as an
    // empty list.
    if (select.getTranslationBundleNames() != null) {
      generator.writeStartArray(OBJECT_SELECT_TRANSLATON_BUNDLE_NAMES_ARRAY);
      for (final String translationBundle : select.getTranslationBundleNames()) {
        generator.write(translationBundle);
      }
      generator.writeEnd();
    }
  }

  /**
   * Mirror of serializeObjectSelect. Missing strings and the type become null, a missing flag
   * becomes false, and missing bundle names become an empty list.
   */
  private FetchObjectRequest.ObjectSelect deserializeObjectSelect(final JsonObject select) {

    final SelectableType type;
    if (select.containsKey(OBJECT_SELECT_TYPE_ATTRIBUTE)) {
      type = SelectableType.valueOf(select.getString(OBJECT_SELECT_TYPE_ATTRIBUTE));
    } else {
      type = null;
    }

    final String name;
    if (select.containsKey(OBJECT_SELECT_DEFAULT_NAME_ATTRIBUTE)) {
      name = select.getString(OBJECT_SELECT_DEFAULT_NAME_ATTRIBUTE);
    } else {
      name = null;
    }

    final String attributeId;
    if (select.containsKey(OBJECT_SELECT_ATTRID_ATTRIBUTE)) {
      attributeId = select.getString(OBJECT_SELECT_ATTRID_ATTRIBUTE);
    } else {
      attributeId = null;
    }

    final String sourceTypeId;
    if (select.containsKey(OBJECT_SELECT_SOURCE_TYPE_ID_ATTRIBUTE)) {
      sourceTypeId = select.getString(OBJECT_SELECT_SOURCE_TYPE_ID_ATTRIBUTE);
    } else {
      sourceTypeId = null;
    }

    final Locale translationLocale;
    if (select.containsKey(OBJECT_SELECT_TRANSLATION_LOCALE_ATTRIBUTE)) {
      final String localeName = select.getString(OBJECT_SELECT_TRANSLATION_LOCALE_ATTRIBUTE);
      try {
        translationLocale = parseLocale(localeName);
      } catch (final Throwable t) {
        throw new IllegalStateException("Cannot load translation locale '" + localeName + "'", t);
      }
    } else {
      translationLocale = null;
    }


    final boolean translated;
    if (select.containsKey(OBJECT_SELECT_TRANSLATED_ATTRIBUTE)) {
      translated = select.getBoolean(OBJECT_SELECT_TRANSLATED_ATTRIBUTE);
    } else {
      translated = false;
    }

    final List<String> translationBundleNames;
    if (select.containsKey(OBJECT_SELECT_TRANSLATON_BUNDLE_NAMES_ARRAY)) {
      final JsonArray bundleNamesArray = select.getJsonArray(OBJECT_SELECT_TRANSLATON_BUNDLE_NAMES_ARRAY);
      // Bundle names are collected into an ImmutableList, so the resulting list cannot be changed.
      // getString throws on a non-string element.
      final ImmutableList.Builder<String> builder = ImmutableList.builder();
      for (int i = 0; i < bundleNamesArray.size(); i++) {
        builder.add(bundleNamesArray.getString(i));
      }
      translationBundleNames = builder.build();
    } else {
      translationBundleNames = Collections.emptyList();
    }

    return new FetchObjectRequest.ObjectSelect(name, attributeId, sourceTypeId, type, translationLocale, translated, translationBundleNames);
  }

  /**
   * Splits on '_' with a limit of 3, so the third part keeps any further underscores. "en" gives
   * language en; "en_US" gives language en and country US; "de_CH_a_b" gives language de, country
   * CH and variant "a_b".
   */
  private static Locale parseLocale(final String localeName) {
    final String[] parts = localeName.split("_", 3);
    switch (parts.length) {
      case 1:
        return new Locale(parts[0]);
      case 2:
        return new Locale(parts[0], parts[1]);
      default:
        return new Locale(parts[0], parts[1], parts[2]);
    }
  }

  /**
   * Target name and code are each left out when null or empty, and read back as null.
   */
  private void serializeObjectProgram(final JsonGenerator generator, final FetchObjectRequest.ObjectProgram program) {
    if (StringUtils.isNotEmpty(program.getTargetName())) {
      generator.write(OBJECT_PROGRAM_TARGET_NAME_ATTRIBUTE, program.getTargetName());
    }
    if (StringUtils.isNotEmpty(program.getCode())) {
      generator.write(OBJECT_PROGRAM_CODE_ATTRIBUTE, program.getCode());
    }
  }

  /**
   * A missing type id becomes null and a missing flag false. A missing identifier defaults to
   * IdFieldName.PHYSICAL_ID. Selects are read with the same helper as the query ref's selects.
   */
  private FetchObjectRequest.ObjectPathSubQuery deserializeObjectPathSubQuery(final JsonObject pathJsonObject) {
    final String pathId;
    if (pathJsonObject.containsKey(OBJECT_PATH_TYPEID_ATTRIBUTE)) {
      pathId = pathJsonObject.getString(OBJECT_PATH_TYPEID_ATTRIBUTE);
    } else {
      pathId = null;
    }

    final boolean preserveEmptyValues;
    if (pathJsonObject.containsKey(OBJECT_PATH_PRESERVE_EMPTY_VALUES_ATTRIBUTE)) {
      preserveEmptyValues = pathJsonObject.getBoolean(OBJECT_PATH_PRESERVE_EMPTY_VALUES_ATTRIBUTE);
    } else {
      preserveEmptyValues = false;
    }

    final IdFieldName idFieldName;
    if (pathJsonObject.containsKey(OBJECT_PATH_ID_FIELD_ATTRIBUTE)) {
      idFieldName = IdFieldName.valueOf(pathJsonObject.getString(OBJECT_PATH_ID_FIELD_ATTRIBUTE));
    } else {
      // A missing key defaults to PHYSICAL_ID; an unknown name throws IllegalArgumentException
      // from valueOf.
      idFieldName = IdFieldName.PHYSICAL_ID;
    }

    final Collection<FetchObjectRequest.ObjectSelect> pathSelectables;
    if (pathJsonObject.containsKey(OBJECT_PATH_SELECTABLE_ARRAY)) {
      final JsonArray pathSelectablesArray = pathJsonObject.getJsonArray(OBJECT_PATH_SELECTABLE_ARRAY);
      pathSelectables = Lists.newArrayListWithCapacity(pathSelectablesArray.size());
      for (final JsonValue value : pathSelectablesArray) {
        if (value instanceof JsonObject) {
          pathSelectables.add(deserializeObjectSelect(JsonObject.class.cast(value)));
        }
      }
    } else {
      pathSelectables = Collections.emptyList();
    }

    return new FetchObjectRequest.ObjectPathSubQuery(pathId, pathSelectables, preserveEmptyValues, idFieldName);
  }

  /**
   * The type id, flag and identifier are always written, unlike the optional fields elsewhere. The
   * identifier is written by enum name so valueOf can read it back. Selects are written only when
   * there are any.
   */
  private void serializeObjectPathSubQuery(final JsonGenerator generator, final FetchObjectRequest.ObjectPathSubQuery pathSubQuery) {
    generator.write(OBJECT_PATH_TYPEID_ATTRIBUTE, pathSubQuery.getTypeId());
    generator.write(OBJECT_PATH_PRESERVE_EMPTY_VALUES_ATTRIBUTE, pathSubQuery.isPreserveEmptyValues());
    generator.write(OBJECT_PATH_ID_FIELD_ATTRIBUTE, pathSubQuery.getIdentifier().name());

    if (CollectionUtils.isNotEmpty(pathSubQuery.getSelects())) {
      generator.writeStartArray(OBJECT_PATH_SELECTABLE_ARRAY);

      for (final FetchObjectRequest.ObjectSelect select : pathSubQuery.getSelects()) {
        generator.writeStartObject();
        serializeObjectSelect(generator, select);
        generator.writeEnd();
      }

      generator.writeEnd();
    }
  }

  /**
   * Same rules as deserializeObjectPathSubQuery, but read from the link keys and returning an
   * ObjectLinkSubQuery.
   */
  private FetchObjectRequest.ObjectLinkSubQuery deserializeObjectLinkSubQuery(final JsonObject linkJsonObject) {
    final String linkId;
    if (linkJsonObject.containsKey(OBJECT_LINK_TYPEID_ATTRIBUTE)) {
      linkId = linkJsonObject.getString(OBJECT_LINK_TYPEID_ATTRIBUTE);
    } else {
      linkId = null;
    }

    final boolean preserveEmptyValues;
    if (linkJsonObject.containsKey(OBJECT_LINK_PRESERVE_EMPTY_VALUES_ATTRIBUTE)) {
      preserveEmptyValues = linkJsonObject.getBoolean(OBJECT_LINK_PRESERVE_EMPTY_VALUES_ATTRIBUTE);
    } else {
      preserveEmptyValues = false;
    }

    final IdFieldName idFieldName;
    if (linkJsonObject.containsKey(OBJECT_LINK_ID_FIELD_ATTRIBUTE)) {
      idFieldName = IdFieldName.valueOf(linkJsonObject.getString(OBJECT_LINK_ID_FIELD_ATTRIBUTE));
    } else {
      idFieldName = IdFieldName.PHYSICAL_ID;
    }

    final Collection<FetchObjectRequest.ObjectSelect> pathSelectables;
    if (linkJsonObject.containsKey(OBJECT_LINK_SELECTABLE_ARRAY)) {
      final JsonArray pathSelectablesArray = linkJsonObject.getJsonArray(OBJECT_LINK_SELECTABLE_ARRAY);
      pathSelectables = Lists.newArrayListWithCapacity(pathSelectablesArray.size());
      for (final JsonValue value : pathSelectablesArray) {
        if (value instanceof JsonObject) {
          pathSelectables.add(deserializeObjectSelect(JsonObject.class.cast(value)));
        }
      }
    } else {
      pathSelectables = Collections.emptyList();
    }

    return new FetchObjectRequest.ObjectLinkSubQuery(linkId, pathSelectables, preserveEmptyValues, idFieldName);
  }

  /**
   * Same structure as serializeObjectPathSubQuery, using the link keys.
   */
  private void serializeObjectLinkSubQuery(final JsonGenerator generator, final FetchObjectRequest.ObjectLinkSubQuery linkSubQuery) {
    generator.write(OBJECT_LINK_TYPEID_ATTRIBUTE, linkSubQuery.getTypeId());
    generator.write(OBJECT_LINK_PRESERVE_EMPTY_VALUES_ATTRIBUTE, linkSubQuery.isPreserveEmptyValues());
    generator.write(OBJECT_LINK_ID_FIELD_ATTRIBUTE, linkSubQuery.getIdentifier().name());

    if (CollectionUtils.isNotEmpty(linkSubQuery.getSelects())) {
      generator.writeStartArray(OBJECT_LINK_SELECTABLE_ARRAY);

      for (final FetchObjectRequest.ObjectSelect select : linkSubQuery.getSelects()) {
        generator.writeStartObject();
        serializeObjectSelect(generator, select);
        generator.writeEnd();
      }

      generator.writeEnd();
    }
  }

  /**
   * Either field may come back null when its key is missing; the ObjectProgram constructor
   * receives it as is.
   */
  private FetchObjectRequest.ObjectProgram deserializeObjectProgram(final JsonObject program) {

    final String targetName;
    if (program.containsKey(OBJECT_PROGRAM_TARGET_NAME_ATTRIBUTE)) {
      targetName = program.getString(OBJECT_PROGRAM_TARGET_NAME_ATTRIBUTE);
    } else {
      targetName = null;
    }

    final String code;
    if (program.containsKey(OBJECT_PROGRAM_CODE_ATTRIBUTE)) {
      code = program.getString(OBJECT_PROGRAM_CODE_ATTRIBUTE);
    } else {
      code = null;
    }

    return new FetchObjectRequest.ObjectProgram(targetName, code);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected FetchObjectRequest deSerializeInternal(final JsonObject object) throws Exception {
    // Always throws. Building a FetchObjectRequest needs the data model, CV graph manager and
    // version that only the SerializationContext overload can supply.
    throw new Exception("Cannot deserialize object out of context");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected void serializeInternal(final JsonGenerator generator, final FetchObjectRequest object, final SerializationContext context) throws Exception {
    // Writing needs nothing from the context, so this simply delegates to the two-argument
    // version.
    serializeInternal(generator, object);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected FetchObjectRequest deSerializeInternal(final JsonObject object, final SerializationContext context) throws Exception {
    // Reads every id and query ref first, then picks a constructor based on how many of each were
    // found.
    final List<ObjectIdentifiers> ids;
    final List<FetchObjectRequest.ObjectQueryRef> queries;

    ids = Lists.newArrayList();
    queries = Lists.newArrayList();

    // Each identifier is checked in deserializeObjectIdentifiers, so one bad entry fails the whole
    // request.
    if (object.containsKey(FETCH_OBJECT_REQUEST_IDS_ARRAY)) {
      final JsonArray idsArray = object.getJsonArray(FETCH_OBJECT_REQUEST_IDS_ARRAY);
      for (int index = 0; index < idsArray.size(); index++) {
        ids.add(deserializeObjectIdentifiers(idsArray.getJsonObject(index)));
      }
    }

    if (object.containsKey(FETCH_OBJECT_REQUEST_OBJECT_QUERY_REFS_ARRAY)) {
      final JsonArray queriesArray = object.getJsonArray(FETCH_OBJECT_REQUEST_OBJECT_QUERY_REFS_ARRAY);
      for (int index = 0; index < queriesArray.size(); index++) {
        queries.add(deserializeObjectQueryRef(queriesArray.getJsonObject(index)));
      }
    }

    // Creating request
    final FetchObjectRequest fetchObjectRequest;
    // The ids count is checked first. One id with three queries uses the single-id constructor
    // with all three queries; two ids with one query uses the id-list constructor; every other
    // combination, including none of either, reaches the exception.
    if (ids.size() == 1) {
      final ObjectIdentifiers oi = Iterables.getOnlyElement(ids);
      Preconditions.checkNotNull(oi, "Id to fetch must not be null");
      // The data model, CV graph manager and version all come from the context, which must be
      // non-null here.
      fetchObjectRequest = new FetchObjectRequest(context.getDataModel(0L), context.getCvGraphManager(), context.getEnoviaVersion(), oi, queries);
    } else if (queries.size() == 1) {
      final FetchObjectRequest.ObjectQueryRef oqr = Iterables.getOnlyElement(queries);
      Preconditions.checkNotNull(oqr, "query to use for fetching must not be null");
      fetchObjectRequest = new FetchObjectRequest(context.getDataModel(0L), context.getCvGraphManager(), context.getEnoviaVersion(), ids, oqr);
    } else {
      throw new IllegalArgumentException("Both the number of identifiers and number of queries to fetch are strictly above 1. " + "One of the two list must be of size 1 or 0.");
    }

    return fetchObjectRequest;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Class<FetchObjectRequest> getSupportedClass() {
    // Tells the base class which payload type this serializer handles.
    return FetchObjectRequest.class;
  }
}
