/*
 * Converts a GetAccessListResponse to and from JSON shaped like the sample below.
 * serializeInternal walks each AccessList and writes its fixed attributes as top-level fields,
 * then writes every other key as an entry in "metas". Reading requires a SerializationContext,
 * because deserializeAccessList parses "modified" with the date parser of the context's data
 * model; the context-free deSerializeInternal only throws. Each parsed list becomes an anonymous
 * AccessList that captures the parsed values. Its getValues merges the fixed fields with the meta
 * keys, so key lookups on it answer like those on the list that was written.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.AbstractMatrixObject;
import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.enovia.api.rest.common.json.GetAccessListResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.ItemDirectives;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Optional;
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
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/*
{
    "accessLists":[
        {
            "type":"",
            "source":"",
            "uri":"",
            "name":"",
            "mxname":"",
            "mxov":"",
            "mxpass":"",
            "mxentry":[

            ],
            "modified":"",
            "metas":[
                {
                    "key":"KEY",
                    "values":[

                    ]
                }
            ]
        }
    ]
}
*/
public class GetAccessListResponseSimpleSerializer extends AbstractSimpleTypeSerializer<GetAccessListResponse> {

    private static final String ACCESSLIST_ARRAY = "accessLists";

    /** URI_ATTRIBUTE. */
    private static final String URI_ATTRIBUTE = "uri";

    /** NAME_ATTRIBUTE. */
    private static final String NAME_ATTRIBUTE = "name";

    /** MXNAME_ATTRIBUTE. */
    private static final String MXNAME_ATTRIBUTE = "mxname";

    /** MXOV_ATTRIBUTE. */
    private static final String MXOV_ATTRIBUTE = "mxov";

    /** MXPASS_ATTRIBUTE. */
    private static final String MXPASS_ATTRIBUTE = "mxpass";

    /** MXENTRY_ARRAY. */
    private static final String MXENTRY_ARRAY = "mxentry";

    /** MODIFIED_ATTRIBUTE. */
    private static final String MODIFIED_ATTRIBUTE = "modified";

    /** METAS_ARRAY. */
    private static final String METAS_ARRAY = "metas";

    /** KEY_ATTRIBUTE. */
    private static final String KEY_ATTRIBUTE = "key";
    /** VALUES_ARRAY. */
    private static final String VALUES_ARRAY = "values";

    private static final String CV_TYPE_ATTRIBUTE = "type";

    private static final String SOURCE_ATTRIBUTE = "source";

    /**
     * Keys that serializeInternal leaves out of "metas" because they already have their own
     * top-level fields. "type", "source" and "uri" are not in this set, so a list whose getKeys
     * returned one of them would also emit it as a meta.
     */
    private static final Set<String> STD_METAS = Sets.newHashSet(NAME_ATTRIBUTE,
            MXNAME_ATTRIBUTE, MXOV_ATTRIBUTE,
            MXPASS_ATTRIBUTE, MXENTRY_ARRAY, MODIFIED_ATTRIBUTE);
    /** {@inheritDoc} */
    @Override
    protected void serializeInternal(JsonGenerator generator,
                                     GetAccessListResponse objectToSerialize) throws Exception {

        // The response is written as a named array, so the generator must already be inside an
        // object when this runs; JsonGenerator rejects a named array anywhere else.
        generator.writeStartArray(ACCESSLIST_ARRAY);

        for (AccessList list : objectToSerialize.getAccessLists()) {
            generator.writeStartObject();
            // Only the first type is written, with "" as the fallback; a null or empty type
            // collection omits "type" entirely.
            if (list.getTypes() != null && !Iterables.isEmpty(list.getTypes())) {
                generator.write(CV_TYPE_ATTRIBUTE, Iterables.getFirst(list.getTypes(), ""));
            }
            // Each string field is written only when it is neither null nor empty, so "" and null
            // both vanish from the output and read back as null.
            if (StringUtils.isNotEmpty(list.getSource())) {
                generator.write(SOURCE_ATTRIBUTE, list.getSource());
            }
            if (StringUtils.isNotEmpty(list.getURI())) {
                generator.write(URI_ATTRIBUTE, list.getURI());
            }
            if (StringUtils.isNotEmpty(list.getName())) {
                generator.write(NAME_ATTRIBUTE, list.getName());
            }
            if (StringUtils.isNotEmpty(list.getMxName())) {
                generator.write(MXNAME_ATTRIBUTE, list.getMxName());
            }
            if (StringUtils.isNotEmpty(list.getMxOV())) {
                generator.write(MXOV_ATTRIBUTE, list.getMxOV());
            }
            if (StringUtils.isNotEmpty(list.getMxPass())) {
                generator.write(MXPASS_ATTRIBUTE, list.getMxPass());
            }
            // The entries array is emitted only when it is non-empty; on reading, a missing array
            // yields an empty list, so both cases round-trip to no entries.
            if (!Iterables.isEmpty(list.getMxEntries())) {
                generator.writeStartArray(MXENTRY_ARRAY);
                for (String entry : list.getMxEntries()) { 
                    generator.write(entry);
                }
                generator.writeEnd();
            }
            if (list.getModified() != null) {
                // The date is written in its original string form, which deserializeAccessList
                // later passes back through the ENOVIA date parser.
                generator.write(MODIFIED_ATTRIBUTE, list.getModified().getOriginalDateTime());
            }
            // Unlike the entries array, "metas" is always written, even when it is just [].
            generator.writeStartArray(METAS_ARRAY);

            // Example: keys [name, owner] with owner values [a, b] give one meta
            // {"key":"owner","values":["a","b"]}; name is skipped because STD_METAS holds it.
            for (String val : list.getKeys()) {
                if (!STD_METAS.contains(val)) {
                    generator.writeStartObject();
                    generator.write(KEY_ATTRIBUTE, val);
                    generator.writeStartArray(VALUES_ARRAY);
                    for (String  entry : list.getValues(val)) {
                        generator.write(entry);
                    }
                    // Closes the values array and then the meta object; these two ends must stay
                    // in this order to keep the nesting balanced.
                    generator.writeEnd();
                    generator.writeEnd();
                }
            }
            generator.writeEnd(); //end METAS_ARRAY


            generator.writeEnd(); //end AccessList

        }

        generator.writeEnd(); //end ACCESSLIST_ARRAY
    }

    /** {@inheritDoc} */
    @Override
    protected GetAccessListResponse deSerializeInternal(JsonObject jsonObject) throws Exception {
        // Without a context there is no data-model date parser for "modified", so this variant
        // refuses to read.
        throw new Exception("Cannot be deserialized out of context");
    }

    /** {@inheritDoc} */
    @Override
    protected void serializeInternal(JsonGenerator generator,
                                     GetAccessListResponse objectToSerialize,
                                     SerializationContext context) throws Exception {
        // The context plays no part in writing, so both serialize variants produce identical
        // output.
        serializeInternal(generator, objectToSerialize);
    }

    /** {@inheritDoc} */
    @Override
    protected GetAccessListResponse deSerializeInternal(JsonObject jsonObject,
                                                        SerializationContext context) throws Exception {
        GetAccessListResponse ret = new GetAccessListResponse();
        // A missing "accessLists" gives a response with no lists rather than an error; each
        // element is read in order and appended.
        if (jsonObject.containsKey(ACCESSLIST_ARRAY)) {
            JsonArray recordsRep = jsonObject.getJsonArray(ACCESSLIST_ARRAY);
            for (int i = 0; i < recordsRep.size(); i++) {
                ret.getAccessLists().add(deserializeAccessList(recordsRep.getJsonObject(i), context));
            }
        }
        return ret;
    }

    private AccessList deserializeAccessList(JsonObject jsonObject, SerializationContext context) throws Exception {
        final List mxEntries = Lists.newArrayList();
        // "uri" is the one required field: without it the method falls through to the exception at
        // the end. getString throws if a present value is not a JSON string, and the same holds
        // for every field read below.
        if (jsonObject.containsKey(URI_ATTRIBUTE)) {
            final String uri = jsonObject.getString(URI_ATTRIBUTE);
            final String name;
            if (jsonObject.containsKey(NAME_ATTRIBUTE)) {
                name = jsonObject.getString(NAME_ATTRIBUTE);
            } else {
                name = null;
            }
            final String mxName;
            if (jsonObject.containsKey(MXNAME_ATTRIBUTE)) {
                mxName = jsonObject.getString(MXNAME_ATTRIBUTE);
            } else {
                mxName = null;
            }
            final String mxOV;
            if (jsonObject.containsKey(MXOV_ATTRIBUTE)) {
                mxOV = jsonObject.getString(MXOV_ATTRIBUTE);
            } else {
                mxOV = null;
            }
            final String mxPass;
            if (jsonObject.containsKey(MXPASS_ATTRIBUTE)) {
                mxPass = jsonObject.getString(MXPASS_ATTRIBUTE);
            } else {
                mxPass = null;
            }

            if (jsonObject.containsKey(MXENTRY_ARRAY)) {
                JsonArray mxEntriesRep = jsonObject.getJsonArray(MXENTRY_ARRAY);
                for (int i = 0; i < mxEntriesRep.size(); i++) {
                    mxEntries.add(mxEntriesRep.getString(i));
                }
            }

            final String modifiedString;
            if (jsonObject.containsKey(MODIFIED_ATTRIBUTE)) {
                modifiedString = jsonObject.getString(MODIFIED_ATTRIBUTE);
            } else {
                modifiedString = null;
            }
            final ENOVIADateTime modified;
            if (StringUtils.isNotEmpty(modifiedString)) {
                // The parser comes from the data model that the context returns for 0L. An absent
                // or empty "modified" skips parsing and leaves the value null.
                modified = context.getDataModel(0L).getENOVIADateTimeParser().parseFromEnoviaString(modifiedString);
            } else {
                modified = null;
            }
            final String cvType;
            if (jsonObject.containsKey(CV_TYPE_ATTRIBUTE)) {
                cvType = jsonObject.getString(CV_TYPE_ATTRIBUTE);
            } else {
                cvType = null;
            }
            final String source;
            if (jsonObject.containsKey(SOURCE_ATTRIBUTE)) {
                source = jsonObject.getString(SOURCE_ATTRIBUTE);
            } else {
                source = null;
            }

            // Meta values are handed to MapHelper.appendIterable under their key, which fills
            // keyValues. A meta without "key" or without "values" adds nothing.
            final Map<String, Iterable<String>> keyValues = Maps.newHashMap();
            if (jsonObject.containsKey(METAS_ARRAY)) {
                JsonArray metasRep = jsonObject.getJsonArray(METAS_ARRAY);
                for (int i = 0; i < metasRep.size(); i++) {
                    JsonObject metaRep = metasRep.getJsonObject(i);
                    if (metaRep.containsKey(KEY_ATTRIBUTE)) {
                        final String key = metaRep.getString(KEY_ATTRIBUTE);
                        if (metaRep.containsKey(VALUES_ARRAY)) {
                            JsonArray valuesRep = metaRep.getJsonArray(VALUES_ARRAY);
                            for (int j = 0; j < valuesRep.size(); j++) {
                                MapHelper.appendIterable(keyValues, key, valuesRep.getString(j));
                            }
                        }
                    }
                }
            }

            // Insertion order puts the five fixed keys first, then the meta keys, and duplicates
            // collapse. "modified", "type", "source" and "uri" are not among the fixed keys, so
            // containsKey reports them absent unless a meta used that name.
            final Set<String> keys = Sets.newLinkedHashSet();
            keys.add(NAME_ATTRIBUTE);
            keys.add(MXNAME_ATTRIBUTE);
            keys.add(MXOV_ATTRIBUTE);
            keys.add(MXPASS_ATTRIBUTE);
            keys.add(MXENTRY_ARRAY);
            keys.addAll(keyValues.keySet());


            return new AccessList() {
                @Override
                public EnumMap<ItemDirectives, String> getDirectives() {
                    // A fresh empty map is built on each call, so changes made to a returned map
                    // do not show up in the next call.
                    return new EnumMap<>(ItemDirectives.class);
                }

                @Override
                public Iterable<String> getValues(String key) {
                    // Fixed keys are checked before keyValues, so a meta named like a fixed key is
                    // shadowed. With name "a" and a meta name=[x], getValues("name") returns [a].
                    if (NAME_ATTRIBUTE.equals(key)) {
                        return getValuesIfNotNull(name);
                    } else if (MXNAME_ATTRIBUTE.equals(key)) {
                        return getValuesIfNotNull(mxName);
                    } else if (MXOV_ATTRIBUTE.equals(key)) {
                        return getValuesIfNotNull(mxOV);
                    } else if (MXPASS_ATTRIBUTE.equals(key)) {
                        return getValuesIfNotNull(mxPass);
                    } else if (MXENTRY_ARRAY.equals(key)) {
                        // Returns the same list instance that getMxEntries returns.
                        return mxEntries;
                    } else if (keyValues.containsKey(key)) {
                        return keyValues.get(key);
                    }
                    return Collections.emptyList();
                }

                @Override
                public String getURI() {
                    return uri;
                }

                @Override
                public List<String> getTypes() {
                    // A one-element list, or an empty list when "type" was absent.
                    return cvType == null ? Lists.<String>newArrayList() : Lists.newArrayList(cvType);
                }

                @Override
                public String getStamp() {
                    return null;
                }

                @Override
                public String getSource() {
                    return source;
                }

                @Override
                public Iterable<ItemLink> getLinks() {
                    return Collections.emptyList();
                }

                @Override
                public Collection<String> getKeys() {
                    return keys;
                }

                @Override
                public Optional<String> getFirstValue(String key) {
                    Iterable<String> values = getValues(key);
                    // Example: empty values, or a first element that is null, both give absent;
                    // values [a, b] give a.
                    if (values == null || Iterables.isEmpty(values)) {
                        return Optional.absent();
                    }
                    String first = Iterables.getFirst(values, null);
                    return first == null ? Optional.<String>absent() : Optional.of(first);
                }

                @Override
                public Iterable<BinaryContainer> getBinaryContainers() {
                    return Collections.emptyList();
                }

                @Override
                public void addBinaryContainers(BinaryContainer attachments) {

                }

                @Override
                public boolean containsKey(String key) {
                    // This checks the key set, not the values, so a fixed key such as "mxpass" is
                    // reported present even when its value was absent from the JSON.
                    return keys.contains(key);
                }

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getMxPass() {
                    return mxPass;
                }

                @Override
                public String getMxOV() {
                    return mxOV;
                }

                @Override
                public String getMxName() {
                    return mxName;
                }

                @Override
                public Iterable<String> getMxEntries() {
                    return mxEntries;
                }

                @Override
                public ENOVIADateTime getModified() {
                    return modified;
                }

                @Override
                public Set<String> getSecurity() {
                    return AbstractMatrixObject.SECURITY;
                }

                @Override
                public String getId() {
                    return "";
                }
            };
        }

        // Reached only when "uri" is missing.
        throw new Exception("No attribute '" + URI_ATTRIBUTE + "' in json, wrong json found");
    }

    /**
     * Treats null and "" alike: both give an empty list, and any other string gives a one-element
     * immutable list. So "mxov":"" makes getValues("mxov") return [].
     */
    private Iterable<String> getValuesIfNotNull(String value) {
        if (StringUtils.isEmpty(value)) {
            return Collections.emptyList(); //no value
        }
        return ImmutableList.<String>builder().add(value).build();
    }


    /** {@inheritDoc} */
    @Override
    protected Class<GetAccessListResponse> getSupportedClass() {
        return GetAccessListResponse.class;
    }
}
