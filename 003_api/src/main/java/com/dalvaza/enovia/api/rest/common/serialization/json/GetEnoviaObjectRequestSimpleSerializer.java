/*
 * Converts a GetEnoviaObjectRequest to and from a flat JSON object whose keys are the string
 * constants declared below. serializeInternal writes the top-level scalars first and then nested
 * arrays for selectables, programs, path sub-queries and link sub-queries, each element handed to
 * a private helper; deSerializeInternal reads the same keys back, with a default for each one that
 * is absent. Timestamps and the file filter are delegated to their own serializers. Empty or null
 * optional values are left out on write and come back as null, false, zero or empty collections on
 * read, so a request round-trips to an equivalent one.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaCodeField;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaLinkSubQuery;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaObjectSelect;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaPathSubQuery;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Locale.Builder;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles only GetEnoviaObjectRequest, as getSupportedClass reports; the overloads taking a
 * SerializationContext ignore it and delegate to the context-free methods.
 */
public class GetEnoviaObjectRequestSimpleSerializer extends
		AbstractSimpleTypeSerializer<GetEnoviaObjectRequest> {

	/**
	 * The type id is written as a one-element string array under this key, both for the request
	 * and for each path or link sub-query.
	 */
	private static final String OBJECT_TYPE_ID_ARRAY = "objectTypeIds";

	private static final String OBJECT_TYPE_ATTRIBUTE = "objectType";

	private static final String GET_CHILDREN_TYPES_ATTRIBUTE = "getChildrenTypes";

	private static final String FILES_INDEXATION_MODE_ATTRIBUTE = "filesIndexationMode";

	private static final String FILE_FILTER_ATTRIBUTE = "fileFilter";

	private static final String IDENTIFIER_ATTRIBUTE = "identifier";

	private static final String STARTTIME_ATTRIBUTE = "startTime";

	private static final String WHERE_CLAUSE_ATTRIBUTE = "whereClause";

	private static final String ORDER_BY_ATTRIBUTE = "orderBy";

	private static final String PRESERVE_EMPTY_VALUES_ATTRIBUTE = "preserveEmptyValues";

	private static final String INDEX_ALL_ATTRIBUTES_ATTRIBUTE = "indexAllAttributes";

	private static final String SOURCE_ATTRIBUTE = "source";

	private static final String PAGE_ID_ATTRIBUTE = "pageId";

	private static final String SELECTABLE_ARRAY = "selectables";

	private static final String PROGRAM_ARRAY = "programs";

	private static final String PATH_ARRAY = "paths";

	private static final String LINK_ARRAY = "links";

	private static final String TIMESTAMP_OBJECT = "timestamp";

	/**
	 * Keys inside each element of the selectables array, written by serializeEnoviaObjectSelect
	 * and read by deSerializeEnoviaObjectSelect.
	 */
	private static final String ENOVIA_OBJECT_SELECTABLES_DEFAULT_NAME_ATTRIBUTE = "defaultName";

	private static final String ENOVIA_OBJECT_SELECTABLES_TYPE_ATTRIBUTE = "type";

	private static final String ENOVIA_OBJECT_SELECTABLES_ATTRIBUTE_ID_ATTRIBUTE = "attributeId";

	private static final String ENOVIA_OBJECT_SELECTABLES_TRANSLATION_LOCALE_ATTRIBUTE = "translationLocale";

	private static final String ENOVIA_OBJECT_SELECTABLES_TRANSLATED_ATTRIBUTE = "translated";

	private static final String ENOVIA_OBJECT_SELECTABLES_TRANSLATION_BUNDLE_NAMES_ARRAY = "translationBundleNames";

	/**
	 * Keys of the nested translationLocale object; the country key is mapped to the locale region
	 * when read back.
	 */
	private static final String LOCALE_LANGUAGE = "language";

	private static final String LOCALE_COUNTRY = "country";

	private static final String LOCALE_VARIANT = "variant";

	private static final String LOCALE_SCRIPT = "script ";

	/**
	 * Keys inside each element of the programs array, shared by serializeEnoviaCodeField and
	 * deSerializeEnoviaCodeField.
	 */
	private static final String ENOVIA_CODE_FIELD_NAME_ATTRIBUTE = "name";

	private static final String ENOVIA_CODE_FIELD_CODE_TYPE_ATTRIBUTE = "codeType";

	private static final String ENOVIA_CODE_FIELD_CODE_ATTRIBUTE = "code";

    /**
     * Writes the fields of the request into an object the caller has already opened. The generator
     * must be positioned inside that object, because every write here uses a key.
     */
    @Override
	protected void serializeInternal(JsonGenerator generator,
			GetEnoviaObjectRequest object) throws Exception {
		// The single queried type id is wrapped in a singleton so the output always has exactly
		// one entry, which is what deSerializeInternal demands.
		if (!Strings.isNullOrEmpty(object.getQueriedTypeId())) {
			emitStringArray(generator, OBJECT_TYPE_ID_ARRAY,
					Collections.singleton(object.getQueriedTypeId()));
		}

		if (object.getObjectType() != null) {
			generator.write(OBJECT_TYPE_ATTRIBUTE, object.getObjectType()
					.toString());
		}

		if (object.getFileIndexationMode() != null) {
			generator.write(FILES_INDEXATION_MODE_ATTRIBUTE, object
					.getFileIndexationMode().toString());
		}

		if (StringUtils.isNotEmpty(object.getWhereClause())) {
			generator.write(WHERE_CLAUSE_ATTRIBUTE, object.getWhereClause());
		}

		if (StringUtils.isNotEmpty(object.getOrderBy())) {
			generator.write(ORDER_BY_ATTRIBUTE, object.getOrderBy());
		}

		// These three booleans are written even when false, while the reader treats a missing key
		// as false, so both forms decode the same way.
		generator.write(PRESERVE_EMPTY_VALUES_ATTRIBUTE,
				object.isPreserveEmptyValues());

		generator.write(INDEX_ALL_ATTRIBUTES_ATTRIBUTE,
				object.isIndexAllAttributes());

		// Written unconditionally through name(), so the request is expected to carry a non-null
		// identifier; the reader defaults to PHYSICAL_ID when the key is absent.
		generator.write(IDENTIFIER_ATTRIBUTE, object.getIdentifier().name());

        if (StringUtils.isNotEmpty(object.getSource())) {
            generator.write(SOURCE_ATTRIBUTE, object.getSource());
        }

        if (StringUtils.isNotEmpty(object.getPageId())) {
            generator.write(PAGE_ID_ATTRIBUTE, object.getPageId());
        }

		generator.write(GET_CHILDREN_TYPES_ATTRIBUTE,
				object.isGetChildrenTypes());
		
        // A single timestamp is written as an object, several as an array
        if (CollectionUtils.isNotEmpty(object.getTimestamp())) {
            // One serializer instance is reused for every entry; each call writes only fields, so
            // each entry is wrapped in its own object here.
            final ManageTimeStampSimpleSerializer timeStampSerializer = new ManageTimeStampSimpleSerializer();
            if (object.getTimestamp().size() == 1) {
                generator.writeStartObject(TIMESTAMP_OBJECT);
                timeStampSerializer.serializeInternal(generator, Iterables.getOnlyElement(object.getTimestamp()));
                generator.writeEnd();
            } else {
                generator.writeStartArray(TIMESTAMP_OBJECT);
                for (final ManageTimestamp timestamp : object.getTimestamp()) {
                    generator.writeStartObject();
                    timeStampSerializer.serializeInternal(generator, timestamp);
                    generator.writeEnd();
                }
                generator.writeEnd();
            }
        }

		// Each selectable becomes its own JSON object in the array; an empty or null collection
		// leaves the key out, which the reader turns back into an empty list.
		if (CollectionUtils.isNotEmpty(object.getSelectables())) {
			generator.writeStartArray(SELECTABLE_ARRAY);
			for (final EnoviaObjectSelect selectable : object.getSelectables()) {
				generator.writeStartObject();
				serializeEnoviaObjectSelect(generator, selectable);
				generator.writeEnd();
			}
			generator.writeEnd();
		}

		// Programs follow the same pattern as selectables, each code field written as one object
		// holding only its non-empty parts.
		if (CollectionUtils.isNotEmpty(object.getPrograms())) {
			generator.writeStartArray(PROGRAM_ARRAY);
			for (final EnoviaCodeField codeField : object.getPrograms()) {
				generator.writeStartObject();
				serializeEnoviaCodeField(generator, codeField);
				generator.writeEnd();
			}
			generator.writeEnd();
		}

		// Path and link sub-queries are emitted into separate arrays through separate helpers, so
		// the reader can rebuild the right sub-query type from the key alone.
		if (CollectionUtils.isNotEmpty(object.getPathSubQueries())) {
			generator.writeStartArray(PATH_ARRAY);
			for (final EnoviaPathSubQuery pathQuery : object.getPathSubQueries()) {
				generator.writeStartObject();
				serializeEnoviaPathSubQuery(generator,pathQuery);
				generator.writeEnd();
			}
			generator.writeEnd();
		}

		if (CollectionUtils.isNotEmpty(object.getLinkSubQueries())) {
			generator.writeStartArray(LINK_ARRAY);
			for (final EnoviaLinkSubQuery linkQuery : object.getLinkSubQueries()) {
				generator.writeStartObject();
				serializeEnoviaLinkSubQuery(generator, linkQuery);
				generator.writeEnd();
			}
			generator.writeEnd();
		}
		// Only BasicFileFilter has a serializer here, and the reader always builds a
		// BasicFileFilter, so any other implementation is rejected before anything is written
		// under fileFilter.
		if (object.getFileFilter() != null) {
			if (!(object.getFileFilter() instanceof BasicFileFilter)) {
				throw new IllegalArgumentException("FileFilter of type '"
						+ object.getFileFilter().getClass().getName()
						+ "' is not supported");
			}
			generator.writeStartObject(FILE_FILTER_ATTRIBUTE);
			new BasicFileFilterSimpleTypeSerializer().serializeInternal(
					generator, object.getFileFilter());
			generator.writeEnd();
		}
		// Zero is the reader's default, so leaving the key out for zero round-trips to the same
		// value.
		if (object.startTime() != 0) {
			generator.write(STARTTIME_ATTRIBUTE, object.startTime());
		}
	}

	/**
	 * Writes whichever of name, codeType and code are non-empty; an all-empty code field becomes
	 * an empty JSON object and reads back with three nulls.
	 */
	private void serializeEnoviaCodeField(final JsonGenerator generator, final EnoviaCodeField codeField) {
	    if(StringUtils.isNotEmpty(codeField.getName())) {
	        generator.write(ENOVIA_CODE_FIELD_NAME_ATTRIBUTE, codeField.getName());
	    }
	    if(StringUtils.isNotEmpty(codeField.getCodeType())) {
            generator.write(ENOVIA_CODE_FIELD_CODE_TYPE_ATTRIBUTE, codeField.getCodeType());
        }
	    if(StringUtils.isNotEmpty(codeField.getCode())) {
            generator.write(ENOVIA_CODE_FIELD_CODE_ATTRIBUTE, codeField.getCode());
        }
	}

	/**
	 * The key layout matches the top-level request: type id as a one-element array, selectables as
	 * objects, then the preserve flag and identifier name, both always written.
	 */
	private void serializeEnoviaPathSubQuery(final JsonGenerator generator,
            final EnoviaPathSubQuery subQuery) {
	    if(!Strings.isNullOrEmpty(subQuery.getTypeId())) {
            emitStringArray(generator, OBJECT_TYPE_ID_ARRAY,
                    Collections.singleton(subQuery.getTypeId()));
        }
	    if (CollectionUtils.isNotEmpty(subQuery.getSelectables())) {
            generator.writeStartArray(SELECTABLE_ARRAY);
            for (final EnoviaObjectSelect selectable : subQuery.getSelectables()) {
                generator.writeStartObject();
                serializeEnoviaObjectSelect(generator, selectable);
                generator.writeEnd();
            }
            generator.writeEnd();
        }
	    generator.write(PRESERVE_EMPTY_VALUES_ATTRIBUTE, subQuery.isPreserveEmptyValue());
	    generator.write(IDENTIFIER_ATTRIBUTE, subQuery.getIdentifierKind().name());
    }

	/**
	 * Same layout as the path sub-query writer, so a single reader shape serves both kinds of
	 * sub-query.
	 */
	private void serializeEnoviaLinkSubQuery(final JsonGenerator generator,
            final EnoviaLinkSubQuery subQuery) {
        if(!Strings.isNullOrEmpty(subQuery.getTypeId())) {
            emitStringArray(generator, OBJECT_TYPE_ID_ARRAY,
                    Collections.singleton(subQuery.getTypeId()));
        }
        if (CollectionUtils.isNotEmpty(subQuery.getSelectables())) {
            generator.writeStartArray(SELECTABLE_ARRAY);
            for (final EnoviaObjectSelect selectable : subQuery.getSelectables()) {
                generator.writeStartObject();
                serializeEnoviaObjectSelect(generator, selectable);
                generator.writeEnd();
            }
            generator.writeEnd();
        }
        generator.write(PRESERVE_EMPTY_VALUES_ATTRIBUTE, subQuery.isPreserveEmptyValue());
        generator.write(IDENTIFIER_ATTRIBUTE, subQuery.getIdentifierKind().name());
    }

	/**
	 * Writes one selectable into an already opened object, omitting empty strings and null enum or
	 * locale values so the reader falls back to null for them.
	 */
	private void serializeEnoviaObjectSelect(final JsonGenerator generator, final EnoviaObjectSelect selectable) {
        if (StringUtils.isNotEmpty(selectable.getDefaultName())) {
            generator.write(ENOVIA_OBJECT_SELECTABLES_DEFAULT_NAME_ATTRIBUTE, selectable.getDefaultName());
        }

        if (selectable.getType() != null) {
            generator.write(ENOVIA_OBJECT_SELECTABLES_TYPE_ATTRIBUTE, selectable.getType().name());
        }

        if (!Strings.isNullOrEmpty(selectable.getAttributeId())) {
            generator.write(ENOVIA_OBJECT_SELECTABLES_ATTRIBUTE_ID_ATTRIBUTE, selectable.getAttributeId());
        }

        // Each locale part is written only if non-empty; for example a French locale with no
        // country yields just language "fr" inside the nested object.
        if (selectable.getTranslationLocale() != null) {
            generator.writeStartObject(ENOVIA_OBJECT_SELECTABLES_TRANSLATION_LOCALE_ATTRIBUTE);
            if (!Strings.isNullOrEmpty(selectable.getTranslationLocale().getLanguage())) {
                generator.write(LOCALE_LANGUAGE, selectable.getTranslationLocale().getLanguage());
            }
            if (!Strings.isNullOrEmpty(selectable.getTranslationLocale().getCountry())) {
                generator.write(LOCALE_COUNTRY, selectable.getTranslationLocale().getCountry());
            }
            if (!Strings.isNullOrEmpty(selectable.getTranslationLocale().getVariant())) {
                generator.write(LOCALE_VARIANT, selectable.getTranslationLocale().getVariant());
            }
            if (!Strings.isNullOrEmpty(selectable.getTranslationLocale().getScript())) {
                generator.write(LOCALE_SCRIPT, selectable.getTranslationLocale().getScript());
            }
            generator.writeEnd();
        }

        // Always written; the reader's default for a missing key is false.
        generator.write(ENOVIA_OBJECT_SELECTABLES_TRANSLATED_ATTRIBUTE, selectable.isTranslated());

        // A non-null but empty bundle list still produces an empty array, and the reader returns
        // an empty list in both that case and the absent case.
        if (selectable.getTranslationBundleNames() != null) {
            emitStringArray(generator, ENOVIA_OBJECT_SELECTABLES_TRANSLATION_BUNDLE_NAMES_ARRAY,
                    selectable.getTranslationBundleNames());
        }
    }

	/**
	 * Rebuilds a request from a JSON object, starting every field at its default and overwriting
	 * it only when its key is present. Enum fields go through valueOf, so an unknown name fails
	 * with IllegalArgumentException rather than being ignored.
	 */
	@Override
	protected GetEnoviaObjectRequest deSerializeInternal(JsonObject jsonObject)
			throws Exception {
		String objectTypeId = null;
		ObjectType objectType = null;
		String whereClause = null;
		String orderBy = null;
		boolean preserveEmptyValues = false;
		boolean indexAllAttributes = false;
		String source = null;
		String pageId = null;
		boolean getChildrenTypes = false;
		FileIndexationMode filesIndexationMode = null;
		BasicFileFilter fileFilter = null;
		// PHYSICAL_ID is the identifier used when the key is missing.
		IdFieldName identifier = IdFieldName.PHYSICAL_ID;
		long startTime = 0L;
		Collection<ManageTimestamp> timestamp;

		// objectType has to be read before the type-id array below, because the error message for
		// a bad array names the object type.
		if (jsonObject.containsKey(OBJECT_TYPE_ATTRIBUTE)) {
			objectType = ObjectType.valueOf(jsonObject
					.getString(OBJECT_TYPE_ATTRIBUTE));
		}
		if (jsonObject.containsKey(WHERE_CLAUSE_ATTRIBUTE)) {
			whereClause = jsonObject.getString(WHERE_CLAUSE_ATTRIBUTE);
		}
		if (jsonObject.containsKey(ORDER_BY_ATTRIBUTE)) {
			orderBy = jsonObject.getString(ORDER_BY_ATTRIBUTE);
		}
		if (jsonObject.containsKey(PRESERVE_EMPTY_VALUES_ATTRIBUTE)) {
			preserveEmptyValues = jsonObject
					.getBoolean(PRESERVE_EMPTY_VALUES_ATTRIBUTE);
		}
		if (jsonObject.containsKey(INDEX_ALL_ATTRIBUTES_ATTRIBUTE)) {
			indexAllAttributes = jsonObject
					.getBoolean(INDEX_ALL_ATTRIBUTES_ATTRIBUTE);
		}
		if (jsonObject.containsKey(SOURCE_ATTRIBUTE)) {
			source = jsonObject.getString(SOURCE_ATTRIBUTE);
		}
		if(jsonObject.containsKey(PAGE_ID_ATTRIBUTE)) {
		    pageId = jsonObject.getString(PAGE_ID_ATTRIBUTE);
		}
		if (jsonObject.containsKey(FILES_INDEXATION_MODE_ATTRIBUTE)) {
			filesIndexationMode = FileIndexationMode.valueOf(jsonObject
					.getString(FILES_INDEXATION_MODE_ATTRIBUTE));
		}

		if (jsonObject.containsKey(GET_CHILDREN_TYPES_ATTRIBUTE)) {
			getChildrenTypes = jsonObject.getBoolean(GET_CHILDREN_TYPES_ATTRIBUTE);
		}
		if (jsonObject.containsKey(FILE_FILTER_ATTRIBUTE)) {
			fileFilter = new BasicFileFilterSimpleTypeSerializer()
					.deSerializeInternal(jsonObject
							.getJsonObject(FILE_FILTER_ATTRIBUTE));
		}
		if (jsonObject.containsKey(IDENTIFIER_ATTRIBUTE)) {
			identifier = IdFieldName.valueOf(jsonObject
					.getString(IDENTIFIER_ATTRIBUTE));
		}

		if (jsonObject.containsKey(STARTTIME_ATTRIBUTE)) {
			startTime = jsonObject.getJsonNumber(STARTTIME_ATTRIBUTE)
					.longValue();
		}

		// The type-id array must hold exactly one entry: for example, two ids fail with
		// IllegalArgumentException and zero ids fail too, since the size check is not equal to
		// one.
		if (jsonObject.containsKey(OBJECT_TYPE_ID_ARRAY)) {
			final List<String> queriedTypeIdArray = receiveStringArray(
					jsonObject, OBJECT_TYPE_ID_ARRAY);
			if (queriedTypeIdArray.size() != 1) {
				throw new IllegalArgumentException(
						"Must have exactly one entry in "
								+ queriedTypeIdArray
								+ ", if more than one, the type to index cannot be guessed. This is the Id of the queried "
								+ (objectType == null ? "object" : objectType.humanReadableString()));
			}
			objectTypeId = queriedTypeIdArray.get(0);
		}

        // Accepts either form the writer produces: a single object becomes a one-element list, and
        // an array keeps only its object entries. Any other JSON value, or a missing key, yields
        // an empty list.
        if (jsonObject.containsKey(TIMESTAMP_OBJECT)) {
            final ManageTimeStampSimpleSerializer timeStampSerializer = new ManageTimeStampSimpleSerializer();
            final JsonValue timestampJsonValue = jsonObject.get(TIMESTAMP_OBJECT);
            if (timestampJsonValue instanceof JsonObject) {
                timestamp = Collections.singletonList(timeStampSerializer
                        .deSerializeInternal(JsonObject.class.cast(jsonObject.get(TIMESTAMP_OBJECT))));
            } else if (timestampJsonValue instanceof JsonArray) {
                // Capacity is the array size, but non-object entries are skipped, so the list may
                // end up shorter than the array.
                final JsonArray jsonArray = JsonArray.class.cast(timestampJsonValue);
                timestamp = Lists.newArrayListWithCapacity(jsonArray.size());
                for (final JsonValue jsonValue : jsonArray) {
                    if (jsonValue instanceof JsonObject) {
                        timestamp.add(timeStampSerializer
                                .deSerializeInternal(JsonObject.class.cast(jsonValue)));
                    }
                }
            } else {
                timestamp = Collections.<ManageTimestamp> emptyList();
            }
        } else {
            timestamp = Collections.<ManageTimestamp> emptyList();
        }

		// Each array reader below filters the JSON array down to object entries and decodes each
		// one, so strings or numbers mixed into the array are dropped silently.
		final Collection<EnoviaObjectSelect> selectable;
		if (jsonObject.containsKey(SELECTABLE_ARRAY)) {
			final JsonArray jsonArray = jsonObject.getJsonArray(SELECTABLE_ARRAY);
			selectable = Lists.newArrayListWithCapacity(jsonArray.size());

			// Iterables.filter yields an Iterable of JsonValue; the double cast is sound only
			// because the instanceOf predicate lets through JsonObject entries alone.
			@SuppressWarnings("unchecked")
			final Iterable<JsonObject> objectIterable = (Iterable<JsonObject>) (Iterable<?>) Iterables.filter(
					jsonArray, Predicates.instanceOf(JsonObject.class));
			for (final JsonObject object : objectIterable) {
				selectable.add(deSerializeEnoviaObjectSelect(object));
			}
		} else {
			selectable = Collections.<EnoviaObjectSelect>emptyList();
		}

		final Collection<EnoviaCodeField> programs;
		if (jsonObject.containsKey(PROGRAM_ARRAY)) {
			final JsonArray jsonArray = jsonObject.getJsonArray(PROGRAM_ARRAY);
			programs = Lists.newArrayListWithCapacity(jsonArray.size());

			@SuppressWarnings("unchecked")
			final Iterable<JsonObject> objectIterable = (Iterable<JsonObject>) (Iterable<?>) Iterables.filter(
					jsonArray, Predicates.instanceOf(JsonObject.class));
			for (final JsonObject object : objectIterable) {
				programs.add(deSerializeEnoviaCodeField(object));
			}
		} else {
			programs = Collections.<EnoviaCodeField>emptyList();
		}

		final Collection<EnoviaPathSubQuery> paths;
		if (jsonObject.containsKey(PATH_ARRAY)) {
			final JsonArray jsonArray = jsonObject.getJsonArray(PATH_ARRAY);
			paths = Lists.newArrayListWithCapacity(jsonArray.size());

			@SuppressWarnings("unchecked")
			final Iterable<JsonObject> objectIterable = (Iterable<JsonObject>) (Iterable<?>) Iterables.filter(
					jsonArray, Predicates.instanceOf(JsonObject.class));
			for (final JsonObject object : objectIterable) {
				paths.add(deserializeEnoviaPathSubQuery(object));
			}
		} else {
			paths = Collections.<EnoviaPathSubQuery>emptyList();
		}

        final Collection<EnoviaLinkSubQuery> links;
        if (jsonObject.containsKey(LINK_ARRAY)) {
            final JsonArray jsonArray = jsonObject.getJsonArray(LINK_ARRAY);
            links = Lists.newArrayListWithCapacity(jsonArray.size());

            @SuppressWarnings("unchecked")
            final Iterable<JsonObject> objectIterable = (Iterable<JsonObject>) (Iterable<?>) Iterables.filter(
                    jsonArray, Predicates.instanceOf(JsonObject.class));
            for (final JsonObject object : objectIterable) {
                links.add(deserializeEnoviaLinkSubQuery(object));
            }
        } else {
            links = Collections.<EnoviaLinkSubQuery>emptyList();
        }

		// The argument order must match the constructor's parameter order; several neighbours
		// share a type, for example whereClause and orderBy are both strings, so a swap would
		// still compile.
		return new GetEnoviaObjectRequest(objectType, objectTypeId,
				filesIndexationMode, fileFilter, whereClause, timestamp, orderBy,
				preserveEmptyValues, indexAllAttributes, source,
				getChildrenTypes, identifier, selectable, programs, paths, links, pageId, startTime);
	}

	/**
	 * Mirrors serializeEnoviaObjectSelect: absent strings and the type stay null, translated
	 * defaults to false and the bundle names default to an empty list.
	 */
	private EnoviaObjectSelect deSerializeEnoviaObjectSelect(final JsonObject object) {
        String defaultName = null;
        SelectableType type = null;

        if (object.containsKey(ENOVIA_OBJECT_SELECTABLES_DEFAULT_NAME_ATTRIBUTE)) {
            defaultName = object.getString(ENOVIA_OBJECT_SELECTABLES_DEFAULT_NAME_ATTRIBUTE);
        }

        if (object.containsKey(ENOVIA_OBJECT_SELECTABLES_TYPE_ATTRIBUTE)) {
            type = SelectableType.valueOf(object.getString(ENOVIA_OBJECT_SELECTABLES_TYPE_ATTRIBUTE));
        }
        
        String attributeId = null;
        if (object.containsKey(ENOVIA_OBJECT_SELECTABLES_ATTRIBUTE_ID_ATTRIBUTE)) {
            attributeId = object.getString(ENOVIA_OBJECT_SELECTABLES_ATTRIBUTE_ID_ATTRIBUTE);
        }

        // The locale is built part by part with Locale.Builder, which checks each value; a
        // malformed value makes the builder throw an IllformedLocaleException.
        Locale translationLocale = null;
        if (object.containsKey(ENOVIA_OBJECT_SELECTABLES_TRANSLATION_LOCALE_ATTRIBUTE)) {
            final JsonObject localeObject = object.getJsonObject(ENOVIA_OBJECT_SELECTABLES_TRANSLATION_LOCALE_ATTRIBUTE);
            final JsonString language = localeObject.getJsonString(LOCALE_LANGUAGE);
            final JsonString country = localeObject.getJsonString(LOCALE_COUNTRY);
            final JsonString variant = localeObject.getJsonString(LOCALE_VARIANT);
            final JsonString script = localeObject.getJsonString(LOCALE_SCRIPT);
            final Builder builder = new Builder();
            if (language != null) {
                builder.setLanguage(language.getString());
            }
            if (country != null) {
                // The JSON key is country, but the builder calls that part the region.
                builder.setRegion(country.getString());
            }
            if (variant != null) {
                builder.setVariant(variant.getString());
            }
            if (script != null) {
                builder.setScript(script.getString());
            }
            // Any failure from build is rethrown as IllegalStateException, with the raw locale
            // object in the message so the bad input can be seen.
            try {
                translationLocale = builder.build();
            } catch (final Throwable t) {
                throw new IllegalStateException("Failed to parse locale '" + localeObject.toString() + "'", t);
            }
        }

        boolean translated = false;
        if (object.containsKey(ENOVIA_OBJECT_SELECTABLES_TRANSLATED_ATTRIBUTE)) {
            translated = object.getBoolean(ENOVIA_OBJECT_SELECTABLES_TRANSLATED_ATTRIBUTE);
        }

        // Entries are read with getString(i), so each element must be a JSON string; the result is
        // an immutable list.
        List<String> translationBundleNames = Collections.<String>emptyList();
        if (object.containsKey(ENOVIA_OBJECT_SELECTABLES_TRANSLATION_BUNDLE_NAMES_ARRAY)) {
            final JsonArray jsonTranslationBundleArray = object
                    .getJsonArray(ENOVIA_OBJECT_SELECTABLES_TRANSLATION_BUNDLE_NAMES_ARRAY);
            final ImmutableList.Builder<String> builder = ImmutableList.builder();
            for (int i = 0; i < jsonTranslationBundleArray.size(); i++) {
                builder.add(jsonTranslationBundleArray.getString(i));
            }
            translationBundleNames = builder.build();
        }

        return new EnoviaObjectSelect(defaultName, type, attributeId, translationLocale, translated, translationBundleNames);
    }

    /**
     * Each of the three keys is optional and stays null when absent, matching the writer, which
     * omits empty values.
     */
    private EnoviaCodeField deSerializeEnoviaCodeField(final JsonObject object) {
        String name = null;
        String codeType = null;
        String code = null;
        if(object.containsKey(ENOVIA_CODE_FIELD_NAME_ATTRIBUTE)) {
            name = object.getString(ENOVIA_CODE_FIELD_NAME_ATTRIBUTE);
        }
        if(object.containsKey(ENOVIA_CODE_FIELD_CODE_TYPE_ATTRIBUTE)) {
            codeType = object.getString(ENOVIA_CODE_FIELD_CODE_TYPE_ATTRIBUTE);
        }
        if(object.containsKey(ENOVIA_CODE_FIELD_CODE_ATTRIBUTE)) {
            code = object.getString(ENOVIA_CODE_FIELD_CODE_ATTRIBUTE);
        }
        return new EnoviaCodeField(name, codeType, code);
    }

    /**
     * Reads the layout written by serializeEnoviaPathSubQuery; missing selectables give an empty
     * list, and a missing preserve flag gives false.
     */
    private EnoviaPathSubQuery deserializeEnoviaPathSubQuery(final JsonObject object) {
        String typeId = null;
        if(object.containsKey(OBJECT_TYPE_ID_ARRAY)) {
            // Only the first entry of the type-id array is used, with no size check as the
            // top-level reader has; an empty array makes get(0) throw IndexOutOfBoundsException.
            typeId = receiveStringArray(object, OBJECT_TYPE_ID_ARRAY).get(0);
        }
        final Collection<EnoviaObjectSelect> selectable;
        if(object.containsKey(SELECTABLE_ARRAY)) {
            final JsonArray jsonArray = object.getJsonArray(SELECTABLE_ARRAY);
            selectable = Lists.newArrayListWithCapacity(jsonArray.size());
            @SuppressWarnings("unchecked")
            final Iterable<JsonObject> objectIterable = (Iterable<JsonObject>) (Iterable<?>) Iterables.filter(
                    jsonArray, Predicates.instanceOf(JsonObject.class));
            for (final JsonObject selectableObject : objectIterable) {
                selectable.add(deSerializeEnoviaObjectSelect(selectableObject));
            }
        } else {
            selectable = Collections.emptyList();
        }
        // The two-argument getBoolean returns the default when the key is missing or not a
        // boolean, so no containsKey check is needed here.
        final boolean preserveEmptyValues = object.getBoolean(PRESERVE_EMPTY_VALUES_ATTRIBUTE, false);
		IdFieldName identifierKind = IdFieldName.PHYSICAL_ID;
        if(object.containsKey(IDENTIFIER_ATTRIBUTE)){
			// An identifier name that valueOf does not accept falls back to PHYSICAL_ID instead of
			// failing, unlike the top-level identifier, which propagates the exception.
			try {
				identifierKind = IdFieldName.valueOf(object.getString(IDENTIFIER_ATTRIBUTE));
			} catch (Exception ex){
				identifierKind = IdFieldName.PHYSICAL_ID;
			}
		}
        return new EnoviaPathSubQuery(typeId, selectable, preserveEmptyValues, identifierKind);
    }
    /**
     * Same decoding as the path sub-query reader, including first-entry-only type id, false
     * preserve default and PHYSICAL_ID fallback for unknown identifiers.
     */
    private EnoviaLinkSubQuery deserializeEnoviaLinkSubQuery(final JsonObject object) {
        String typeId = null;
        if(object.containsKey(OBJECT_TYPE_ID_ARRAY)) {
            typeId = receiveStringArray(object, OBJECT_TYPE_ID_ARRAY).get(0);
        }
        final Collection<EnoviaObjectSelect> selectable;
        if(object.containsKey(SELECTABLE_ARRAY)) {
            final JsonArray jsonArray = object.getJsonArray(SELECTABLE_ARRAY);
            selectable = Lists.newArrayListWithCapacity(jsonArray.size());
            @SuppressWarnings("unchecked")
            final Iterable<JsonObject> objectIterable = (Iterable<JsonObject>) (Iterable<?>) Iterables.filter(
                    jsonArray, Predicates.instanceOf(JsonObject.class));
            for (final JsonObject selectableObject : objectIterable) {
                selectable.add(deSerializeEnoviaObjectSelect(selectableObject));
            }
        } else {
            selectable = Collections.emptyList();
        }
        // Default false applies both when the key is missing and when it holds a non-boolean
        // value.
        final boolean preserveEmptyValues = object.getBoolean(PRESERVE_EMPTY_VALUES_ATTRIBUTE, false);

		IdFieldName identifierKind = IdFieldName.PHYSICAL_ID;
		if(object.containsKey(IDENTIFIER_ATTRIBUTE)){
			try {
				identifierKind = IdFieldName.valueOf(object.getString(IDENTIFIER_ATTRIBUTE));
			} catch (Exception ex) {
				identifierKind = IdFieldName.PHYSICAL_ID;
			}
		}
        return new EnoviaLinkSubQuery(typeId, selectable, preserveEmptyValues, identifierKind);
    }

	/**
	 * Tells the serializer framework which request class this instance handles.
	 */
	@Override
	protected Class<GetEnoviaObjectRequest> getSupportedClass() {
		return GetEnoviaObjectRequest.class;
	}

	/**
	 * The context is not needed for this flat format and is dropped.
	 */
	@Override
	protected void serializeInternal(JsonGenerator generator, GetEnoviaObjectRequest object, SerializationContext context) throws Exception {
		serializeInternal(generator, object);
	}

	/**
	 * Decoding likewise ignores the context and uses the context-free reader.
	 */
	@Override
	protected GetEnoviaObjectRequest deSerializeInternal(JsonObject jsonObject, SerializationContext context) throws Exception {
		return deSerializeInternal(jsonObject);
	}
}
