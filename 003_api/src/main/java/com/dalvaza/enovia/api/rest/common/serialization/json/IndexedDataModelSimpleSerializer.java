/*
 * Converts a QueryContainer of indexed business-object and relationship type queries to JSON
 * through a Jakarta JsonGenerator, and rebuilds one from a JsonObject. Writing goes from the
 * container to each type query, then to its selectables, programs, path and link sub-queries and
 * file filter, each as a nested object named by the constants below. Reading reverses that walk
 * and resolves every stored id (source types, attributes, path and link types) against the
 * DataModel that the SerializationContext returns for the stored start time. Ids that no longer
 * match the model are dropped or left null, while missing required keys and unknown enum names
 * throw. Container-level path queries are neither written nor read back.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.InterfacedType;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.MetaDefinitionImpl;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.Types;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.CodeFieldImpl;
import com.dalvaza.enovia.api.container.indexation.CodeType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.dalvaza.enovia.api.container.indexation.impl.BasicSelectableImpl;
import com.dalvaza.enovia.api.container.indexation.impl.BusinessObjectTypeQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.LinkQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.PathQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.QueryContainerImpl;
import com.dalvaza.enovia.api.container.indexation.impl.RelationshipTypeQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.TypeQueryImpl;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for serializing the Indexation DataModels.
 *
 */
public class IndexedDataModelSimpleSerializer extends AbstractSimpleTypeSerializer<QueryContainer> {

    // General tags
    /** Array of indexed objectTypes. */
    private static final String INDEXED_DATAMODEL_INDEXEDOBJECT_TYPE_ARRAY = "indexedObjectTypes";

    // Attribute of an Indexed object type
    /** Start time. */
    private static final String STARTTIME_ATTRIBUTE = "startTime";

    /** Object type. */
    private static final String INDEXED_OBJECT_TYPE_OBJECT_TYPE_ATTRIBUTE = "objectType";

    /** Object type name. */
    private static final String INDEXED_OBJECT_TYPE_NAME_ATTRIBUTE = "name";

    /** CV Type name. */
    private static final String INDEXED_OBJECT_CV_TYPE_NAME_ATTRIBUTE = "cvTypeName";

    /** Array of CV Type names. */
    private static final String INDEXED_OBJECT_CV_TYPE_NAMES_ARRAY = "cvTypeNames";

    /** A field representing if the getChildrenTypes is set. */
    private static final String INDEXED_OBJECT_GET_CHILDREN_TYPES_ATTRIBUTE = "getChildrenTypes";

    /** A field representing where clause. */
    private static final String INDEXED_OBJECT_TYPE_WHERECLAUSE_ATTRIBUTE = "whereClause";

    /** Array of source types. */
    private static final String INDEXED_OBJECT_SOURCE_TYPE_IDS_ARRAY = "sourceTypeIds";

    /** Array of selectables. */
    private static final String INDEXED_OBJECT_SELECTABLES_ARRAY = "selectable";

    /** Array of program codes. */
    private static final String INDEXED_OBJECT_PROGRAMS_ARRAY = "programs";

    /** Array of paths. */
    private static final String INDEXED_OBJECT_PATHS_ARRAY = "paths";

    /** Array of links. */
    private static final String INDEXED_OBJECT_LINKS_ARRAY = "links";

    /** File filter. */
    private static final String INDEXED_OBJECT_FILE_FILTER = "fileFilter";

    /** Sorted flag. */
    private static final String INDEXED_OBJECT_SORTED_ATTRIBUTE = "sorted";

    /** Preserve empty values flag. */
    private static final String INDEXED_OBJECT_PRESERVE_EMPTY_VALUES_ATTRIBUTE = "preserveEmptyValues";

    /** Index all attributes flag. */
    private static final String INDEX_ALL_ATTRIBUTES_ATTRIBUTE = "indexAllAttributes";

    /** The tag used to represent the map between the object id and its primary cv type names */
    private static final String OBJECT_TYPE_ID_TO_CV_TYPE_NAMES_ARRAY = "objectTypeIdToCVTypeNames";

    /** Object type id tag which is part of the map between the object id and its primary cv type names */
    private static final String OBJECT_TYPE_ID_ATTRIBUTE = "objectTypeId";

    /** Object type name cv tag which is part of the map between the object type id and its primary cv type names  */
    private static final String OBJECT_TYPE_ID_CV_TYPE_NAMES_ARRAY = "cvTypeNames";

    //Business object specific fields
    /** File indexation mode. */
    private static final String BUSINESSOBJECT_FILE_INDEXATION_MODE_ATTRIBUTE = "fileIndexationMode";

    // Selectables attribute
    /** default name. */
    private static final String SELECTABLE_DEFAULT_NAME_ATTRIBUTE = "defaultName";

    /** Names. */
    private static final String SELECTABLE_NAMES_ATTRIBUTE = "names";

    /** Source ID. */
    private static final String SELECTABLE_SOURCE_TYPE_ID_ATTRIBUTE = "sourceTypeId";

    /** Attribute ID. */
    private static final String SELECTABLE_ATTRIBUTE_ID_ATTRIBUTE = "attributeId";

    /** Source data type. */
    private static final String SELECTABLE_SOURCE_DATATYPE_ATTRIBUTE = "sourceDataType";

    /** Target data type. */
    private static final String SELECTABLE_TARGET_DATATYPE_ATTRIBUTE = "targetDataType";

    /** Selectable type. */
    private static final String SELECTABLE_TYPE_ATTRIBUTE = "selectableType";

    /** Indexed flag. */
    private static final String SELECTABLE_INDEXED_ATTRIBUTE = "indexed";

    /** Translation locale. */
    private static final String SELECTABLE_TRANSLATION_LOCALE_ATTRIBUTE = "translationLocale";

    /** Translated. */
    private static final String SELECTABLE_TRANSLATED_ATTRIBUTE = "translated";

    /** Translation bundle names. */
    private static final String SELECTABLE_TRANSLATION_BUNDLE_NAMES_ARRAY = "translationBundleNames";

    /** Target metadata. */
    private static final String SELECTABLE_TARGET_METAS_ARRAY = "targetMetas";

    // Programs subquery attributes
    /** name. */
    private static final String PROGRAM_NAME_ATTRIBUTE = "name";

    /** code. */
    private static final String PROGRAM_CODE_ATTRIBUTE = "code";

    /** type. */
    private static final String PROGRAM_TYPE_ATTRIBUTE = "type";

    /** PathQuery identifier. */
    private static final String PATH_IDFIELD_ATTRIBUTE = "identifier";

    // Path subquery attributes
    /** Type ID. */
    private static final String PATHTYPE_ID_ATTRIBUTE = "typeid";

    /** PathQuery CVTypeNames. */
    private static final String PATH_CVTYPENAMES_ARRAY = "cvTypeNames";

    // Link subquery attributes
    /** LinkQuery CVTypeNames. */
    private static final String LINK_CVTYPENAMES_ARRAY = "identifier";

    /** Type ID. */
    private static final String LINKTYPE_ID_ATTRIBUTE = "typeid";

    /** LinkQuery identifier. */
    private static final String LINK_IDFIELD_ATTRIBUTE = "cvTypeNames";

    /** Target meta name. */
    private static final String TARGET_META_NAME_ATTRIBUTE = "name";

    /** Target meta expression. */
    private static final String TARGET_META_EXPRESSION_ATTRIBUTE = "expression";

    /**
     * This method writes name/value pairs, so the caller must already have opened a JSON object on
     * gen. The indexedObjectTypes array and startTime are written only when at least one
     * business-object or relationship query exists. For an empty container nothing is emitted, and
     * deSerializeInternal reads that back as null. Business-object entries always come before
     * relationship entries in the array, but the reader sorts entries by their objectType field,
     * so it does not depend on that order.
     */
    @Override
    protected void serializeInternal(JsonGenerator gen, QueryContainer itd) throws Exception {
        if (!Iterables.isEmpty(itd.getIndexedTypes(BusinessObjectTypeQuery.class)) || !Iterables
                .isEmpty(itd.getIndexedTypes(RelationshipTypeQuery.class))) {
            gen.writeStartArray(INDEXED_DATAMODEL_INDEXEDOBJECT_TYPE_ARRAY);
            // Serialize the business object
            for (BusinessObjectTypeQuery businessObjectTypeQuery : itd.getIndexedTypes(BusinessObjectTypeQuery.class)) {
                gen.writeStartObject();
                // The ObjectType passed here becomes the objectType field that the reader
                // dispatches on. It also gates the file-filter cast at the end of
                // serializeIndexedObjectType, so it must match the class of the query passed with
                // it.
                serializeIndexedObjectType(gen, businessObjectTypeQuery, ObjectType.BUSINESS_OBJECT);
                gen.writeEnd();
            }
            // Serialize the relationship
            for (RelationshipTypeQuery relationshipTypeQuery : itd.getIndexedTypes(RelationshipTypeQuery.class)) {
                gen.writeStartObject();
                serializeIndexedObjectType(gen, relationshipTypeQuery, ObjectType.RELATIONSHIP);
                gen.writeEnd();
            }
            gen.writeEnd();
            // startTime is written after the array has been closed. The reader uses it to fetch
            // the matching DataModel for every id lookup, and treats a missing value as 0.
            gen.write(STARTTIME_ATTRIBUTE, itd.startTime());
        }

        // Note: indexed paths and links are not managed here.
    }

    /**
     * Serializes an indexed object type.
     * @param gen The json generator
     * @param restIndexedTypeDefinition The indexed object type definition
     * @param objectType The type of the object
     * @throws Exception If there was an error during serialization.
     */
    private void serializeIndexedObjectType(final JsonGenerator gen,
            final TypeQuery<?> restIndexedTypeDefinition,
            final ObjectType objectType) throws Exception {

        // Object type
        gen.write(INDEXED_OBJECT_TYPE_OBJECT_TYPE_ATTRIBUTE, objectType.toString());

        // Sorted flag
        gen.write(INDEXED_OBJECT_SORTED_ATTRIBUTE, restIndexedTypeDefinition.isSorted());

        // Preserve empty values flag
        gen.write(INDEXED_OBJECT_PRESERVE_EMPTY_VALUES_ATTRIBUTE, restIndexedTypeDefinition.isPreserveEmptyValues());

        // Index all attributes flag
        gen.write(INDEX_ALL_ATTRIBUTES_ATTRIBUTE, restIndexedTypeDefinition.isIndexAllAttributes());

        // Get Children Types flag
        if (restIndexedTypeDefinition instanceof BusinessObjectTypeQuery) {
            // Only business-object queries carry the getChildrenTypes flag. Relationship entries
            // omit it, and the reader then defaults it to false.
            BusinessObjectTypeQuery businessObjectTypeQuery = BusinessObjectTypeQuery.class.cast(restIndexedTypeDefinition);
            gen.write(INDEXED_OBJECT_GET_CHILDREN_TYPES_ATTRIBUTE, businessObjectTypeQuery.isIndexChildrenTypes());
        }

        //Name of the indexedObjectType
        if (StringUtils.isNotEmpty(restIndexedTypeDefinition.getName())) {
            gen.write(INDEXED_OBJECT_TYPE_NAME_ATTRIBUTE, restIndexedTypeDefinition.getName());
        }

        //Name of one CV of the indexedObjectType
        if (restIndexedTypeDefinition.getAllCVTypeNames() != null
                && !Iterables.isEmpty(restIndexedTypeDefinition.getAllCVTypeNames())) {
            // Only the first CV type name is written under cvTypeName. The per-id names travel
            // separately in the objectTypeIdToCVTypeNames array below. Because the iterable was
            // just checked to be non-empty, getFirst returns a real element and the empty-string
            // default is never used.
            gen.write(INDEXED_OBJECT_CV_TYPE_NAME_ATTRIBUTE,
                    Iterables.getFirst(restIndexedTypeDefinition.getAllCVTypeNames(), StringUtils.EMPTY));
        }

        // Object types file indexation mode if business object
        if (restIndexedTypeDefinition instanceof BusinessObjectTypeQuery) {
            BusinessObjectTypeQuery businessObjectTypeQuery = BusinessObjectTypeQuery.class.cast(restIndexedTypeDefinition);
            if (businessObjectTypeQuery.getFileIndexationMode() != null) {
                // The mode is written with toString and read back with FileIndexationMode.valueOf.
                // The round trip therefore holds only while toString returns the constant's name.
                gen.write(BUSINESSOBJECT_FILE_INDEXATION_MODE_ATTRIBUTE, businessObjectTypeQuery.getFileIndexationMode()
                        .toString());
            }
        }

        // Generate the map between map {objectTypeId -> one or more primary CV type names}
        Map<String, Iterable<String>> objectTypeIdToListCvTypeNames = Maps.newHashMap();
        // Each type id is paired with every CV type name that getCVTypeNames returns for it, and
        // each pair is passed to MapHelper.appendIterable against the same map. An id whose name
        // iterable is empty never reaches the map, so no entry is written for it.
        for (String id : restIndexedTypeDefinition.getTypeIds()) {
            for (String cvTypeName : restIndexedTypeDefinition.getCVTypeNames(id)) {
                MapHelper.appendIterable(objectTypeIdToListCvTypeNames, id, cvTypeName);
            }
        }

        // Now serialize the map
        gen.writeStartArray(OBJECT_TYPE_ID_TO_CV_TYPE_NAMES_ARRAY);
        // Entries are written in HashMap iteration order, not in the order of getTypeIds. The
        // enclosing array is always written, even when empty, unlike the optional arrays that
        // follow.
        for (String id : objectTypeIdToListCvTypeNames.keySet()) {
            gen.writeStartObject();
            gen.write(OBJECT_TYPE_ID_ATTRIBUTE, id);
            // Store CV type name(s)
            emitStringArray(gen, OBJECT_TYPE_ID_CV_TYPE_NAMES_ARRAY, objectTypeIdToListCvTypeNames.get(id));
            gen.writeEnd();
        }
        gen.writeEnd();

        // Store source type IDs
        if (!Iterables.isEmpty(restIndexedTypeDefinition.getSourceTypes())) {
            gen.writeStartArray(INDEXED_OBJECT_SOURCE_TYPE_IDS_ARRAY);
            for (Type type : restIndexedTypeDefinition.getSourceTypes()) {
                // Only the ids are stored. The reader re-resolves them against the DataModel's
                // types or relationships, and drops any id it cannot find without reporting an
                // error.
                gen.write(type.getId());
            }
            gen.writeEnd();
        }

        // Store where clause
        if (StringUtils.isNotEmpty(restIndexedTypeDefinition.getWhereClause())) {
            // The where clause is written only when non-empty. The reader returns null when the
            // key is absent, so an empty clause comes back as null.
            gen.write(INDEXED_OBJECT_TYPE_WHERECLAUSE_ATTRIBUTE, restIndexedTypeDefinition.getWhereClause());
        }

        // Store selectables
        if (!Iterables.isEmpty(restIndexedTypeDefinition.getSelectables())) {
            gen.writeStartArray(INDEXED_OBJECT_SELECTABLES_ARRAY);
            for (Selectable selectable : restIndexedTypeDefinition.getSelectables()) {
                gen.writeStartObject();
                // The same selectable writer is reused for the selectables of path and link
                // sub-queries. A change to the fields it writes therefore affects all three
                // arrays, and must stay in step with getIndexedObjectTypeSelectables.
                serializeSelectable(gen, selectable);
                gen.writeEnd();
            }
            gen.writeEnd();
        }

        // Store programs subqueries
        if (!Iterables.isEmpty(restIndexedTypeDefinition.getPrograms())) {
            gen.writeStartArray(INDEXED_OBJECT_PROGRAMS_ARRAY);
            for (CodeField program : restIndexedTypeDefinition.getPrograms()) {
                gen.writeStartObject();
                // Each CodeField becomes an object whose three fields are all optional.
                // getCodeFields leaves any absent field null.
                serializeProgram(gen, program);
                gen.writeEnd();
            }
            gen.writeEnd();
        }

        // Store Path feeds
        Collection<PathQuery> pathSubQueryList;
        // Manage each case here
        if (restIndexedTypeDefinition instanceof BusinessObjectTypeQuery) {
            BusinessObjectTypeQuery businessObjectTypeQuery = BusinessObjectTypeQuery.class.cast(restIndexedTypeDefinition);
            pathSubQueryList = businessObjectTypeQuery.getPathSubQueries();
        } else if (restIndexedTypeDefinition instanceof RelationshipTypeQuery) {
            RelationshipTypeQuery relationshipTypeQuery = RelationshipTypeQuery.class.cast(restIndexedTypeDefinition);
            pathSubQueryList = relationshipTypeQuery.getPathSubQueries();
        } else {
            // Path sub-queries are read only from business-object and relationship queries. Any
            // other TypeQuery implementation contributes an empty list, so the paths array is
            // omitted for it.
            pathSubQueryList = Collections.emptyList();
        }

        // isEmpty is called directly on the returned collection, so getPathSubQueries must return
        // a non-null collection.
        if (!pathSubQueryList.isEmpty()) {
            gen.writeStartArray(INDEXED_OBJECT_PATHS_ARRAY);
            for (PathQuery pathSubQuery : pathSubQueryList) {
                gen.writeStartObject();
                serializePathSubQuery(gen, pathSubQuery);
                gen.writeEnd();
            }
            gen.writeEnd();
        }

        // Store link feeds
        Collection<LinkQuery> linkSubQueryList;
        // Manage each case here
        if (restIndexedTypeDefinition instanceof BusinessObjectTypeQuery) {
            BusinessObjectTypeQuery businessObjectTypeQuery = BusinessObjectTypeQuery.class.cast(restIndexedTypeDefinition);
            linkSubQueryList = businessObjectTypeQuery.getLinkSubQueries();
        } else if (restIndexedTypeDefinition instanceof RelationshipTypeQuery) {
            RelationshipTypeQuery relationshipTypeQuery = RelationshipTypeQuery.class.cast(restIndexedTypeDefinition);
            linkSubQueryList = relationshipTypeQuery.getLinkSubQueries();
        } else {
            // As with paths, links come only from business-object and relationship queries; any
            // other kind yields an empty list and no links array.
            linkSubQueryList = Collections.emptyList();
        }

        // isEmpty is called directly on the returned collection, so getLinkSubQueries must not
        // return null.
        if (!linkSubQueryList.isEmpty()) {
            gen.writeStartArray(INDEXED_OBJECT_LINKS_ARRAY);
            for (LinkQuery linkSubQuery : linkSubQueryList) {
                gen.writeStartObject();
                serializeLinkSubQuery(gen, linkSubQuery);
                gen.writeEnd();
            }
            gen.writeEnd();
        }


        // Check for file filter
        if (objectType == ObjectType.BUSINESS_OBJECT) {
            // The cast relies on callers passing BUSINESS_OBJECT only together with a
            // BusinessObjectTypeQuery. A mismatch raises ClassCastException here, after the rest
            // of the entry has already been written.
            BusinessObjectTypeQuery businessObjectTypeQuery = BusinessObjectTypeQuery.class.cast(restIndexedTypeDefinition);
            if (businessObjectTypeQuery.getFileFilter() != null) {
                if (businessObjectTypeQuery.getFileFilter() instanceof BasicFileFilter) {
                    // Serialize file filter
                    gen.writeStartObject(INDEXED_OBJECT_FILE_FILTER);

                    BasicFileFilterSimpleTypeSerializer basicFileFilterSimpleTypeSerializer = new BasicFileFilterSimpleTypeSerializer();
                    // The nested serializer receives gen directly, so its output lands inside the
                    // fileFilter object opened above. The reader hands that same nested object
                    // back to BasicFileFilterSimpleTypeSerializer.deSerializeInternal.
                    basicFileFilterSimpleTypeSerializer.serializeInternal(gen, businessObjectTypeQuery.getFileFilter());

                    gen.writeEnd();
                } else {
                    // Any FileFilter implementation other than BasicFileFilter aborts
                    // serialization of the whole container with this exception.
                    throw new IllegalArgumentException("File filter of type '"
                            + businessObjectTypeQuery.getFileFilter().getClass().getName() + "' is not supported");
                }
            }
        }
    }

    /**
     * Serializes a selectable.
     * @param gen The json generator
     * @param selectable The selectable to serialize
     */
    private void serializeSelectable(final JsonGenerator gen, final Selectable selectable) {
        // Default name
        if (StringUtils.isNotEmpty(selectable.getName())) {
            // Every selectable field except translated and indexed is optional here. On reading,
            // absent strings and enums come back as null and absent flags as false.
            gen.write(SELECTABLE_DEFAULT_NAME_ATTRIBUTE, selectable.getName());
        }
        // Selectable type
        if (selectable.getType() != null) {
            // The selectable type and both data types are written with toString, and the reader
            // parses them with valueOf. They therefore round-trip only while toString yields the
            // constant name.
            gen.write(SELECTABLE_TYPE_ATTRIBUTE, selectable.getType().toString());
        }
        // Source data type
        if (selectable.getSourceDataType() != null) {
            gen.write(SELECTABLE_SOURCE_DATATYPE_ATTRIBUTE, selectable.getSourceDataType().toString());
        }
        // Target data type
        if (selectable.getTargetDataType() != null) {
            gen.write(SELECTABLE_TARGET_DATATYPE_ATTRIBUTE, selectable.getTargetDataType().toString());
        }
        // Source type ID
        if (selectable.getSourceType() != null) {
            // Only the source type's id is stored. The reader resolves it in the model collection
            // that matches the enclosing object kind, and leaves it null if nothing matches.
            gen.write(SELECTABLE_SOURCE_TYPE_ID_ATTRIBUTE, selectable.getSourceType().getId());
        }
        // Attribute
        if (selectable.getAttribute() != null) {
            // The attribute is stored by id. When the reader resolves this id, it builds the
            // selectable from the attribute and does not pass on defaultName, selectableType or
            // sourceDataType.
            gen.write(SELECTABLE_ATTRIBUTE_ID_ATTRIBUTE, selectable.getAttribute().getId());
        }
        // Translation locale
        if (selectable.getTranslationLocale() != null) {
            // The locale is written in Locale.toString form, such as en_US. The reader splits it
            // on underscores back into language, country and variant.
            gen.write(SELECTABLE_TRANSLATION_LOCALE_ATTRIBUTE, selectable.getTranslationLocale().toString());
        }
        // Translated
        gen.write(SELECTABLE_TRANSLATED_ATTRIBUTE, selectable.isTranslated());
        // Indexed
        gen.write(SELECTABLE_INDEXED_ATTRIBUTE, selectable.isIndexed());
        // Translation bundle names
        if (selectable.getTranslationBundleNames() != null) {
            // Only a null list is skipped, so an empty list still reaches emitStringArray.
            emitStringArray(gen, SELECTABLE_TRANSLATION_BUNDLE_NAMES_ARRAY, selectable.getTranslationBundleNames());
        }
        // Target metas
        if (!Iterables.isEmpty(selectable.getTargetMetas())) {
            // The targetMetas array is written only when at least one meta exists. On reading,
            // metas that lack a non-empty name or expression are discarded.
            gen.writeStartArray(SELECTABLE_TARGET_METAS_ARRAY);
            for (MetaDefinition targetMeta : selectable.getTargetMetas()) {
                gen.writeStartObject();
                serializeMetaDefinition(gen, targetMeta);
                gen.writeEnd();
            }
            gen.writeEnd();
        }
    }

    /**
     * Serializes a code field.
     * @param gen The json generator
     * @param program The code field to serialize
     */
    private void serializeProgram(final JsonGenerator gen, final CodeField program) {
        // Name
        if (StringUtils.isNotEmpty(program.getName())) {
            gen.write(PROGRAM_NAME_ATTRIBUTE, program.getName());
        }
        // Code
        if (StringUtils.isNotEmpty(program.getCode())) {
            gen.write(PROGRAM_CODE_ATTRIBUTE, program.getCode());
        }

        // Check type if JPO are not null
        if (program.getType() != null) {
            // The type is written with name() and read with CodeType.valueOf, so the exact
            // constant name survives the round trip.
            gen.write(PROGRAM_TYPE_ATTRIBUTE, program.getType().name());
        }
    }

    /**
     * Serializes a target meta .
     * @param gen The json generator
     * @param targetMeta The target meta to serialize
     */
    private void serializeMetaDefinition(final JsonGenerator gen, final MetaDefinition targetMeta) {
        // Name
        if (StringUtils.isNotEmpty(targetMeta.getName())) {
            // A meta with an empty name or expression is written without that field, and the
            // reader then drops the whole meta, because it keeps only metas that have both.
            gen.write(TARGET_META_NAME_ATTRIBUTE, targetMeta.getName());
        }
        // Expression
        if (StringUtils.isNotEmpty(targetMeta.getExpression())) {
            gen.write(TARGET_META_EXPRESSION_ATTRIBUTE, targetMeta.getExpression());
        }
    }

    /**
     * Serializes a paths.
     * @param gen The json generator
     * @param pathSubQuery The path to serialize
     */
    private void serializePathSubQuery(final JsonGenerator gen, final PathQuery pathSubQuery) {
        // Type ID
        gen.write(PATHTYPE_ID_ATTRIBUTE, pathSubQuery.getRef().getId());
        // Preserve empty values flag
        gen.write(INDEXED_OBJECT_PRESERVE_EMPTY_VALUES_ATTRIBUTE, pathSubQuery.isPreserveEmptyValues());
        // Identifier
        gen.write(PATH_IDFIELD_ATTRIBUTE, pathSubQuery.getIdentifier().name());
        // Selectables
        if (CollectionUtils.isNotEmpty(pathSubQuery.getSelectables())) {
            // Selectables are optional, but typeid, preserveEmptyValues, identifier and the CV
            // names are always written. getPathSubQueries reads the first three unconditionally
            // and throws if any of them is missing.
            gen.writeStartArray(INDEXED_OBJECT_SELECTABLES_ARRAY);
            for (Selectable selectable : pathSubQuery.getSelectables()) {
                gen.writeStartObject();
                serializeSelectable(gen, selectable);
                gen.writeEnd();
            }
            gen.writeEnd();
        }
        // CVTypeNames
        emitStringArray(gen, PATH_CVTYPENAMES_ARRAY, pathSubQuery.getAllCVTypeNames());
    }

    /**
     * Serializes a link.
     * @param gen The json generator
     * @param linkSubQuery The link to serialize
     */
    private void serializeLinkSubQuery(final JsonGenerator gen, final LinkQuery linkSubQuery) {
        // Type ID
        gen.write(LINKTYPE_ID_ATTRIBUTE, linkSubQuery.getRef().getId());
        // Preserve empty values flag
        gen.write(INDEXED_OBJECT_PRESERVE_EMPTY_VALUES_ATTRIBUTE, linkSubQuery.isPreserveEmptyValues());
        // Identifier
        gen.write(LINK_IDFIELD_ATTRIBUTE, linkSubQuery.getIdentifier().name());
        // Selectables
        if (CollectionUtils.isNotEmpty(linkSubQuery.getSelectables())) {
            // Link entries follow the path layout. However, the reader parses link selectables
            // with ObjectType.LINK, which resolves no source types, so each of their sources comes
            // back null.
            gen.writeStartArray(INDEXED_OBJECT_SELECTABLES_ARRAY);
            for (Selectable selectable : linkSubQuery.getSelectables()) {
                gen.writeStartObject();
                serializeSelectable(gen, selectable);
                gen.writeEnd();
            }
            gen.writeEnd();
        }
        // CVTypeNames
        emitStringArray(gen, LINK_CVTYPENAMES_ARRAY, linkSubQuery.getAllCVTypeNames());
    }

    @Override
    protected QueryContainer deSerializeInternal(JsonObject json) throws Exception {
        // The context-free variant always throws, because rebuilding a container needs the
        // DataModel and CV graph manager that only a SerializationContext supplies.
        throw new Exception("Deserialization requires context");
    }

    @Override
    protected Class<QueryContainer> getSupportedClass() {
        return QueryContainer.class;
    }

    @Override
    protected void serializeInternal(final JsonGenerator gen,
            final QueryContainer t,
            final SerializationContext serializationContext) throws Exception {
        // Writing needs no context, so this delegates to the two-argument form and produces
        // identical output.
        serializeInternal(gen, t);

    }

    /**
     * Returns null when the indexedObjectTypes key is absent. The writer produces exactly that for
     * a container with no business-object or relationship queries.
     */
    @Override
    protected QueryContainer deSerializeInternal(final JsonObject json, final SerializationContext serializationContext)
            throws Exception {
        // Check if array exists
        if (json.containsKey(INDEXED_DATAMODEL_INDEXEDOBJECT_TYPE_ARRAY)) {
            ImmutableList.Builder<BusinessObjectTypeQuery> businessListBuilder = ImmutableList.builder();
            ImmutableList.Builder<RelationshipTypeQuery> relationshipListBuilder = ImmutableList.builder();
            // getJsonNumber returns null when the key is absent, so a missing startTime becomes 0.
            // This value selects the DataModel used for every id lookup made while rebuilding the
            // container.
            long startTime = json.getJsonNumber(STARTTIME_ATTRIBUTE) == null ? 0 : json.getJsonNumber(STARTTIME_ATTRIBUTE)
                    .longValue();
            // Get array
            JsonArray jarray = json.getJsonArray(INDEXED_DATAMODEL_INDEXEDOBJECT_TYPE_ARRAY);
            for (int i = 0; i < jarray.size(); i++) {
                // getJsonObject throws ClassCastException when an array element is not a JSON
                // object.
                JsonObject jobjIndexedType = jarray.getJsonObject(i);
                TypeQuery<?> indexedObjectType = deserializeObjectType(jobjIndexedType, serializationContext,
                        startTime);

                // deserializeObjectType returns null for PATH, LINK and any other kind besides
                // business objects and relationships. Such entries are skipped without error, as
                // is any non-null result of an unexpected class.
                if (indexedObjectType != null) {
                    if (indexedObjectType instanceof BusinessObjectTypeQuery) {
                        businessListBuilder.add(BusinessObjectTypeQuery.class.cast(indexedObjectType));
                    } else if (indexedObjectType instanceof RelationshipTypeQuery) {
                        relationshipListBuilder.add(RelationshipTypeQuery.class.cast(indexedObjectType));
                    }

                }
            }
            ImmutableList<BusinessObjectTypeQuery> businessList = businessListBuilder.build();
            ImmutableList<RelationshipTypeQuery> relationshipList = relationshipListBuilder.build();
            // Container-level paths are never read, matching the writer, so the container always
            // receives an empty path list.
            List<PathQuery> pathTypes = Collections.<PathQuery> emptyList();
            // The DataModel is fetched for the same startTime used while rebuilding each query, so
            // the container and its queries resolve against the model returned for one start time.
            DataModel dataModel = serializationContext.getDataModel(startTime);
            return new QueryContainerImpl(dataModel, businessList, relationshipList, pathTypes, startTime);
        }

        // No indexed object types
        return null;
    }

    /**
     * Rebuilds one TypeQuery from an indexedObjectTypes entry. It first reads the scalar fields
     * and the id-to-CV-names map, then dispatches on objectType to build a business-object or
     * relationship query, and returns null for any other kind.
     */
    private TypeQuery<?> deserializeObjectType(final JsonObject json,
            final SerializationContext serializationContext,
            long startTime) throws Exception {
        // ObjectType.valueOf throws IllegalArgumentException for an unknown name. A missing key
        // yields null, which the checkNotNull further down rejects.
        ObjectType objectType = getIndexedObjectTypeObjectType(json);
        String name = getIndexedObjectTypeName(json);
        Collection<String> cvTypeNames = getIndexedObjectCVTypeNames(json);
        String whereClause = getIndexedObjectWhereClause(json);
        boolean getChildrenTypes = isGetChildrenTypes(json);
        Map<String, Collection<String>> objectTypeIdToListCvTypeNames = Maps.newHashMap();

        // Generate the map between map {objectTypeId -> one or more primary CV type names}
        if (json.containsKey(OBJECT_TYPE_ID_TO_CV_TYPE_NAMES_ARRAY)) {
            JsonArray typeCvtable = json.getJsonArray(OBJECT_TYPE_ID_TO_CV_TYPE_NAMES_ARRAY);
            // Iterate over the json array
            for (int i = 0; i < typeCvtable.size(); i++) {
                // Entries lacking either objectTypeId or cvTypeNames are skipped. For example,
                // [{"objectTypeId":"t1","cvTypeNames":["A","B"]},{"objectTypeId":"t2"}] passes t1
                // with A and then t1 with B to appendIterable, and ignores t2.
                JsonObject cvObjectForTypeId = typeCvtable.getJsonObject(i);
                // If both keys are present, then add them to the map befor proceeding with CV type names
                if (cvObjectForTypeId.containsKey(OBJECT_TYPE_ID_ATTRIBUTE)
                        && cvObjectForTypeId.containsKey(OBJECT_TYPE_ID_CV_TYPE_NAMES_ARRAY)) {

                    String typeId = cvObjectForTypeId.getString(OBJECT_TYPE_ID_ATTRIBUTE);

                    JsonArray cvNamesArray = cvObjectForTypeId.getJsonArray(OBJECT_TYPE_ID_CV_TYPE_NAMES_ARRAY);
                    // Iterate over cvnames array per type id
                    for (int j = 0; j < cvNamesArray.size(); j++) {
                        String cvTypeName = cvNamesArray.getString(j);
                        // Store CV type name(s)
                        MapHelper.appendIterable(objectTypeIdToListCvTypeNames, typeId, cvTypeName);
                    }
                }
            }

        }

        // An entry without objectType fails here with a NullPointerException carrying this
        // message. The id map above has already been parsed by this point.
        Preconditions.checkNotNull(objectType, "No object type is defined");

        // Sorted insance variable. Default value is true. Get Sorted flag
        boolean sorted;
        // The writer always emits sorted, preserveEmptyValues and indexAllAttributes, so these
        // defaults (true, false, false) apply only to JSON that lacks those keys.
        if (json.containsKey(INDEXED_OBJECT_SORTED_ATTRIBUTE)) {
            sorted = json.getBoolean(INDEXED_OBJECT_SORTED_ATTRIBUTE);
        } else {
            sorted = true;
        }
        // Preserve empty values instance variable. Default value is false. Get preserve empty values flag
        boolean preserveEmptyValues;
        if (json.containsKey(INDEXED_OBJECT_PRESERVE_EMPTY_VALUES_ATTRIBUTE)) {
            preserveEmptyValues = json.getBoolean(INDEXED_OBJECT_PRESERVE_EMPTY_VALUES_ATTRIBUTE);
        } else {
            preserveEmptyValues = false;
        }
        // Index all attributes instance variable. Default value is false. Get Index all attributes flag
        boolean indexAllAttributes;
        if (json.containsKey(INDEX_ALL_ATTRIBUTES_ATTRIBUTE)) {
            indexAllAttributes = json.getBoolean(INDEX_ALL_ATTRIBUTES_ATTRIBUTE);
        } else {
            indexAllAttributes = false;
        }

        // Get path and link subqueries.
        Collection<PathQuery> pathsFeeds = getPathSubQueries(json, serializationContext, startTime);
        Collection<LinkQuery> linksFeeds = getLinkSubQueries(json, serializationContext, startTime);

        if (objectType == ObjectType.BUSINESS_OBJECT) {
            FileIndexationMode fileIndexationMode = getIndexedObjectTypeFileIndexationMode(json);
            // Source type ids are resolved against the model's business-object types. The result
            // follows the model's iteration order and omits unknown ids.
            List<BusinessObjectType> subTypes = getObjectTypes(json, serializationContext,
                    BusinessObjectType.class, startTime);

            Collection<Selectable> selectables = getIndexedObjectTypeSelectables(json, serializationContext,
                    ObjectType.BUSINESS_OBJECT, startTime);
            Collection<CodeField> codeFields = getCodeFields(json);
            BasicFileFilter fileFilter = null;
            // The file filter is read only for business objects, mirroring the writer, which emits
            // it only under BUSINESS_OBJECT.
            if (json.containsKey(INDEXED_OBJECT_FILE_FILTER)) {
                fileFilter = new BasicFileFilterSimpleTypeSerializer().deSerializeInternal(json
                        .getJsonObject(INDEXED_OBJECT_FILE_FILTER));
            }
            // The type ids passed first come from the resolved subTypes through
            // Collections2.transform, which is a lazy Guava view. Ids the model could not resolve
            // are therefore absent here too. The first resolved type, or null when none resolved,
            // is passed as a separate argument.
            return new BusinessObjectTypeQueryImpl(Collections2.transform(subTypes, Types.<BusinessObjectType> ToId()), name,
                    cvTypeNames, new TypeQueryImpl.MapOfCvTypeNamesById(objectTypeIdToListCvTypeNames), subTypes, selectables, codeFields, pathsFeeds,
                    linksFeeds,
                    Iterables.isEmpty(subTypes) ? null : Iterables.getFirst(subTypes, null), whereClause,
                    null,
                    serializationContext.getCvGraphManager(),
                    serializationContext.getDataModel(startTime).getENOVIADateTimeParser(), sorted, preserveEmptyValues, indexAllAttributes,
                    fileIndexationMode, fileFilter, getChildrenTypes);

        } else if (objectType == ObjectType.RELATIONSHIP) {
            // This branch is built like the business-object one, but without file indexation mode,
            // file filter or getChildrenTypes, which the writer never emits for relationships.
            List<RelationshipType> subTypes = getObjectTypes(json, serializationContext,
                    RelationshipType.class, startTime);
            Collection<Selectable> selectables = getIndexedObjectTypeSelectables(json, serializationContext,
                    ObjectType.RELATIONSHIP, startTime);
            Collection<CodeField> codeFields = getCodeFields(json);
            return new RelationshipTypeQueryImpl(Collections2.transform(subTypes, Types.<RelationshipType> ToId()), name,
                    new TypeQueryImpl.MapOfCvTypeNamesById(objectTypeIdToListCvTypeNames), cvTypeNames, subTypes, selectables, codeFields, pathsFeeds,
                    linksFeeds, Iterables.isEmpty(subTypes) ? null : Iterables.getFirst(subTypes, null), whereClause,
                    null,
                    serializationContext.getCvGraphManager(),
                    serializationContext.getDataModel(0l).getENOVIADateTimeParser(), sorted, preserveEmptyValues, indexAllAttributes);
        } else {
            // PATH, LINK and any other ObjectType yield null, and deSerializeInternal skips that
            // entry.
            return null;
        }
    }

    /**
     * @param json
     * @return Object type of the indexedObjectType
     */
    private ObjectType getIndexedObjectTypeObjectType(final JsonObject json) {
        if (json.containsKey(INDEXED_OBJECT_TYPE_OBJECT_TYPE_ATTRIBUTE)) {
            // valueOf is case-sensitive, so the stored text must match the constant name the
            // writer produced with toString.
            return ObjectType.valueOf(json.getString(INDEXED_OBJECT_TYPE_OBJECT_TYPE_ATTRIBUTE));
        } else {
            return null;
        }
    }

    /**
     * @param json
     * @return String name of the objectType
     */
    private String getIndexedObjectTypeName(final JsonObject json) {
        if (json.containsKey(INDEXED_OBJECT_TYPE_NAME_ATTRIBUTE)) {
            // getString throws ClassCastException if the stored name is not a JSON string.
            return json.getString(INDEXED_OBJECT_TYPE_NAME_ATTRIBUTE);
        } else {
            return null;
        }
    }

    /**
     * @param json
     * @return getChildrenTypes
     */
    private boolean isGetChildrenTypes(final JsonObject json) {
        if (json.containsKey(INDEXED_OBJECT_GET_CHILDREN_TYPES_ATTRIBUTE)) {
            return json.getBoolean(INDEXED_OBJECT_GET_CHILDREN_TYPES_ATTRIBUTE);
        } else {
            return false;
        }
    }

    /**
     * @param json
     * @return String name of the cvType
     */
    private Collection<String> getIndexedObjectCVTypeNames(final JsonObject json) {

        // The set exists only to check the single cvTypeName against the array, so duplicates
        // within the array itself are kept. For example, array ["A","B"] with cvTypeName "B" gives
        // [A, B], and with cvTypeName "C" gives [A, B, C].
        Set<String> cvTypeNames = Sets.newHashSet();
        ImmutableList.Builder<String> list = ImmutableList.<String> builder();
        if (json.containsKey(INDEXED_OBJECT_CV_TYPE_NAMES_ARRAY)) {
            // Array of cv type names
            JsonArray arrayCVTypeName = json.getJsonArray(INDEXED_OBJECT_CV_TYPE_NAMES_ARRAY);
            // Iterate over cvnames array per type id
            for (int i = 0; i < arrayCVTypeName.size(); i++) {
                String cvName = arrayCVTypeName.getString(i);
                list.add(cvName);
                cvTypeNames.add(cvName);
            }
        }
        // The writer emits only this single field, never the array, so for its own output the
        // result is a one-element list, or empty if no name was written.
        if (json.containsKey(INDEXED_OBJECT_CV_TYPE_NAME_ATTRIBUTE)) {
            String cvTypeName = json.getString(INDEXED_OBJECT_CV_TYPE_NAME_ATTRIBUTE);
            // If not already retrieved from array
            if (!cvTypeNames.contains(cvTypeName)) {
                list.add(cvTypeName);
            }
        }
        return list.build();
    }

    /**
     * @param json
     * @return FileIndexationMode when indexing business objects
     */
    private FileIndexationMode getIndexedObjectTypeFileIndexationMode(final JsonObject json) {
        if (json.containsKey(BUSINESSOBJECT_FILE_INDEXATION_MODE_ATTRIBUTE)) {
            // Throws IllegalArgumentException when the stored text is not a FileIndexationMode
            // constant name.
            return FileIndexationMode.valueOf(json.getString(BUSINESSOBJECT_FILE_INDEXATION_MODE_ATTRIBUTE));
        } else {
            return null;
        }
    }

    /**
     * @param json
     * @return Source types
     */
    private <T extends InterfacedType<T>> List<T> getObjectTypes(
            final JsonObject json,
            SerializationContext serializationContext,
            Class<T> klass,
            long startTime) {
        // A missing key yields an empty list, which matches the writer, since it omits
        // sourceTypeIds when there are no source types.
        if (!json.containsKey(INDEXED_OBJECT_SOURCE_TYPE_IDS_ARRAY)) {
            return Collections.emptyList();
        }

        ImmutableList.Builder<T> builder = ImmutableList.builder();
        // The LinkedHashSet collapses duplicate ids. It is used only for membership tests, because
        // the output order is taken from the model's collection below.
        Set<String> typeIds = Sets.newLinkedHashSet();
        // Get array
        JsonArray jarray = json.getJsonArray(INDEXED_OBJECT_SOURCE_TYPE_IDS_ARRAY);
        for (int i = 0; i < jarray.size(); i++) {
            String typeId = jarray.getString(i);
            typeIds.add(typeId);
        }
        Collection<T> types;
        // Only BusinessObjectType selects the model's types; any other class, including
        // RelationshipType, selects relationships. The unchecked cast assumes klass matches that
        // choice.
        if (klass == BusinessObjectType.class) {
            types = (Collection<T>) serializationContext.getDataModel(startTime).getTypes();
        } else {
            types = (Collection<T>) serializationContext.getDataModel(startTime).getRelationships();
        }
        // For example, JSON ids ["B","A","X"] with model types iterating A, B, C gives [A, B]. X
        // is absent from the model, so it is dropped without error.
        for (T t : types) {
            if (typeIds.contains(t.getId())) {
                builder.add(t);
            }
        }
        return builder.build();
    }

    /**
     * @param json
     * @return the where clause defined for an objectType
     */
    private String getIndexedObjectWhereClause(final JsonObject json) {
        if (json.containsKey(INDEXED_OBJECT_TYPE_WHERECLAUSE_ATTRIBUTE)) {
            return json.getString(INDEXED_OBJECT_TYPE_WHERECLAUSE_ATTRIBUTE);
        } else {
            return null;
        }
    }

    /**
     * @param json
     * @return program feeds
     */
    private Collection<CodeField> getCodeFields(final JsonObject json) {
        // A missing programs key yields an empty list, matching the writer, which omits the array
        // when there are no programs.
        if (!json.containsKey(INDEXED_OBJECT_PROGRAMS_ARRAY)) {
            return Collections.emptyList();
        }

        ImmutableList.Builder<CodeField> builder = ImmutableList.builder();
        // Get array
        JsonArray jarray = json.getJsonArray(INDEXED_OBJECT_PROGRAMS_ARRAY);
        for (int i = 0; i < jarray.size(); i++) {
            JsonObject jobjProgram = jarray.getJsonObject(i);

            // Name
            String name = null;
            if (jobjProgram.containsKey(PROGRAM_NAME_ATTRIBUTE)) {
                name = jobjProgram.getString(PROGRAM_NAME_ATTRIBUTE);
            }
            // Type
            CodeType type = null;
            if (jobjProgram.containsKey(PROGRAM_TYPE_ATTRIBUTE)) {
                // CodeType.valueOf throws IllegalArgumentException for a name that is not a
                // CodeType constant.
                type = CodeType.valueOf(jobjProgram.getString(PROGRAM_TYPE_ATTRIBUTE));
            }
            // Code
            String code = null;
            if (jobjProgram.containsKey(PROGRAM_CODE_ATTRIBUTE)) {
                code = jobjProgram.getString(PROGRAM_CODE_ATTRIBUTE);

            }
            // Each program object yields one CodeFieldImpl, even when all three keys are absent,
            // in which case name, type and code are all null.
            CodeField codeField = new CodeFieldImpl(name, type, code);
            builder.add(codeField);
            // Add code field

        }

        return builder.build();
    }

    /**
     * @param json
     * @return path feeds
     */
    private Collection<PathQuery> getPathSubQueries(
            final JsonObject json,
            SerializationContext serializationContext,
            long startTime) {
        if (!json.containsKey(INDEXED_OBJECT_PATHS_ARRAY)) {
            return Collections.emptyList();
        }
        // Path types are keyed by id, so each path entry is resolved with a single map lookup. The
        // loop header fetches the DataModel again with the same startTime.
        DataModel dataModel = serializationContext.getDataModel(startTime);
        // Create a map of objectType of path type id to Path type
        Map<String, PathType> pathTypeMmap = Maps.newHashMapWithExpectedSize(dataModel.getPathTypes().size());
        for (PathType pathType : serializationContext.getDataModel(startTime).getPathTypes()) {
            pathTypeMmap.put(pathType.getId(), pathType);
        }

        ImmutableList.Builder<PathQuery> builder = ImmutableList.builder();
        // Get an array of paths
        JsonArray jarray = json.getJsonArray(INDEXED_OBJECT_PATHS_ARRAY);
        for (int i = 0; i < jarray.size(); i++) {
            // typeid, identifier and preserveEmptyValues are read before the null check below.
            // Each must therefore be present and correctly typed, even for entries whose path type
            // is unknown. A missing key makes Jakarta JSON throw NullPointerException, and an
            // unknown identifier makes IdFieldName.valueOf throw IllegalArgumentException.
            JsonObject jobjPath = jarray.getJsonObject(i);

            // PathType
            PathType pathType = pathTypeMmap.get(jobjPath.getString(PATHTYPE_ID_ATTRIBUTE));

            // IdFIeld name
            IdFieldName idFieldName = IdFieldName.valueOf(jobjPath.getString(PATH_IDFIELD_ATTRIBUTE));

            // PreserveEmptyValue
            boolean preserveEmptyValues = jobjPath.getBoolean(INDEXED_OBJECT_PRESERVE_EMPTY_VALUES_ATTRIBUTE);

            // Entries whose typeid matches no path type in the model are dropped without error.
            if (pathType != null) {
                // Selectables
                Collection<Selectable> selectables = getIndexedObjectTypeSelectables(jobjPath, serializationContext,
                        ObjectType.PATH, startTime);

                // CVTypeNames
                List<String> cvTypeNames = receiveStringArray(jobjPath, PATH_CVTYPENAMES_ARRAY);
                // The null argument and the empty ManageTimestamp list are not taken from JSON,
                // and the writer emits nothing for them.
                PathQueryImpl path = new PathQueryImpl(pathType, cvTypeNames, selectables,
                        null,
                        Collections.<ManageTimestamp> emptyList(),
                        serializationContext.getCvGraphManager(),
                        dataModel.getENOVIADateTimeParser(), preserveEmptyValues, idFieldName);

                builder.add(path);
            }
        }

        return builder.build();
    }

    /**
     * @param json
     * @return link feeds
     */
    private Collection<LinkQuery> getLinkSubQueries(
            final JsonObject json,
            SerializationContext serializationContext,
            long startTime) {
        if (!json.containsKey(INDEXED_OBJECT_LINKS_ARRAY)) {
            return Collections.emptyList();
        }
        DataModel dataModel = serializationContext.getDataModel(startTime);
        // Create a map of objectType of link type id to Link type
        Map<String, LinkType> linkTypeMmap = Maps.newHashMapWithExpectedSize(dataModel.getLinkTypes().size());
        for (LinkType linkType : serializationContext.getDataModel(startTime).getLinkTypes()) {
            linkTypeMmap.put(linkType.getId(), linkType);
        }

        ImmutableList.Builder<LinkQuery> builder = ImmutableList.builder();
        // Get an array of links
        JsonArray jarray = json.getJsonArray(INDEXED_OBJECT_LINKS_ARRAY);
        for (int i = 0; i < jarray.size(); i++) {
            // Link entries follow the same rules as paths: the three keys are read before the
            // linkType null check, so each must be present even when the link type is unknown.
            JsonObject jobjPath = jarray.getJsonObject(i);

            // LinkType
            LinkType linkType = linkTypeMmap.get(jobjPath.getString(LINKTYPE_ID_ATTRIBUTE));

            // IdFIeld name
            IdFieldName idFieldName = IdFieldName.valueOf(jobjPath.getString(LINK_IDFIELD_ATTRIBUTE));

            // PreserveEmptyValue
            boolean preserveEmptyValues = jobjPath.getBoolean(INDEXED_OBJECT_PRESERVE_EMPTY_VALUES_ATTRIBUTE);

            // Entries whose typeid matches no link type in the model are dropped without error.
            if (linkType != null) {
                // Selectables
                Collection<Selectable> selectables = getIndexedObjectTypeSelectables(jobjPath, serializationContext,
                        ObjectType.LINK, startTime);

                // CVTypeNames
                List<String> cvTypeNames = receiveStringArray(jobjPath, LINK_CVTYPENAMES_ARRAY);
                // Selectables for this link were read with ObjectType.LINK, for which no source
                // types are looked up, so each selectable's source is null.
                LinkQueryImpl link = new LinkQueryImpl(linkType, cvTypeNames, selectables,
                        null,
                        Collections.<ManageTimestamp> emptyList(),
                        serializationContext.getCvGraphManager(),
                        dataModel.getENOVIADateTimeParser(), preserveEmptyValues, idFieldName);
                builder.add(link);
            }
        }

        return builder.build();
    }

    /**
     * Get selectables from the JSON.
     * @param json
     * @return selectables.
     */
    private <T extends InterfacedType<T>> Collection<Selectable> getIndexedObjectTypeSelectables(
            final JsonObject json,
            SerializationContext serializationContext,
            ObjectType objectType,
            long startTime) {

        // A missing selectable key yields an empty list, which matches the writer, since it omits
        // the array when there are no selectables.
        if (!json.containsKey(INDEXED_OBJECT_SELECTABLES_ARRAY)) {
            return Collections.emptyList();
        }

        // This first pass collects the source type ids referenced by any selectable, so that only
        // those types are placed in objectTypeMap below.
        Set<String> typeIds = Sets.newLinkedHashSet();
        // Get array
        JsonArray jarray = json.getJsonArray(INDEXED_OBJECT_SELECTABLES_ARRAY);
        for (int i = 0; i < jarray.size(); i++) {
            JsonObject jobjSelectable = jarray.getJsonObject(i);
            if (jobjSelectable.containsKey(SELECTABLE_SOURCE_TYPE_ID_ATTRIBUTE)) {
                typeIds.add(jobjSelectable.getString(SELECTABLE_SOURCE_TYPE_ID_ATTRIBUTE));
            }
        }

        // Create a map of objectID to attribute
        Map<String, Attribute> attributeMap = serializationContext.getDataModel(startTime).getAttributes();

        // Create a map of objectId to BO /Relationship Type that are present in the array
        Map<String, InterfacedType> objectTypeMap = Maps.newHashMap();
        Collection<T> types;
        // BUSINESS_OBJECT, RELATIONSHIP and PATH each look up sources in the matching model
        // collection. LINK and any other kind use an empty collection, so their sources resolve to
        // null.
        if (ObjectType.BUSINESS_OBJECT == objectType) {
            types = (Collection<T>) serializationContext.getDataModel(startTime).getTypes();
        } else if (ObjectType.RELATIONSHIP == objectType) {
            types = (Collection<T>) serializationContext.getDataModel(startTime).getRelationships();
        } else if (ObjectType.PATH == objectType) {
            types = (Collection<T>) serializationContext.getDataModel(startTime).getPathTypes();
        } else {
            types = Collections.emptyList();
        }
        for (T t : types) {
            if (typeIds.contains(t.getId())) {
                objectTypeMap.put(t.getId(), t);
            }
        }

        ImmutableList.Builder<Selectable> builder = ImmutableList.builder();
        // This second pass walks the same array in order, so the returned list keeps the JSON
        // order of the selectables.
        for (int i = 0; i < jarray.size(); i++) {
            JsonObject jobjSelectable = jarray.getJsonObject(i);

            //Names
            List<String> names = Lists.newArrayList();
            String selectableDefaultName = null;
            if (jobjSelectable.containsKey(SELECTABLE_DEFAULT_NAME_ATTRIBUTE)) {
                selectableDefaultName = jobjSelectable.getString(SELECTABLE_DEFAULT_NAME_ATTRIBUTE);
            }
            if (jobjSelectable.containsKey(SELECTABLE_NAMES_ATTRIBUTE)) {
                JsonArray arr = jobjSelectable.getJsonArray(SELECTABLE_NAMES_ATTRIBUTE);
                for (int j = 0; j < arr.size(); j++) {
                    names.add(arr.getString(j));
                }
            }
            //Attribute
            Attribute attribute = null;
            if (jobjSelectable.containsKey(SELECTABLE_ATTRIBUTE_ID_ATTRIBUTE)) {
                // An attribute id absent from the model leaves attribute null, so the selectable
                // falls back to the default-name constructor below.
                attribute = attributeMap.get(jobjSelectable.getString(SELECTABLE_ATTRIBUTE_ID_ATTRIBUTE));
            }
            //Source
            InterfacedType source = null;
            if (jobjSelectable.containsKey(SELECTABLE_SOURCE_TYPE_ID_ATTRIBUTE)) {
                // A source id that was not matched in the first pass maps to nothing, and the
                // source stays null.
                source = objectTypeMap.get(jobjSelectable.getString(SELECTABLE_SOURCE_TYPE_ID_ATTRIBUTE));
            }
            //Type
            SelectableType type = null;
            if (jobjSelectable.containsKey(SELECTABLE_TYPE_ATTRIBUTE)) {
                // This valueOf, and the two DataType valueOf calls below, throw
                // IllegalArgumentException for an unknown constant name.
                type = SelectableType.valueOf(jobjSelectable.getString(SELECTABLE_TYPE_ATTRIBUTE));
            }
            //Source data type
            DataType sourceDataType = null;
            if (jobjSelectable.containsKey(SELECTABLE_SOURCE_DATATYPE_ATTRIBUTE)) {
                sourceDataType = DataType.valueOf(jobjSelectable.getString(SELECTABLE_SOURCE_DATATYPE_ATTRIBUTE));
            }
            //Target data type
            DataType targetDataType = null;
            if (jobjSelectable.containsKey(SELECTABLE_TARGET_DATATYPE_ATTRIBUTE)) {
                targetDataType = DataType.valueOf(jobjSelectable.getString(SELECTABLE_TARGET_DATATYPE_ATTRIBUTE));
            }
            //Is indexed
            boolean isIndexed = false;
            if (jobjSelectable.containsKey(SELECTABLE_INDEXED_ATTRIBUTE)) {
                isIndexed = jobjSelectable.getBoolean(SELECTABLE_INDEXED_ATTRIBUTE);
            }

            Locale translationLocale = null;
            if (jobjSelectable.containsKey(SELECTABLE_TRANSLATION_LOCALE_ATTRIBUTE)) {
                String localeName = jobjSelectable.getString(SELECTABLE_TRANSLATION_LOCALE_ATTRIBUTE);
                try {
                    // The limit of 3 keeps any further underscores in the variant. For example,
                    // "en" gives Locale("en"), "en_US" gives language en and country US, and
                    // "a_b_c_d" gives variant "c_d". An empty string splits to one empty part,
                    // giving Locale("").
                    String[] localeParts = localeName.split("_", 3);
                    translationLocale = localeParts.length == 1 ? new Locale(localeParts[0])
                            : localeParts.length == 2 ? new Locale(localeParts[0], localeParts[1])
                                    : new Locale(localeParts[0], localeParts[1], localeParts[2]);
                } catch (Throwable e) {
                    // The stored string is split into language, country and variant. Any failure
                    // is rethrown with the offending value attached.
                    throw new IllegalStateException("Failed to parse translation locale '" + localeName + "'", e);
                }
            }

            boolean translated = false;
            if (jobjSelectable.containsKey(SELECTABLE_TRANSLATED_ATTRIBUTE)) {
                translated = jobjSelectable.getBoolean(SELECTABLE_TRANSLATED_ATTRIBUTE);
            }
            List<String> translationBundleNames;
            if (jobjSelectable.containsKey(SELECTABLE_TRANSLATION_BUNDLE_NAMES_ARRAY)) {
                JsonArray translationBundleNamesArray = jobjSelectable
                        .getJsonArray(SELECTABLE_TRANSLATION_BUNDLE_NAMES_ARRAY);
                ImmutableList.Builder<String> bundleListBuilder = ImmutableList.builder();
                for (int j = 0; j < translationBundleNamesArray.size(); j++) {
                    bundleListBuilder.add(translationBundleNamesArray.getString(j));
                }
                translationBundleNames = bundleListBuilder.build();
            } else {
                // An absent array gives an empty list, so the selectable never receives null
                // bundle names.
                translationBundleNames = Collections.emptyList();
            }

            ImmutableList.Builder<MetaDefinition> builderTargetMetas = ImmutableList.<MetaDefinition> builder();
            if (jobjSelectable.containsKey(SELECTABLE_TARGET_METAS_ARRAY)) {
                // Get array
                JsonArray targetMetaArray = jobjSelectable.getJsonArray(SELECTABLE_TARGET_METAS_ARRAY);
                for (int j = 0; j < targetMetaArray.size(); j++) {
                    JsonObject jObjectMeta = targetMetaArray.getJsonObject(j);
                    String targetMetaName = null;
                    if (jObjectMeta.containsKey(TARGET_META_NAME_ATTRIBUTE)) {
                        targetMetaName = jObjectMeta.getString(TARGET_META_NAME_ATTRIBUTE);
                    }
                    String targetMetaExpression = null;
                    if (jObjectMeta.containsKey(TARGET_META_EXPRESSION_ATTRIBUTE)) {
                        targetMetaExpression = jObjectMeta.getString(TARGET_META_EXPRESSION_ATTRIBUTE);
                    }
                    // Both the name and the expression must be non-empty, so a meta missing either
                    // is dropped without error.
                    if (StringUtils.isNotEmpty(targetMetaName) && StringUtils.isNotEmpty(targetMetaExpression)) {
                        builderTargetMetas.add(new MetaDefinitionImpl(targetMetaName, targetMetaExpression));
                    }
                }
            }
            ImmutableList<MetaDefinition> targetMetas = builderTargetMetas.build();
            // Create selectable object as per default name
            Selectable selectable;
            // The constructor is chosen by whether the attribute id resolved, not by whether
            // defaultName is present, so an unresolved attribute id still yields a default-name
            // selectable.
            if (attribute == null) {
                // Default name
                selectable = new BasicSelectableImpl(selectableDefaultName, type, targetDataType, sourceDataType, source, isIndexed, targetMetas,
                        serializationContext.getDataModel(0L).getENOVIADateTimeParser(), translationLocale, translated, translationBundleNames);
            } else {
                // The attribute constructor takes no default name, selectable type or source data
                // type. Those values are parsed above but are not passed on when an attribute
                // resolved.
                selectable = new BasicSelectableImpl(attribute, targetDataType, source, isIndexed,
                        targetMetas,
                        serializationContext.getDataModel(0l).getENOVIADateTimeParser(), translationLocale, translated, translationBundleNames);
            }
            builder.add(selectable);
        }
        // The result is an immutable list in JSON order, with one selectable for every array
        // element.
        return builder.build();
    }
}
