/*
 * Converts a DataModelResponse to JSON with a streaming JsonGenerator and rebuilds it from a
 * parsed JsonObject. On writing, the response's version, maxModified and datetime format surround
 * a nested dataModelHolder object. That object holds dimensions, a single dataTypes array mixing
 * types and relationships (told apart by each entry's objectType), interfaces, path types and
 * pages. Cross references are resolved to names through lookup maps built per call, and a
 * reference that cannot be resolved aborts the write with IllegalStateException. Reading walks the
 * same keys back and shares one attribute map across all entries, so an attribute inlined under
 * several owners becomes one AttributeHolder per id. The class keeps only constant keys, so every
 * method works purely on the generator or JSON object it is given.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.client.datamodel.AttributeHolder;
import com.dalvaza.enovia.api.client.datamodel.CommonHolder;
import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.client.datamodel.DimensionHolder;
import com.dalvaza.enovia.api.client.datamodel.DimensionHolder.DimensionUnitHolder;
import com.dalvaza.enovia.api.client.datamodel.InterfaceHolder;
import com.dalvaza.enovia.api.client.datamodel.PageHolder;
import com.dalvaza.enovia.api.client.datamodel.PathTypeHolder;
import com.dalvaza.enovia.api.client.datamodel.PropertyHolder;
import com.dalvaza.enovia.api.client.datamodel.RelationshipHolder;
import com.dalvaza.enovia.api.client.datamodel.TypeHolder;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.rest.common.json.DataModelResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.impl.ENOVIADateTimeFactoryImpl;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugs into AbstractSimpleTypeSerializer through serializeInternal, deSerializeInternal and
 * getSupportedClass. The keys below are shared by both directions, so renaming one changes the
 * wire format for writer and reader at once.
 */
public class DataModelResponseSimpleSerializer extends AbstractSimpleTypeSerializer<DataModelResponse> {

    /**
     * Environment property key read on every interface write, defaulting to true when unset; when
     * true, an interface attached to all types or all relationships is written as one entry named
     * all instead of one entry per known type or relationship.
     */
    private static final String SERIALIZE_DATAMODEL_EMIT_ALL_INTERFACE_ATTACHEMENT_ENVIRONMENT_PROPERTY = "all.attachement.interface.serialize.json";

    /* DataModel attributes and constants */
    private static final String DATAMODEL_RESPONSE_ENOVIA_SERVER_VERSION_ATTRIBUTE = "enoviaServerVersion";
    /**
     * maxModified is written as the date's original string and parsed back only through a factory
     * built from a datetime format, so it only survives a round trip when a format is present too.
     */
    private static final String DATAMODEL_RESPONSE_MAX_MODIFIED_ATTRIBUTE = "maxModified";
    /**
     * Key of the nested object holding the whole data model; the reader accepts a document when
     * this key or the server version key is present.
     */
    private static final String DATAMODEL_RESPONSE_DATAMODELHOLDER_ATTRIBUTE = "dataModelHolder";
    private static final String DATAMODEL_RESPONSE_ENOVIA_DATETIME_FORMAT_ATTRIBUTE = "enoviaDateTimeFormat";
    /**
     * Same key text as the response-level format; the holder carries its own copy, and the reader
     * falls back to it when the response has no format of its own.
     */
    private static final String DATAMODEL_HOLDER_ENOVIA_DATETIME_FORMAT_ATTRIBUTE = "enoviaDateTimeFormat";
    /**
     * Dimensions are written only when the holder has some; the reader substitutes an empty
     * collection when the key is missing or not an array.
     */
    private static final String DATAMODEL_HOLDER_DIMENSIONS_ARRAY = "dimensions";
    /**
     * One array holds both types and relationships; each element's objectType value, not its
     * position, decides which holder the reader rebuilds.
     */
    private static final String DATAMODEL_HOLDER_DATATYPE_ARRAY = "dataTypes";
    /**
     * Interface entries reference attachable types and relationships by name, unlike dataTypes
     * entries, which reference each other by id.
     */
    private static final String DATAMODEL_HOLDER_INTERFACE_ARRAY = "interfaces";
    private static final String DATAMODEL_HOLDER_PATHTYPE_ARRAY = "pathtypes";

    /* Datatype attributes and constants */
    private static final String DATA_TYPE_HOLDER_NAME_ATTRIBUTE = "name";
    private static final String DATA_TYPE_HOLDER_MODIFIED_ATTRIBUTE = "modified";
    private static final String DATA_TYPE_HOLDER_ID_ATTRIBUTE = "id";
    /**
     * Types, relationships and path types store the derived id under this key text as spelled,
     * while interfaces use INTERFACE_TYPE_DERIVED_ID_ATTRIBUTE; the reader uses the same
     * constants, so both sides must change together.
     */
    private static final String DATA_TYPE_HOLDER_DERIVED_ID_ATTRIBUTE = "deriviedId";
    /**
     * Policies are emitted only for types; relationships have no policy list.
     */
    private static final String DATA_TYPE_HOLDER_POLICY_ARRAY = "policies";
    private static final String DATA_TYPE_HOLDER_ABSTRACT_TYPE_ATTRIBUTE = "abstractType";
    /**
     * Written only by path types; for attributes the separate ATTRIBUTE_OWNERID_ATTRIBUTE key is
     * used.
     */
    private static final String DATA_TYPE_HOLDER_OWNERID_ATTRIBUTE = "ownerId";
    /**
     * Carries ObjectType.toString() and is read back with ObjectType.valueOf, so the two must keep
     * producing the same constant name.
     */
    private static final String DATA_TYPE_HOLDER_OBJECT_TYPE_ATTRIBUTE = "objectType";
    private static final String DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY = "attributes";
    /**
     * fromNames and toNames are written with resolved names for consumers of the JSON; the reader
     * ignores them and rebuilds links only from fromIds and toIds.
     */
    private static final String DATA_TYPE_HOLDER_FROM_NAMES_ARRAY = "fromNames";
    private static final String DATA_TYPE_HOLDER_TO_NAMES_ARRAY = "toNames";
    private static final String DATA_TYPE_HOLDER_FROM_IDS_ARRAY = "fromIds";
    private static final String DATA_TYPE_HOLDER_TO_IDS_ARRAY = "toIds";

    /* Attribute */
    private static final String ATTRIBUTE_ID_ATTRIBUTE = "id";
    private static final String ATTRIBUTE_NAME_ATTRIBUTE = "name";
    private static final String ATTRIBUTE_DATATYPE_ATTRIBUTE = "dataType";
    private static final String ATTRIBUTE_MODIFIED_ATTRIBUTE = "modified";
    private static final String ATTRIBUTE_OWNERID_ATTRIBUTE = "ownerId";
    private static final String ATTRIBUTE_DIMENSIONID_ATTRIBUTE = "dimensionId";

    /* Dimension attribute and constants */
    private static final String DIMENSION_ID_ATTRIBUTE = "id";
    private static final String DIMENSION_NAME_ATTRIBUTE = "name";
    /**
     * Database unit name of a dimension; optional on both sides.
     */
    private static final String DIMENSION_DBUNIT_ATTRIBUTE = "dbunit";
    private static final String DIMENSION_UNITS_ARRAY = "units";
    private static final String DIMENSION_UNIT_NAME_ATTRIBUTE = "name";
    private static final String DIMENSION_UNIT_OFFSET_ATTRIBUTE = "offset";
    private static final String DIMENSION_UNIT_LABEL_ATTRIBUTE = "label";
    /**
     * Multiplier and offset are always written for each unit and are required by the reader.
     */
    private static final String DIMENSION_UNIT_MULTIPLIER_ATTRIBUTE = "multiplier";

    /* Interface type */
    private static final String INTERFACE_TYPE_ID_ATTRIBUTE = "id";
    private static final String INTERFACE_TYPE_MODIFIED_ATTRIBUTE = "modified";
    private static final String INTERFACE_TYPE_NAME_ATTRIBUTE = "name";
    private static final String INTERFACE_TYPE_DERIVED_ID_ATTRIBUTE = "derivedId";
    /**
     * Written only when an interface has more than one derived id; the first one also goes under
     * derivedId, and the reader merges both keys into one set.
     */
    private static final String INTERFACE_TYPE_DERIVED_ID_ARRAY = "derivedIds";
    /**
     * Interfaces write their abstract flag under this key, not under the abstractType key used by
     * types, relationships and path types.
     */
    private static final String INTERFACE_TYPE_ABSTRACT_INTERFACE_ATTRIBUTE = "abstractInterface";
    /**
     * Each entry has a name, an optional id and an objectType; the name all stands for every type
     * or every relationship.
     */
    private static final String INTERFACE_TYPE_ATTACHABLE_TYPES_ARRAY = "attachableTypes";

    /* DataTypeRefHolder */
    private static final String DATA_TYPE_REF_HOLDER_ID_ATTRIBUTE = "id";
    private static final String DATA_TYPE_REF_HOLDER_NAME_ATTRIBUTE = "name";
    private static final String DATA_TYPE_REF_HOLDER_OBJECTTYPE_ATTRIBUTE = "objectType";

    /* Custom Type */
    private static final String CUSTOM_TYPE_PAGE_ARRAY = "pages";
    private static final String CUSTOM_TYPE_PAGE_NAME_ATTRIBUTE = "name";
    private static final String CUSTOM_TYPE_PAGE_MODIFIED_ATTRIBUTE = "modified";
    /**
     * Each page lists its properties as objects with a property name and an optional value.
     */
    private static final String CUSTOM_TYPE_SELECTS_PROPERTIES_ARRAY = "properties";
    private static final String CUSTOM_TYPE_SELECTS_PROPERTY_NAME_ATTRIBUTE = "property";
    private static final String CUSTOM_TYPE_SELECTS_PROPERTY_VALUE_ATTRIBUTE = "value";

    @Override
    protected void serializeInternal(final JsonGenerator pGenerator, final DataModelResponse pObject) throws Exception {
        if (pObject.getVersion() != null) {
            // The version goes out as its toString form, which EnoviaVersions.parseServerVersion
            // reads back.
            pGenerator.write(DATAMODEL_RESPONSE_ENOVIA_SERVER_VERSION_ATTRIBUTE, pObject.getVersion().toString());
        }
        if (pObject.getMaxModified() != null) {
            pGenerator.write(DATAMODEL_RESPONSE_MAX_MODIFIED_ATTRIBUTE, pObject.getMaxModified().getOriginalDateTime());
        }
        if (pObject.getDataModelHolder() != null) {
            // Opens the named nested object; serializeDataModelHolder writes only fields into it,
            // and the matching writeEnd closes it.
            pGenerator.writeStartObject(DATAMODEL_RESPONSE_DATAMODELHOLDER_ATTRIBUTE);
            serializeDataModelHolder(pGenerator, pObject.getDataModelHolder());
            pGenerator.writeEnd();
        }
        // The response-level format is written after the holder; key order does not matter to the
        // reader, which looks keys up by name.
        if (StringUtils.isNotEmpty(pObject.getEnoviaDateTimeFormat())) {
            pGenerator.write(DATAMODEL_RESPONSE_ENOVIA_DATETIME_FORMAT_ATTRIBUTE, pObject.getEnoviaDateTimeFormat());
        }
    }

    /**
     * Attributes get no top-level array: they are indexed by id here and inlined under each owner
     * that lists their id, so an attribute shared by two types appears twice in the output.
     * Sections with nothing to emit are left out, and the interface and path type sections log at
     * info level when empty.
     */
    private void serializeDataModelHolder(final JsonGenerator pGenerator, final DataModelHolder pObject) {
        // If two attributes share an id, the later one in iteration order replaces the earlier,
        // and every owner referencing that id gets the later one.
        final Map<String, AttributeHolder> attributes = Maps.newHashMapWithExpectedSize(pObject.getAttributes().size());
        for (final AttributeHolder lAttribute : pObject.getAttributes()) {
            attributes.put(lAttribute.getId(), lAttribute);
        }
        if (StringUtils.isNotEmpty(pObject.getEnoviaDateTimeFormat())) {
            pGenerator.write(DATAMODEL_HOLDER_ENOVIA_DATETIME_FORMAT_ATTRIBUTE, pObject.getEnoviaDateTimeFormat());
        }
        // Each dimension becomes its own object; serializeDimension fills it, including a units
        // array that is always present.
        if (!pObject.getDimensions().isEmpty()) {
            pGenerator.writeStartArray(DATAMODEL_HOLDER_DIMENSIONS_ARRAY);
            for (final DimensionHolder lDimension : pObject.getDimensions()) {
                pGenerator.writeStartObject();
                serializeDimension(pGenerator, lDimension);
                pGenerator.writeEnd();
            }
            pGenerator.writeEnd();
        }
        // Entered when either list is non-empty, so a model with relationships but no types still
        // gets a dataTypes array, holding only relationship entries.
        if (CollectionUtils.isNotEmpty(pObject.getTypes()) || CollectionUtils.isNotEmpty(pObject.getRelationships())) {

            // Keyed by id because types and relationships reference each other by id (fromRelIds,
            // fromTypeIds); each map is handed to the opposite kind for name resolution.
            final Map<String, TypeHolder> types = Maps.newHashMapWithExpectedSize(pObject.getTypes().size());
            final Map<String, RelationshipHolder> relationShips = Maps.newHashMapWithExpectedSize(pObject.getRelationships()
                    .size());
            for (final TypeHolder lHolder : pObject.getTypes()) {
                types.put(lHolder.getId(), lHolder);
            }

            for (final RelationshipHolder lHolder : pObject.getRelationships()) {
                relationShips.put(lHolder.getId(), lHolder);
            }

            // Types are written first, then relationships, all inside one array.
            pGenerator.writeStartArray(DATAMODEL_HOLDER_DATATYPE_ARRAY);
            for (final TypeHolder lHolder : pObject.getTypes()) {
                pGenerator.writeStartObject();
                // A type needs the relationship map to turn its fromRelIds and toRelIds into
                // names.
                serializeTypeHolder(pGenerator, attributes, relationShips, lHolder);
                pGenerator.writeEnd();
            }

            for (final RelationshipHolder lHolder : pObject.getRelationships()) {
                pGenerator.writeStartObject();
                // A relationship needs the type map to turn its fromTypeIds and toTypeIds into
                // names.
                serializeRelationshipHolder(pGenerator, attributes, types, lHolder);
                pGenerator.writeEnd();
            }
            pGenerator.writeEnd();
        }

        if (!pObject.getInterfaces().isEmpty()) {

            // The interface section builds both maps again, this time keyed by name, because
            // InterfaceHolder lists its attachable types and relationships by name. Two types with
            // the same name leave only the later one in the map.
            final Map<String, TypeHolder> types = Maps.newHashMapWithExpectedSize(pObject.getTypes().size());
            final Map<String, RelationshipHolder> relationShips = Maps.newHashMapWithExpectedSize(pObject.getRelationships()
                    .size());
            for (final TypeHolder lHolder : pObject.getTypes()) {
                types.put(lHolder.getName(), lHolder);
            }

            for (final RelationshipHolder lHolder : pObject.getRelationships()) {
                relationShips.put(lHolder.getName(), lHolder);
            }

            pGenerator.writeStartArray(DATAMODEL_HOLDER_INTERFACE_ARRAY);
            for (final InterfaceHolder lHolder : pObject.getInterfaces()) {
                pGenerator.writeStartObject();
                serializeInterfaceHolder(pGenerator, attributes, types, relationShips, lHolder);
                pGenerator.writeEnd();
            }
            pGenerator.writeEnd();
        } else {
            LoggerWrapper.getLogger(this.getClass()).info("No interfaces in datamodel holder");
        }
        // Path types take only the attribute map; they carry no type or relationship references.
        if (!pObject.getPathTypes().isEmpty()) {
            pGenerator.writeStartArray(DATAMODEL_HOLDER_PATHTYPE_ARRAY);
            for (final PathTypeHolder lHolder : pObject.getPathTypes()) {
                pGenerator.writeStartObject();
                serializePathTypeHolder(pGenerator, attributes, lHolder);
                pGenerator.writeEnd();
            }
            pGenerator.writeEnd();
        } else {
            LoggerWrapper.getLogger(this.getClass()).info("No pathtypes in datamodel holder");
        }
        // Pages are optional; with none, no pages key is written and the reader substitutes an
        // empty list.
        if (!Iterables.isEmpty(pObject.getPages())) {
            pGenerator.writeStartArray(CUSTOM_TYPE_PAGE_ARRAY);
            for (final PageHolder lPage : pObject.getPages()) {
                pGenerator.writeStartObject();
                serializePage(pGenerator, lPage);
                pGenerator.writeEnd();
            }
            pGenerator.writeEnd();
        }
    }

    /**
     * Writes the fields shared by types and relationships: optional name, modified and id, the
     * abstractType flag, and one inlined object per immediate attribute id. An id missing from
     * pAttributes throws IllegalStateException after the attributes array has already been opened,
     * so the output is left incomplete.
     */
    private void serializeCommonHolder(final JsonGenerator pGenerator, final Map<String, AttributeHolder> pAttributes,
            final CommonHolder pObject) {
        if (StringUtils.isNotEmpty(pObject.getName())) {
            pGenerator.write(DATA_TYPE_HOLDER_NAME_ATTRIBUTE, pObject.getName());
        }
        if (StringUtils.isNotEmpty(pObject.getModified())) {
            pGenerator.write(DATA_TYPE_HOLDER_MODIFIED_ATTRIBUTE, pObject.getModified());
        }
        if (StringUtils.isNotEmpty(pObject.getId())) {
            pGenerator.write(DATA_TYPE_HOLDER_ID_ATTRIBUTE, pObject.getId());
        }
        // Always written, even when false; the relationship reader requires this key and throws
        // without it.
        pGenerator.write(DATA_TYPE_HOLDER_ABSTRACT_TYPE_ATTRIBUTE, pObject.isAbstract());

        if (CollectionUtils.isNotEmpty(pObject.getImmediateAttributes())) {
            pGenerator.writeStartArray(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY);
            for (final String lKey : pObject.getImmediateAttributes()) {
                // The owner stores only attribute ids; the full attribute comes from the map built
                // in serializeDataModelHolder.
                final AttributeHolder lAttribute = pAttributes.get(lKey);
                if (lAttribute == null) {
                    throw new IllegalStateException("The attribute of id " + lKey + " is referenced by the entry "
                            + pObject.getName()
                            + " but is not present within the datamodel. The datamodel is incoherent and must not be used");
                }
                pGenerator.writeStartObject();
                serializeAttribute(pGenerator, lAttribute);
                pGenerator.writeEnd();
            }
            pGenerator.writeEnd();
        }
    }

    /**
     * Writes a type as objectType BUSINESS_OBJECT, then the common fields, then its relationship
     * links twice: as names resolved through pRelationShips (keyed by relationship id) and as raw
     * ids. Example: fromRelIds {r1}, where r1 is named owns, yields fromNames ["owns"] and fromIds
     * ["r1"].
     */
    private void serializeTypeHolder(final JsonGenerator pGenerator, final Map<String, AttributeHolder> pAttributes,
            final Map<String, RelationshipHolder> pRelationShips, final TypeHolder pObject) {
        // Attributes for TypeHolder
        pGenerator.write(DATA_TYPE_HOLDER_OBJECT_TYPE_ATTRIBUTE, ObjectType.BUSINESS_OBJECT.toString());

        // Common Attributes
        serializeCommonHolder(pGenerator, pAttributes, pObject);

        // Specific attributes
        if (StringUtils.isNotEmpty(pObject.getDerivedId())) {
            // Written only when non-empty; the reader maps a missing key to a null derived id.
            pGenerator.write(DATA_TYPE_HOLDER_DERIVED_ID_ATTRIBUTE, pObject.getDerivedId());
        }

        // The first id with no match in pRelationShips throws IllegalStateException, after the
        // names of earlier ids have already been written.
        if (CollectionUtils.isNotEmpty(pObject.getFromRelIds())) {
            pGenerator.writeStartArray(DATA_TYPE_HOLDER_FROM_NAMES_ARRAY);
            for (final String lId : pObject.getFromRelIds()) {
                final RelationshipHolder lHolder = pRelationShips.get(lId);
                if (lHolder == null) {
                    throw new IllegalStateException("The relationship of id " + lId + " is referenced by the type "
                            + pObject.getName()
                            + " but is not present within the datamodel. The datamodel is incoherent and must not be used");
                }
                // Only the relationship's name goes into this array; the id goes into fromIds
                // below.
                pGenerator.write(lHolder.getName());
            }
            pGenerator.writeEnd();
        }

        if (CollectionUtils.isNotEmpty(pObject.getToRelIds())) {
            pGenerator.writeStartArray(DATA_TYPE_HOLDER_TO_NAMES_ARRAY);
            for (final String lId : pObject.getToRelIds()) {
                final RelationshipHolder lHolder = pRelationShips.get(lId);
                if (lHolder == null) {
                    throw new IllegalStateException("The relationship of id " + lId + " is referenced by the type "
                            + pObject.getName()
                            + " but is not present within the datamodel. The datamodel is incoherent and must not be used");
                }
                pGenerator.write(lHolder.getName());
            }
            pGenerator.writeEnd();
        }

        // These raw ids are what the reader uses to restore the links, since it ignores fromNames
        // and toNames.
        if (CollectionUtils.isNotEmpty(pObject.getFromRelIds())) {
            emitStringArray(pGenerator, DATA_TYPE_HOLDER_FROM_IDS_ARRAY, pObject.getFromRelIds());
        }

        if (CollectionUtils.isNotEmpty(pObject.getToRelIds())) {
            emitStringArray(pGenerator, DATA_TYPE_HOLDER_TO_IDS_ARRAY, pObject.getToRelIds());
        }

        // Policies are copied as plain strings with no lookup.
        if (CollectionUtils.isNotEmpty(pObject.getPolicies())) {
            emitStringArray(pGenerator, DATA_TYPE_HOLDER_POLICY_ARRAY, pObject.getPolicies());
        }
    }

    /**
     * Mirrors serializeTypeHolder for a relationship: objectType RELATIONSHIP, the common fields,
     * the derived id, then the linked type ids both as resolved names and as raw ids. It emits no
     * policies.
     */
    private void serializeRelationshipHolder(final JsonGenerator pGenerator, final Map<String, AttributeHolder> pAttributes,
            final Map<String, TypeHolder> pTypes, final RelationshipHolder pRelationship) {
        // Attributes for RelationshipHolder

        pGenerator.write(DATA_TYPE_HOLDER_OBJECT_TYPE_ATTRIBUTE, ObjectType.RELATIONSHIP.toString());

        // Common Attributes
        serializeCommonHolder(pGenerator, pAttributes, pRelationship);

        // Specific Attributes

        if (StringUtils.isNotEmpty(pRelationship.getDerivedId())) {
            pGenerator.write(DATA_TYPE_HOLDER_DERIVED_ID_ATTRIBUTE, pRelationship.getDerivedId());
        }

        // Type ids are resolved through pTypes, which serializeDataModelHolder keys by type id; an
        // unknown id throws IllegalStateException.
        if (CollectionUtils.isNotEmpty(pRelationship.getFromTypeIds())) {
            pGenerator.writeStartArray(DATA_TYPE_HOLDER_FROM_NAMES_ARRAY);
            for (final String lTypeId : pRelationship.getFromTypeIds()) {
                final TypeHolder lType = pTypes.get(lTypeId);
                if (lType == null) {
                    throw new IllegalStateException("The relationship of id " + lTypeId + " is referenced by the relationship "
                            + pRelationship.getName()
                            + " but is not present within the datamodel. The datamodel is incoherent and must not be used");
                }
                pGenerator.write(lType.getName());
            }
            pGenerator.writeEnd();
        }

        if (CollectionUtils.isNotEmpty(pRelationship.getToTypeIds())) {
            pGenerator.writeStartArray(DATA_TYPE_HOLDER_TO_NAMES_ARRAY);
            for (final String lTypeId : pRelationship.getToTypeIds()) {
                final TypeHolder lType = pTypes.get(lTypeId);
                if (lType == null) {
                    throw new IllegalStateException("The relationship of id " + lTypeId + " is referenced by the relationship "
                            + pRelationship.getName()
                            + " but is not present within the datamodel. The datamodel is incoherent and must not be used");
                }
                pGenerator.write(lType.getName());
            }
            pGenerator.writeEnd();
        }

        // Raw type ids follow the names; the reader rebuilds the relationship's links from these.
        if (CollectionUtils.isNotEmpty(pRelationship.getFromTypeIds())) {
            emitStringArray(pGenerator, DATA_TYPE_HOLDER_FROM_IDS_ARRAY, pRelationship.getFromTypeIds());
        }

        if (CollectionUtils.isNotEmpty(pRelationship.getToTypeIds())) {
            emitStringArray(pGenerator, DATA_TYPE_HOLDER_TO_IDS_ARRAY, pRelationship.getToTypeIds());
        }
    }

    /**
     * Every attribute field is optional and skipped when null or empty. The data type is written
     * with toString and read back with DataType.valueOf, so a round trip needs toString to return
     * the constant name.
     */
    private void serializeAttribute(final JsonGenerator pGenerator, final AttributeHolder pAttribute) {
        if (StringUtils.isNotEmpty(pAttribute.getId())) {
            pGenerator.write(ATTRIBUTE_ID_ATTRIBUTE, pAttribute.getId());
        }
        if (StringUtils.isNotEmpty(pAttribute.getName())) {
            pGenerator.write(ATTRIBUTE_NAME_ATTRIBUTE, pAttribute.getName());
        }
        if (pAttribute.getDataType() != null) {
            pGenerator.write(ATTRIBUTE_DATATYPE_ATTRIBUTE, pAttribute.getDataType().toString());
        }
        if (StringUtils.isNotEmpty(pAttribute.getModified())) {
            pGenerator.write(ATTRIBUTE_MODIFIED_ATTRIBUTE, pAttribute.getModified());
        }
        if (!Strings.isNullOrEmpty(pAttribute.getOwnerId())) {
            pGenerator.write(ATTRIBUTE_OWNERID_ATTRIBUTE, pAttribute.getOwnerId());
        }
        // The dimension id is kept as a plain string; it is not checked against the dimensions
        // array.
        if (StringUtils.isNotEmpty(pAttribute.getDimensionId())) {
            pGenerator.write(ATTRIBUTE_DIMENSIONID_ATTRIBUTE, pAttribute.getDimensionId());
        }
    }

    /**
     * Writes optional id, name and dbunit, then a units array that is always present, even when
     * empty. Within each unit, name and label are optional but multiplier and offset are always
     * written.
     */
    private void serializeDimension(final JsonGenerator pGenerator, final DimensionHolder pObject) {
        if (StringUtils.isNotEmpty(pObject.getId())) {
            pGenerator.write(DIMENSION_ID_ATTRIBUTE, pObject.getId());
        }
        if (StringUtils.isNotEmpty(pObject.getName())) {
            pGenerator.write(DIMENSION_NAME_ATTRIBUTE, pObject.getName());
        }
        if (StringUtils.isNotEmpty(pObject.getDbUnit())) {
            pGenerator.write(DIMENSION_DBUNIT_ATTRIBUTE, pObject.getDbUnit());
        }

        pGenerator.writeStartArray(DIMENSION_UNITS_ARRAY);
        for (final DimensionUnitHolder lUnit : pObject.getUnits()) {
            pGenerator.writeStartObject();
            if (StringUtils.isNotEmpty(lUnit.getName())) {
                pGenerator.write(DIMENSION_UNIT_NAME_ATTRIBUTE, lUnit.getName());
            }

            // Numeric fields are written unconditionally because deserializeDimension reads them
            // with getJsonNumber and no fallback, so a unit lacking either could not be read back.
            pGenerator.write(DIMENSION_UNIT_MULTIPLIER_ATTRIBUTE, lUnit.getMultiplier());
            pGenerator.write(DIMENSION_UNIT_OFFSET_ATTRIBUTE, lUnit.getOffset());

            if (StringUtils.isNotEmpty(lUnit.getLabel())) {
                pGenerator.write(DIMENSION_UNIT_LABEL_ATTRIBUTE, lUnit.getLabel());
            }
            pGenerator.writeEnd();
        }
        pGenerator.writeEnd();
    }

    /**
     * Writes the optional page name, an always-present properties array and the optional modified
     * value after it; the reader looks keys up by name, so their order is free.
     */
    private void serializePage(final JsonGenerator pGenerator, final PageHolder pObject) {
        if (StringUtils.isNotEmpty(pObject.getName())) {
            pGenerator.write(CUSTOM_TYPE_PAGE_NAME_ATTRIBUTE, pObject.getName());
        }
        pGenerator.writeStartArray(CUSTOM_TYPE_SELECTS_PROPERTIES_ARRAY);
        for (final PropertyHolder lProperty : pObject.getProperties()) {
            pGenerator.writeStartObject();
            // The property name is written without an empty check because the reader requires it;
            // only the value is optional.
            pGenerator.write(CUSTOM_TYPE_SELECTS_PROPERTY_NAME_ATTRIBUTE, lProperty.getName());
            if (StringUtils.isNotEmpty(lProperty.getValue())) {
                pGenerator.write(CUSTOM_TYPE_SELECTS_PROPERTY_VALUE_ATTRIBUTE, lProperty.getValue());
            }
            pGenerator.writeEnd();
        }
        pGenerator.writeEnd();

        if (StringUtils.isNotEmpty(pObject.getModified())) {
            pGenerator.write(CUSTOM_TYPE_PAGE_MODIFIED_ATTRIBUTE, pObject.getModified());
        }
    }

    /**
     * Rebuilds a page: name and modified become null when absent, and each property requires its
     * property string while a missing value becomes null. A property written with an empty value
     * was omitted by serializePage, so it comes back with a null value.
     */
    private PageHolder deserializePage(final JsonObject pObject) {

        final List<PropertyHolder> properties = Lists.newArrayList();

        String name = null;
        if (pObject.containsKey(CUSTOM_TYPE_PAGE_NAME_ATTRIBUTE)) {
            name = pObject.getString(CUSTOM_TYPE_PAGE_NAME_ATTRIBUTE);
        }

        String modified = null;
        if (pObject.containsKey(CUSTOM_TYPE_PAGE_MODIFIED_ATTRIBUTE)) {
            modified = pObject.getString(CUSTOM_TYPE_PAGE_MODIFIED_ATTRIBUTE);
        }

        if (pObject.containsKey(CUSTOM_TYPE_SELECTS_PROPERTIES_ARRAY)) {
            final JsonArray propertiesArray = pObject.getJsonArray(CUSTOM_TYPE_SELECTS_PROPERTIES_ARRAY);
            // A missing properties key leaves the list empty; a present key must hold an array of
            // objects.
            for (int i = 0; i < propertiesArray.size(); i++) {
                final JsonObject propertyObject = propertiesArray.getJsonObject(i);
                final String lName = propertyObject.getString(CUSTOM_TYPE_SELECTS_PROPERTY_NAME_ATTRIBUTE);
                String value = null;
                if (propertyObject.containsKey(CUSTOM_TYPE_SELECTS_PROPERTY_VALUE_ATTRIBUTE)) {
                    value = propertyObject.getString(CUSTOM_TYPE_SELECTS_PROPERTY_VALUE_ATTRIBUTE);
                }
                properties.add(new PropertyHolder(lName, value));
            }
        }
        return new PageHolder(name, modified, properties);
    }

    /**
     * Writes an interface with its own key set: derivedId and derivedIds, abstractInterface, id,
     * name, modified, inlined attributes, and an attachableTypes array. pTypes and pRelationShips
     * are keyed by name, matching the names InterfaceHolder stores.
     */
    private void serializeInterfaceHolder(final JsonGenerator pGenerator, final Map<String, AttributeHolder> pAttributes,
            final Map<String, TypeHolder> pTypes, final Map<String, RelationshipHolder> pRelationShips,
            final InterfaceHolder pInterface) {

        // When set, "all" attachments are emitted as a single "all" entry instead of every known type or relationship
        final boolean emitStarAttachmentEntry = ConnectorsEnvironment.getInstance().getEnvironmentProperty(
                SERIALIZE_DATAMODEL_EMIT_ALL_INTERFACE_ATTACHEMENT_ENVIRONMENT_PROPERTY, true);

        // Emit the first derived id, and the whole array when there are several
        if (CollectionUtils.isNotEmpty(pInterface.getDerivedIds())) {
            // With derivedIds {a, b}, derivedId receives whichever comes first in iteration order
            // and derivedIds receives both; the reader adds derivedId into the set, so it returns
            // as {a, b}.
            final String firstDerivedId = Iterables.getFirst(pInterface.getDerivedIds(), null);
            pGenerator.write(INTERFACE_TYPE_DERIVED_ID_ATTRIBUTE, firstDerivedId);
            if (pInterface.getDerivedIds().size() > 1) {
                emitStringArray(pGenerator, INTERFACE_TYPE_DERIVED_ID_ARRAY, pInterface.getDerivedIds());
            }
        }

        // Always written; the reader defaults it to false when absent.
        pGenerator.write(INTERFACE_TYPE_ABSTRACT_INTERFACE_ATTRIBUTE, pInterface.isAbstract());

        if (StringUtils.isNotEmpty(pInterface.getId())) {
            pGenerator.write(INTERFACE_TYPE_ID_ATTRIBUTE, pInterface.getId());
        }
        if (StringUtils.isNotEmpty(pInterface.getName())) {
            pGenerator.write(INTERFACE_TYPE_NAME_ATTRIBUTE, pInterface.getName());
        }
        if (StringUtils.isNotEmpty(pInterface.getModified())) {
            pGenerator.write(INTERFACE_TYPE_MODIFIED_ATTRIBUTE, pInterface.getModified());
        }

        // Same inlining as serializeCommonHolder; an attribute id missing from pAttributes throws
        // IllegalStateException.
        if (CollectionUtils.isNotEmpty(pInterface.getImmediateAttributes())) {
            pGenerator.writeStartArray(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY);
            for (final String lKey : pInterface.getImmediateAttributes()) {
                final AttributeHolder lAttribute = pAttributes.get(lKey);
                if (lAttribute == null) {
                    throw new IllegalStateException("The attribute of id " + lKey + " is referenced by the interface "
                            + pInterface.getName()
                            + " but is not present within the datamodel. The datamodel is incoherent and must not be used");
                }
                pGenerator.writeStartObject();
                serializeAttribute(pGenerator, lAttribute);
                pGenerator.writeEnd();
            }
            pGenerator.writeEnd();
        }

        // The attachableTypes array is written only when one of the name lists is non-empty, and
        // the isAllTypes and isAllRelationships branches below are reached only inside this check.
        if (CollectionUtils.isNotEmpty(pInterface.getTypeNames())
                || CollectionUtils.isNotEmpty(pInterface.getRelationshipNames())) {
            // Attachable types
            pGenerator.writeStartArray(INTERFACE_TYPE_ATTACHABLE_TYPES_ARRAY);
            // For an interface covering every type, emit either one placeholder entry named all
            // with no id or, with the environment property off, one reference per type in pTypes.
            if (pInterface.isAllTypes()) {
                if (!emitStarAttachmentEntry) {
                    // Entries follow the iteration order of the name-keyed map, and types that
                    // share a name appear only once because the map keeps one holder per name.
                    for (final TypeHolder lType : pTypes.values()) {
                        pGenerator.writeStartObject();
                        serializeDataTypeRefHolder(pGenerator, lType.getName(), lType.getId(), ObjectType.BUSINESS_OBJECT);
                        pGenerator.writeEnd();
                    }
                } else {
                    pGenerator.writeStartObject();
                    // The placeholder has no id, so serializeDataTypeRefHolder writes only its
                    // name and objectType; the reader recognises the name all.
                    serializeDataTypeRefHolder(pGenerator, "all", null, ObjectType.BUSINESS_OBJECT);
                    pGenerator.writeEnd();
                }
            } else {
                for (final String lTypeName : pInterface.getTypeNames()) {
                    TypeHolder lType = null;
                    String lId = null;
                    // The name lookup supplies the id to emit alongside the name; a name unknown
                    // to the model throws IllegalStateException.
                    lType = pTypes.get(lTypeName);
                    if (lType == null) {
                        throw new IllegalStateException("The type name " + lTypeName + " is referenced by the interface "
                                + pInterface.getName()
                                + " but is not present within the datamodel. The datamodel is incoherent and must not be used");
                    }
                    lId = lType.getId();
                    pGenerator.writeStartObject();
                    serializeDataTypeRefHolder(pGenerator, lTypeName, lId, ObjectType.BUSINESS_OBJECT);
                    pGenerator.writeEnd();
                }
            }
            // Relationships follow the same all-or-listed rule as types, governed by the same
            // environment property.
            if (pInterface.isAllRelationships()) {
                if (!emitStarAttachmentEntry) {
                    for (final RelationshipHolder lRelationship : pRelationShips.values()) {
                        pGenerator.writeStartObject();
                        serializeDataTypeRefHolder(pGenerator, lRelationship.getName(), lRelationship.getId(),
                                ObjectType.RELATIONSHIP);
                        pGenerator.writeEnd();
                    }
                } else {
                    pGenerator.writeStartObject();
                    serializeDataTypeRefHolder(pGenerator, "all", null, ObjectType.RELATIONSHIP);
                    pGenerator.writeEnd();
                }
            } else {
                for (final String lTypeName : pInterface.getRelationshipNames()) {
                    RelationshipHolder lType = null;
                    String lId = null;
                    // Relationship names are resolved through pRelationShips, keyed by
                    // relationship name.
                    lType = pRelationShips.get(lTypeName);
                    if (lType == null) {
                        throw new IllegalStateException("The relationship name " + lTypeName + " is referenced by the interface "
                                + pInterface.getName()
                                + " but is not present within the datamodel. The datamodel is incoherent and must not be used");
                    }
                    lId = lType.getId();
                    pGenerator.writeStartObject();
                    serializeDataTypeRefHolder(pGenerator, lTypeName, lId, ObjectType.RELATIONSHIP);
                    pGenerator.writeEnd();
                }
            }
            pGenerator.writeEnd();
        }

    }

    /**
     * Writes a path type with the type-style keys plus ownerId. Only the first derived id is
     * written and the others are not emitted, so the reader rebuilds a PathTypeHolder with that
     * single derived id.
     */
    private void serializePathTypeHolder(final JsonGenerator pGenerator, final Map<String, AttributeHolder> pAttributes,
            final PathTypeHolder pPathType) {
        if (CollectionUtils.isNotEmpty(pPathType.getDerivedIds())) {
            final String firstDerivedId = Iterables.getFirst(pPathType.getDerivedIds(), null);
            pGenerator.write(DATA_TYPE_HOLDER_DERIVED_ID_ATTRIBUTE, firstDerivedId);
        }
        // Always written; the path type reader defaults it to false when absent.
        pGenerator.write(DATA_TYPE_HOLDER_ABSTRACT_TYPE_ATTRIBUTE, pPathType.isAbstract());

        if (StringUtils.isNotEmpty(pPathType.getId())) {
            pGenerator.write(DATA_TYPE_HOLDER_ID_ATTRIBUTE, pPathType.getId());
        }
        if (StringUtils.isNotEmpty(pPathType.getName())) {
            pGenerator.write(DATA_TYPE_HOLDER_NAME_ATTRIBUTE, pPathType.getName());
        }
        if (StringUtils.isNotEmpty(pPathType.getModified())) {
            pGenerator.write(DATA_TYPE_HOLDER_MODIFIED_ATTRIBUTE, pPathType.getModified());
        }
        // Path types are the only data type entries that carry ownerId.
        if (StringUtils.isNotEmpty(pPathType.getOwnerId())) {
            pGenerator.write(DATA_TYPE_HOLDER_OWNERID_ATTRIBUTE, pPathType.getOwnerId());
        }

        // Attribute ids are resolved through the shared attribute map; a missing id throws
        // IllegalStateException.
        if (CollectionUtils.isNotEmpty(pPathType.getImmediateAttributes())) {
            pGenerator.writeStartArray(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY);
            for (final String lKey : pPathType.getImmediateAttributes()) {
                final AttributeHolder lAttribute = pAttributes.get(lKey);
                if (lAttribute == null) {
                    throw new IllegalStateException("The attribute of id " + lKey + " is referenced by the interface "
                            + pPathType.getName()
                            + " but is not present within the datamodel. The datamodel is incoherent and must not be used");
                }
                pGenerator.writeStartObject();
                serializeAttribute(pGenerator, lAttribute);
                pGenerator.writeEnd();
            }
            pGenerator.writeEnd();
        }
    }

    /**
     * Writes one attachable reference: the id only when non-empty (so the all placeholder has
     * none), then the name and the ObjectType constant that tells the reader whether the name is a
     * type or a relationship.
     */
    private void serializeDataTypeRefHolder(final JsonGenerator pGenerator, final String pName, final String pId,
            final ObjectType pObjectType) {
        if (StringUtils.isNotEmpty(pId)) {
            pGenerator.write(DATA_TYPE_REF_HOLDER_ID_ATTRIBUTE, pId);
        }

        pGenerator.write(DATA_TYPE_REF_HOLDER_NAME_ATTRIBUTE, pName);

        pGenerator.write(DATA_TYPE_REF_HOLDER_OBJECTTYPE_ATTRIBUTE, pObjectType.toString());

    }

    @Override
    protected DataModelResponse deSerializeInternal(final JsonObject pObject) throws Exception {
        DataModelHolder dataModelHolder = null;

        ENOVIADateTimeFactoryImpl dateTimeFactory = null;
        ENOVIADateTime maxModified = null;

        // The holder is parsed first because its format may be needed to parse maxModified.
        if (pObject.containsKey(DATAMODEL_RESPONSE_DATAMODELHOLDER_ATTRIBUTE)) {
            dataModelHolder = deSerializeDataModelHolder(pObject.getJsonObject(DATAMODEL_RESPONSE_DATAMODELHOLDER_ATTRIBUTE));
            // A response-level format takes precedence over the holder's format.
            if (pObject.containsKey(DATAMODEL_RESPONSE_ENOVIA_DATETIME_FORMAT_ATTRIBUTE)) {
                dateTimeFactory = new ENOVIADateTimeFactoryImpl(
                        pObject.getString(DATAMODEL_RESPONSE_ENOVIA_DATETIME_FORMAT_ATTRIBUTE), null);
            } else if (dataModelHolder != null) {
                // Falls back to the format stored inside the holder.
                dateTimeFactory = new ENOVIADateTimeFactoryImpl(dataModelHolder.getEnoviaDateTimeFormat(), null);
            }

            if (pObject.containsKey(DATAMODEL_RESPONSE_MAX_MODIFIED_ATTRIBUTE) && dateTimeFactory != null) {
                maxModified = dateTimeFactory.parseFromEnoviaString(pObject.getString(DATAMODEL_RESPONSE_MAX_MODIFIED_ATTRIBUTE));
            } else if (pObject.containsKey(DATAMODEL_RESPONSE_MAX_MODIFIED_ATTRIBUTE)) {
                maxModified = dateTimeFactory.parseFromEnoviaString(pObject.getString(DATAMODEL_RESPONSE_MAX_MODIFIED_ATTRIBUTE));
            }
        } else {
            // Without a holder, only the response-level format is available; maxModified is
            // dropped when no format is present. Example: {"enoviaServerVersion": v,
            // "maxModified": s} with no format yields a response whose maxModified is null.
            if (pObject.containsKey(DATAMODEL_RESPONSE_ENOVIA_DATETIME_FORMAT_ATTRIBUTE)) {
                dateTimeFactory = new ENOVIADateTimeFactoryImpl(
                        pObject.getString(DATAMODEL_RESPONSE_ENOVIA_DATETIME_FORMAT_ATTRIBUTE), null);
            }

            if (pObject.containsKey(DATAMODEL_RESPONSE_MAX_MODIFIED_ATTRIBUTE) && dateTimeFactory != null) {
                maxModified = dateTimeFactory.parseFromEnoviaString(pObject.getString(DATAMODEL_RESPONSE_MAX_MODIFIED_ATTRIBUTE));
            }
        }

        // At least one of the version and the holder must be present; a document with only a
        // format and a maxModified is rejected here.
        if (!pObject.containsKey(DATAMODEL_RESPONSE_ENOVIA_SERVER_VERSION_ATTRIBUTE)
                && !pObject.containsKey(DATAMODEL_RESPONSE_DATAMODELHOLDER_ATTRIBUTE)) {
            throw new Exception("Invalid JSON, missing required attribute '" + DATAMODEL_RESPONSE_ENOVIA_SERVER_VERSION_ATTRIBUTE
                    + "' and/or '" + DATAMODEL_RESPONSE_DATAMODELHOLDER_ATTRIBUTE + "'");
        }

        EnoviaServerVersion enoviaServerVersion = null;
        if (pObject.containsKey(DATAMODEL_RESPONSE_ENOVIA_SERVER_VERSION_ATTRIBUTE)) {
            // Parses the string form written by serializeInternal.
            enoviaServerVersion = EnoviaVersions.parseServerVersion(pObject
                    .getString(DATAMODEL_RESPONSE_ENOVIA_SERVER_VERSION_ATTRIBUTE));
        }
        // The stored format is the factory's, so when only the holder carried a format, the
        // response reports the holder's format.
        return new DataModelResponse(enoviaServerVersion, dateTimeFactory == null ? null : dateTimeFactory
                .getEnoviaDateTimeFormat(), maxModified, dataModelHolder);
    }

    /**
     * Reads sections in a fixed order: dimensions, dataTypes, interfaces, path types, then pages.
     * The interface block needs the type and relationship names collected from dataTypes, so it
     * must stay after that block. The attributes map is filled as a side effect by each owner's
     * inline attributes and becomes the holder's attribute collection; a missing section becomes
     * an empty collection rather than null.
     */
    private DataModelHolder deSerializeDataModelHolder(final JsonObject pObject) {
        final Map<String, AttributeHolder> attributes = Maps.newHashMap();
        String enoviaDateTimeFormat = null;
        Collection<DimensionHolder> dimensions = null;
        Collection<TypeHolder> types = null;
        Collection<RelationshipHolder> relationships = null;
        Collection<InterfaceHolder> interfaces = null;
        Collection<PathTypeHolder> pathTypes = null;
        Collection<PageHolder> pages = null;
        if (pObject.containsKey(DATAMODEL_HOLDER_ENOVIA_DATETIME_FORMAT_ATTRIBUTE)) {
            enoviaDateTimeFormat = pObject.getString(DATAMODEL_HOLDER_ENOVIA_DATETIME_FORMAT_ATTRIBUTE);
        }

        // A key that is present but not an array, such as null, is treated like a missing key.
        if (pObject.containsKey(DATAMODEL_HOLDER_DIMENSIONS_ARRAY)
                && pObject.get(DATAMODEL_HOLDER_DIMENSIONS_ARRAY).getValueType() == JsonValue.ValueType.ARRAY) {
            final JsonArray array = pObject.getJsonArray(DATAMODEL_HOLDER_DIMENSIONS_ARRAY);

            if (CollectionUtils.isNotEmpty(array)) {
                dimensions = Lists.newArrayListWithCapacity(array.size());

                for (int i = 0; i < array.size(); i++) {
                    final JsonObject holder = array.getJsonObject(i);

                    dimensions.add(deserializeDimension(holder));
                }
            } else {
                dimensions = Collections.emptySet();
            }
        } else {
            dimensions = Collections.emptySet();
        }

        if (pObject.containsKey(DATAMODEL_HOLDER_DATATYPE_ARRAY)
                && pObject.get(DATAMODEL_HOLDER_DATATYPE_ARRAY).getValueType() == JsonValue.ValueType.ARRAY) {
            final JsonArray array = pObject.getJsonArray(DATAMODEL_HOLDER_DATATYPE_ARRAY);

            if (CollectionUtils.isNotEmpty(array)) {
                // Capacity assumes an even split: 10 entries give 5 and 5, and 1 entry gives
                // max(1, 0) = 1 each; the lists grow past that as needed.
                types = Lists.newArrayListWithCapacity(Math.max(1, array.size() / 2));
                relationships = Lists.newArrayListWithCapacity(Math.max(1, array.size() / 2));

                for (int i = 0; i < array.size(); i++) {
                    final JsonObject holder = array.getJsonObject(i);
                    // objectType is required; a missing key or a value that is not an ObjectType
                    // constant name throws, and constants other than BUSINESS_OBJECT and
                    // RELATIONSHIP are skipped.
                    final ObjectType objectType = ObjectType.valueOf(holder.getString(DATA_TYPE_HOLDER_OBJECT_TYPE_ATTRIBUTE));

                    if (objectType == ObjectType.BUSINESS_OBJECT) {
                        // Types and relationships register their inline attributes in the shared
                        // map, so later entries referencing the same id reuse the first holder.
                        final TypeHolder type = deSerializeTypeHolder(holder, attributes);
                        types.add(type);
                    } else if (objectType == ObjectType.RELATIONSHIP) {
                        final RelationshipHolder relationship = deSerializeRelationshipHolder(holder, attributes);
                        relationships.add(relationship);
                    }
                }
            } else {
                types = Collections.emptyList();
                relationships = Collections.emptyList();
            }
        } else {
            types = Collections.emptyList();
            relationships = Collections.emptyList();
        }

        if (pObject.containsKey(DATAMODEL_HOLDER_INTERFACE_ARRAY)
                && pObject.get(DATAMODEL_HOLDER_INTERFACE_ARRAY).getValueType() == JsonValue.ValueType.ARRAY) {

            // Full name sets of the model's types and relationships, used by each interface to
            // detect an attachment that covers everything.
            final Set<String> typeNames = Sets.newHashSetWithExpectedSize(types.size());
            final Set<String> relationshipNames = Sets.newHashSetWithExpectedSize(relationships.size());
            for (final TypeHolder lHolder : types) {
                typeNames.add(lHolder.getName());
            }
            for (final RelationshipHolder lHolder : relationships) {
                relationshipNames.add(lHolder.getName());
            }
            final JsonArray array = pObject.getJsonArray(DATAMODEL_HOLDER_INTERFACE_ARRAY);

            if (CollectionUtils.isNotEmpty(array)) {
                interfaces = Lists.newArrayListWithCapacity(array.size());

                for (int i = 0; i < array.size(); i++) {
                    final JsonObject holder = array.getJsonObject(i);
                    // Interfaces also register their inline attributes in the shared map.
                    final InterfaceHolder iface = deSerializeInterfaceHolder(holder, attributes, typeNames, relationshipNames);
                    interfaces.add(iface);
                }
            } else {
                interfaces = Collections.emptySet();
            }
        } else {
            LoggerWrapper.getLogger(this.getClass()).info("No interface holder found");
            interfaces = Collections.emptySet();
        }

        if (pObject.containsKey(DATAMODEL_HOLDER_PATHTYPE_ARRAY)
                && pObject.get(DATAMODEL_HOLDER_PATHTYPE_ARRAY).getValueType() == JsonValue.ValueType.ARRAY) {
            final JsonArray array = pObject.getJsonArray(DATAMODEL_HOLDER_PATHTYPE_ARRAY);

            if (CollectionUtils.isNotEmpty(array)) {
                pathTypes = Lists.newArrayListWithCapacity(array.size());

                for (int i = 0; i < array.size(); i++) {
                    final JsonObject holder = array.getJsonObject(i);
                    // Path types add their attributes to the same map, after interfaces.
                    final PathTypeHolder pathType = deSerializePathTypeHolder(holder, attributes);
                    pathTypes.add(pathType);
                }
            } else {
                pathTypes = Collections.emptySet();
            }
        } else {
            LoggerWrapper.getLogger(this.getClass()).info("No interface holder found");
            pathTypes = Collections.emptySet();
        }

        // Unlike the sections above, pages get no value type check: a present key must hold an
        // array of objects.
        if (pObject.containsKey(CUSTOM_TYPE_PAGE_ARRAY)) {
            final JsonArray array = pObject.getJsonArray(CUSTOM_TYPE_PAGE_ARRAY);
            pages = Lists.newArrayListWithCapacity(array.size());
            for (int i = 0; i < array.size(); i++) {
                final JsonObject content = array.getJsonObject(i);
                pages.add(deserializePage(content));
            }
        } else {
            pages = Collections.emptyList();
        }
        // attributes.values() holds one holder per key, in the HashMap's iteration order.
        return new DataModelHolder(attributes.values(), dimensions, types, relationships, interfaces, pathTypes,
                enoviaDateTimeFormat, pages);
    }

    /**
     * Rebuilds a type from its ids and flags; strings default to null and abstractType to false.
     * fromNames and toNames are not read. Relationship links come only from fromIds and toIds, and
     * duplicates collapse because all lists become sets.
     */
    private TypeHolder deSerializeTypeHolder(final JsonObject pObject, final Map<String, AttributeHolder> pAttributes) {
        final String name = pObject.getString(DATA_TYPE_HOLDER_NAME_ATTRIBUTE, null);
        final String modified = pObject.getString(DATA_TYPE_HOLDER_MODIFIED_ATTRIBUTE, null);
        final String id = pObject.getString(DATA_TYPE_HOLDER_ID_ATTRIBUTE, null);
        final String deriviedId = pObject.getString(DATA_TYPE_HOLDER_DERIVED_ID_ATTRIBUTE, null);
        final boolean abstractFlag = pObject.getBoolean(DATA_TYPE_HOLDER_ABSTRACT_TYPE_ATTRIBUTE, false);
        // Policies are collected into a set, so duplicates and order are lost.
        final Set<String> policies = Sets.newHashSet(receiveStringArray(pObject, DATA_TYPE_HOLDER_POLICY_ARRAY));
        final Set<String> attributes;
        if (pObject.containsKey(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY)) {
            final JsonArray array = pObject.getJsonArray(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY);
            attributes = Sets.newHashSetWithExpectedSize(array.size());
            if (CollectionUtils.isNotEmpty(array)) {
                for (int i = 0; i < array.size(); i++) {
                    final JsonObject attributeObject = array.getJsonObject(i);

                    // Returns the holder already registered under that id when there is one, so
                    // the ids stored here always match keys of the shared map.
                    final AttributeHolder attributeHolderPutToFieldAlreadyExists = this.deserializeAttribute(attributeObject,
                            pAttributes);
                    attributes.add(attributeHolderPutToFieldAlreadyExists.getId());
                }
            }
        } else {
            attributes = Collections.emptySet();
        }
        final Set<String> fromIds;
        // A missing key gives an empty set, the same result as an empty array.
        if (pObject.containsKey(DATA_TYPE_HOLDER_FROM_IDS_ARRAY)) {
            fromIds = Sets.newHashSet(receiveStringArray(pObject, DATA_TYPE_HOLDER_FROM_IDS_ARRAY));
        } else {
            fromIds = Collections.emptySet();
        }
        final Set<String> toIds;
        if (pObject.containsKey(DATA_TYPE_HOLDER_TO_IDS_ARRAY)) {
            toIds = Sets.newHashSet(receiveStringArray(pObject, DATA_TYPE_HOLDER_TO_IDS_ARRAY));
        } else {
            toIds = Collections.emptySet();
        }
        return new TypeHolder(name, modified, id, abstractFlag, attributes, deriviedId, policies, fromIds, toIds);
    }

    /**
     * Same as deSerializeTypeHolder but with no policies, and abstractType is read without a
     * default, so a relationship entry lacking that key throws.
     */
    private RelationshipHolder deSerializeRelationshipHolder(final JsonObject pObject,
            final Map<String, AttributeHolder> pAttributes) {

        final String name = pObject.getString(DATA_TYPE_HOLDER_NAME_ATTRIBUTE, null);
        final String modified = pObject.getString(DATA_TYPE_HOLDER_MODIFIED_ATTRIBUTE, null);
        final String id = pObject.getString(DATA_TYPE_HOLDER_ID_ATTRIBUTE, null);
        final String deriviedId = pObject.getString(DATA_TYPE_HOLDER_DERIVED_ID_ATTRIBUTE, null);
        // Required here, unlike the other readers; serializeCommonHolder always writes this flag,
        // so documents produced by this class satisfy it.
        final boolean abstractFlag = pObject.getBoolean(DATA_TYPE_HOLDER_ABSTRACT_TYPE_ATTRIBUTE);
        final Set<String> attributes;
        if (pObject.containsKey(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY)) {
            final JsonArray array = pObject.getJsonArray(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY);
            attributes = Sets.newHashSetWithExpectedSize(array.size());
            if (CollectionUtils.isNotEmpty(array)) {
                for (int i = 0; i < array.size(); i++) {
                    final JsonObject attributeObject = array.getJsonObject(i);
                    final AttributeHolder attributeHolder = this.deserializeAttribute(attributeObject, pAttributes);
                    attributes.add(attributeHolder.getId());
                }
            }
        } else {
            attributes = Collections.emptySet();
        }
        Set<String> fromIds = null;
        if (pObject.containsKey(DATA_TYPE_HOLDER_FROM_IDS_ARRAY)) {
            fromIds = Sets.newHashSet(receiveStringArray(pObject, DATA_TYPE_HOLDER_FROM_IDS_ARRAY));
        } else {
            fromIds = Collections.emptySet();
        }
        Set<String> toIds = null;
        if (pObject.containsKey(DATA_TYPE_HOLDER_TO_IDS_ARRAY)) {
            toIds = Sets.newHashSet(receiveStringArray(pObject, DATA_TYPE_HOLDER_TO_IDS_ARRAY));
        } else {
            toIds = Collections.emptySet();
        }
        return new RelationshipHolder(name, modified, id, abstractFlag, attributes, deriviedId, fromIds, toIds);
    }

    /**
     * Rebuilds an interface: derivedId and derivedIds are merged into one set, inline attributes
     * go through the shared map, and attachableTypes entries are split by objectType into type
     * names and relationship names. Each side collapses to the single name all when the document
     * says all or lists every name the model knows.
     */
    private InterfaceHolder deSerializeInterfaceHolder(final JsonObject pObject,
            final Map<String, AttributeHolder> pAttributes, final Set<String> pNamesTypeSet,
            final Set<String> pNamesRelationshipSet) {
        // Interfaces are always rebuilt with an empty extension set; no key carries extensions.
        final Set extensions = Collections.emptySet();
        Set<String> attachedTypeNames;
        Set<String> attachedRelationshipNames;
        final String id = pObject.getString(INTERFACE_TYPE_ID_ATTRIBUTE, null);
        final String modified = pObject.getString(INTERFACE_TYPE_MODIFIED_ATTRIBUTE, null);
        final String name = pObject.getString(INTERFACE_TYPE_NAME_ATTRIBUTE, null);
        final String derivedId = pObject.getString(INTERFACE_TYPE_DERIVED_ID_ATTRIBUTE, null);
        final boolean abstractFlag = pObject.getBoolean(INTERFACE_TYPE_ABSTRACT_INTERFACE_ATTRIBUTE, false);
        // Starts from the derivedIds array; the single derivedId key is added afterwards.
        final Set<String> derivedIds = Sets.newHashSet(receiveStringArray(pObject, INTERFACE_TYPE_DERIVED_ID_ARRAY));
        Set<String> attributes;
        if (pObject.containsKey(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY)) {
            final JsonArray array = pObject.getJsonArray(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY);
            attributes = Sets.newHashSetWithExpectedSize(array.size());
            if (CollectionUtils.isNotEmpty(array)) {
                for (int i = 0; i < array.size(); i++) {
                    final JsonObject attributeObject = array.getJsonObject(i);
                    final AttributeHolder attributeHolder = this.deserializeAttribute(attributeObject, pAttributes);
                    attributes.add(attributeHolder.getId());
                }
            }
        } else {
            attributes = Collections.emptySet();
        }
        // Example: derivedId a with derivedIds [a, b] gives {a, b}; derivedId a with no array
        // gives {a}.
        if (!Strings.isNullOrEmpty(derivedId)) {
            derivedIds.add(derivedId);
        }
        // attached types
        if (pObject.containsKey(INTERFACE_TYPE_ATTACHABLE_TYPES_ARRAY)) {
            final JsonArray array = pObject.getJsonArray(INTERFACE_TYPE_ATTACHABLE_TYPES_ARRAY);
            boolean allTypesAttached = false;
            boolean allRelationshipsAttached = false;
            if (CollectionUtils.isNotEmpty(array)) {
                attachedTypeNames = Sets.newHashSetWithExpectedSize(array.size());
                attachedRelationshipNames = Sets.newHashSetWithExpectedSize(array.size());
                for (int i = 0; i < array.size(); i++) {
                    final JsonObject typeObject = array.getJsonObject(i);
                    // Each entry needs a name; objectType may be absent from the JSON but is
                    // rejected just below.
                    final String lName = typeObject.getString(DATA_TYPE_REF_HOLDER_NAME_ATTRIBUTE);
                    final String lObjectType = typeObject.getString(DATA_TYPE_REF_HOLDER_OBJECTTYPE_ATTRIBUTE, null);
                    // Throws IllegalArgumentException when an entry has no objectType or an empty
                    // one, since the entry cannot be classed as a type or a relationship.
                    Preconditions
                            .checkArgument(
                                    !Strings.isNullOrEmpty(lObjectType),
                                    "The interface name has an attached entry which we do not know if it is a type or a relationship");
                    final ObjectType objectType = ObjectType.valueOf(lObjectType);

                    if (objectType == ObjectType.BUSINESS_OBJECT) {
                        // Remembers whether any type entry used the all placeholder; the name
                        // itself is still added to the set.
                        allTypesAttached |= "all".equals(lName);
                        attachedTypeNames.add(lName);
                    } else if (objectType == ObjectType.RELATIONSHIP) {
                        allRelationshipsAttached |= "all".equals(lName);
                        attachedRelationshipNames.add(lName);
                    }
                }
                // Collapses to {all} when the placeholder appeared or the listed names equal every
                // type name in the model. Example: a model with types A and B and an interface
                // listing A and B becomes {all}. When the model has no types and the interface
                // lists only relationships, the empty type set equals the empty model set and also
                // becomes {all}.
                if (allTypesAttached || pNamesTypeSet.equals(attachedTypeNames)) {
                    // Remove all type names as a new inclusion setting will be used (all)
                    attachedTypeNames = Collections.singleton("all");
                }
                // Same rule for relationships, compared against the relationship names collected
                // from dataTypes.
                if (allRelationshipsAttached || pNamesRelationshipSet.equals(attachedRelationshipNames)) {
                    // Remove all relationship names as a new inclusion setting will be used (all)
                    attachedRelationshipNames = Collections.singleton("all");
                }
            } else {
                // An empty array means no attachments at all, not all of them.
                attachedTypeNames = Collections.emptySet();
                attachedRelationshipNames = Collections.emptySet();
            }
        } else {
            attachedTypeNames = Collections.emptySet();
            attachedRelationshipNames = Collections.emptySet();
        }
        return new InterfaceHolder(name, modified, id, abstractFlag, attributes, derivedIds, attachedTypeNames,
                attachedRelationshipNames, extensions);
    }

    /**
     * Rebuilds a path type: strings default to null, abstractType to false, and ownerId is read
     * only here. Inline attributes are registered in the shared map and kept as ids.
     */
    private PathTypeHolder deSerializePathTypeHolder(final JsonObject pObject, final Map<String, AttributeHolder> pAttributes) {

        final String id = pObject.getString(DATA_TYPE_HOLDER_ID_ATTRIBUTE, null);
        final String modified = pObject.getString(DATA_TYPE_HOLDER_MODIFIED_ATTRIBUTE, null);
        final String name = pObject.getString(DATA_TYPE_HOLDER_NAME_ATTRIBUTE, null);
        final String deriviedId = pObject.getString(DATA_TYPE_HOLDER_DERIVED_ID_ATTRIBUTE, null);
        final String ownerId = pObject.getString(DATA_TYPE_HOLDER_OWNERID_ATTRIBUTE, null);
        final boolean abstractFlag = pObject.getBoolean(DATA_TYPE_HOLDER_ABSTRACT_TYPE_ATTRIBUTE, false);
        final Set<String> attributes;
        if (pObject.containsKey(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY)) {
            final JsonArray array = pObject.getJsonArray(DATA_TYPE_HOLDER_ATTRIBUTES_ARRAY);
            attributes = Sets.newHashSetWithExpectedSize(array.size());
            if (CollectionUtils.isNotEmpty(array)) {
                for (int i = 0; i < array.size(); i++) {
                    final JsonObject attributeObject = array.getJsonObject(i);
                    final AttributeHolder attributeHolder = this.deserializeAttribute(attributeObject, pAttributes);
                    attributes.add(attributeHolder.getId());
                }
            }
        } else {
            attributes = Collections.emptySet();
        }
        // Only one derived id is restored, matching the single derivedId that
        // serializePathTypeHolder writes.
        return new PathTypeHolder(name, modified, id, abstractFlag, attributes, deriviedId, ownerId);

    }

    /**
     * Registers an inline attribute in the shared map and returns the holder its owner should
     * reference. A known id returns the holder already stored, so the first occurrence wins and
     * field values in later copies are ignored.
     */
    private AttributeHolder deserializeAttribute(final JsonObject pContent, final Map<String, AttributeHolder> pAttributes) {
        final String id = pContent.getString(ATTRIBUTE_ID_ATTRIBUTE, null);
        final String name = pContent.getString(ATTRIBUTE_NAME_ATTRIBUTE, null);
        final String dataTypeString = pContent.getString(ATTRIBUTE_DATATYPE_ATTRIBUTE, null);
        final String modified = pContent.getString(ATTRIBUTE_MODIFIED_ATTRIBUTE, null);
        final String ownerId = pContent.getString(ATTRIBUTE_OWNERID_ATTRIBUTE, null);
        final String dimensionId = pContent.getString(ATTRIBUTE_DIMENSIONID_ATTRIBUTE, null);

        final DataType dataType;
        // A missing or empty data type gives null; any other string must name a DataType constant
        // or valueOf throws.
        if (!Strings.isNullOrEmpty(dataTypeString)) {
            dataType = DataType.valueOf(dataTypeString);
        } else {
            dataType = null;
        }
        final String keyToAttribute;
        if (!Strings.isNullOrEmpty(id)) {
            final AttributeHolder attributeHolderPutToFieldAlreadyExists = pAttributes.get(id);
            if (attributeHolderPutToFieldAlreadyExists != null) {
                return attributeHolderPutToFieldAlreadyExists;
            }
            keyToAttribute = id;
        } else {
            // An attribute without an id is keyed by the current map size: with three entries it
            // is stored under "3". That synthetic key also becomes the new holder's id, which the
            // owner records in its attribute set.
            keyToAttribute = Integer.toString(pAttributes.size());
        }
        final AttributeHolder attributeHolder = new AttributeHolder(keyToAttribute, name, dataType, modified, ownerId,
                dimensionId);
        pAttributes.put(keyToAttribute, attributeHolder);
        return attributeHolder;
    }

    /**
     * Rebuilds a dimension with optional id, name and dbunit; units are read only when the units
     * value is a JSON array.
     */
    private DimensionHolder deserializeDimension(final JsonObject pObject) {
        final Collection<DimensionUnitHolder> units;
        final JsonValue array = pObject.get(DIMENSION_UNITS_ARRAY);

        // instanceof is false for null, so both a missing key and a non-array value give an empty
        // unit collection.
        if (array instanceof JsonArray) {
            final JsonArray unitArray = JsonArray.class.cast(array);
            units = Lists.newArrayListWithCapacity(unitArray.size());
            for (int i = 0; i < unitArray.size(); i++) {
                final JsonObject unitObject = unitArray.getJsonObject(i);
                // multiplier and offset are required: getJsonNumber returns null for a missing
                // key, and doubleValue then throws.
                units.add(new DimensionUnitHolder(unitObject.getString(DIMENSION_UNIT_NAME_ATTRIBUTE, null), unitObject
                        .getJsonNumber(DIMENSION_UNIT_MULTIPLIER_ATTRIBUTE).doubleValue(),
                        unitObject.getJsonNumber(DIMENSION_UNIT_OFFSET_ATTRIBUTE).doubleValue(),
                        unitObject.getString(DIMENSION_UNIT_LABEL_ATTRIBUTE, null)));
            }
        } else {
            units = Collections.emptySet();
        }

        return new DimensionHolder(pObject.getString(DIMENSION_ID_ATTRIBUTE, null),
                pObject.getString(DIMENSION_NAME_ATTRIBUTE, null), pObject.getString(DIMENSION_DBUNIT_ATTRIBUTE, null),
                units);
    }

    /**
     * Tells the base serializer which type this class handles.
     */
    @Override
    protected Class<DataModelResponse> getSupportedClass() {
        return DataModelResponse.class;
    }

    /**
     * The SerializationContext is not used; writing goes to the two-argument form.
     */
    @Override
    protected void serializeInternal(final JsonGenerator pGenerator, final DataModelResponse pObject,
            final SerializationContext pContext) throws Exception {
        serializeInternal(pGenerator, pObject);
    }

    /**
     * The SerializationContext is not used; reading goes to the single-argument form.
     */
    @Override
    protected DataModelResponse deSerializeInternal(final JsonObject pObject, final SerializationContext pContext)
            throws Exception {
        return deSerializeInternal(pObject);
    }

}
