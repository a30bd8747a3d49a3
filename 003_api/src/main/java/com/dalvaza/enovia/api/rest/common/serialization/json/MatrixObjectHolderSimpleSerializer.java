/*
 * Converts a MatrixObjectHolder to and from one JSON object made of identifier fields plus nested
 * metas, links and files arrays. Writing emits each scalar only when it is non-null and non-empty.
 * It always emits the metas and links arrays, even when they are empty, but emits files only when
 * there are some, and a shared FileContainerSimpleSerializer encodes each file. Reading works only
 * through the context-aware overload, because the modified timestamp is parsed with the date
 * parser of the context's data model. Missing scalar keys come back as null, and file entries are
 * read by the same shared serializer that wrote them.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.client.eventmonitor.impl.MatrixObjectHolder;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.rest.common.json.FileContainerResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Serializer for {@link MatrixObjectHolder} class.
 */
public class MatrixObjectHolderSimpleSerializer extends AbstractSimpleTypeSerializer<MatrixObjectHolder> {
	
	/**
	 * One instance serves every call of this class: it encodes each file entry during writing and
	 * decodes it during reading.
	 */
	private static final FileContainerSimpleSerializer FILE_CONTAINER_SIMPLE_SERIALIZER = new FileContainerSimpleSerializer();
	
	private static final String ENOVIA_OBJECT_RESPONSE_ID_ATTRIBUTE = "id";
	
	private static final String ENOVIA_OBJECT_RESPONSE_SOURCE_ATTRIBUTE = "source";
	
	private static final String ENOVIA_OBJECT_RESPONSE_PHYSICALID_ATTRIBUTE = "physicalId";
	
	private static final String ENOVIA_OBJECT_RESPONSE_LOGICALID_ATTRIBUTE = "logicalId";

	private static final String ENOVIA_OBJECT_RESPONSE_MAJORID_ATTRIBUTE = "majorId";
	
	private static final String ENOVIA_OBJECT_RESPONSE_MODIFIED_ATTRIBUTE = "modified";
	
	private static final String ENOVIA_OBJECT_RESPONSE_ITEMSTAMP_ATTRIBUTE = "itemStamp";
	
	private static final String ENOVIA_OBJECT_RESPONSE_OBJECTTYPEID_ATTRIBUTE = "objectTypeId";
	
	private static final String ENOVIA_OBJECT_RESPONSE_OBJECTTYPE_ATTRIBUTE = "objectType";
	
	private static final String ENOVIA_OBJECT_RESPONSE_META_ARRAY = "metas";
	
	private static final String ENOVIA_OBJECT_RESPONSE_LINK_ARRAY = "links";
	
	private static final String ENOVIA_OBJECT_RESPONSE_FILES_ARRAY = "files";
	
	/**
	 * Links and metas both use the key name without clashing, because each lives inside its own
	 * nested object in a different array.
	 */
	private static final String ENOVIA_OBJECT_RESPONSE_LINK_NAME_ATTRIBUTE = "name";
	
	private static final String ENOVIA_OBJECT_RESPONSE_LINK_FROM_ATTRIBUTE = "fromUri";
	
	private static final String ENOVIA_OBJECT_RESPONSE_LINK_TO_ATTRIBUTE = "toUri";
	
	private static final String ENOVIA_OBJECT_RESPONSE_META_NAME_ATTRIBUTE = "name";
	
	private static final String ENOVIA_OBJECT_RESPONSE_META_VALUE_ARRAY = "values";
	
	@Override
	protected void serializeInternal(JsonGenerator jsonGenerator, MatrixObjectHolder o) throws Exception {
		// isNotEmpty drops both null and the empty string, so an id of "" produces no id key and
		// reads back as null; the same holds for every string field below.
		if (StringUtils.isNotEmpty(o.getId())) {
			jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_ID_ATTRIBUTE, o.getId());
		}
		if (StringUtils.isNotEmpty(o.getSource())) {
			jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_SOURCE_ATTRIBUTE, o.getSource());
		}
		if (StringUtils.isNotEmpty(o.getPhysicalId())) {
			jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_PHYSICALID_ATTRIBUTE, o.getPhysicalId());
		}
		if (StringUtils.isNotEmpty(o.getLogicalId())) {
			jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_LOGICALID_ATTRIBUTE, o.getLogicalId());
		}
		if (StringUtils.isNotEmpty(o.getMajorId())) {
			jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_MAJORID_ATTRIBUTE, o.getMajorId());
		}
		if (o.getModified() != null) {
			// The timestamp is written as its toENOVIADateTime string, which the reader turns back
			// into a date with parseFromEnoviaString.
			jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_MODIFIED_ATTRIBUTE, o.getModified().toENOVIADateTime());
		}
		if (StringUtils.isNotEmpty(o.getStamp())) {
			jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_ITEMSTAMP_ATTRIBUTE, o.getStamp());
		}
		// The type is written by enum name so ObjectType.valueOf can restore it; objectTypeId sits
		// inside this check, so an id whose type is null is not written and reads back as null.
		if (o.getObjectType() != null) {
			jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_OBJECTTYPE_ATTRIBUTE, o.getObjectType().name());
			if (o.getObjectTypeId() != null) {
				jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_OBJECTTYPEID_ATTRIBUTE, o.getObjectTypeId());
			}
		}
		// For metas {"color": ["red", "blue"]} this produces "metas": [{"name": "color", "values":
		// ["red", "blue"]}], and a holder with no metas still gets "metas": [].
		jsonGenerator.writeStartArray(ENOVIA_OBJECT_RESPONSE_META_ARRAY);
			for (String metaName : o.getMetas().keySet()) {
				jsonGenerator.writeStartObject();
				jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_META_NAME_ATTRIBUTE, metaName);
				// The inherited emitStringArray helper writes the value list under the values key.
				emitStringArray(jsonGenerator, ENOVIA_OBJECT_RESPONSE_META_VALUE_ARRAY, o.getMetas().get(metaName));
				jsonGenerator.writeEnd();
			}
		jsonGenerator.writeEnd();
		// Each link object carries only its non-empty fields, so a link whose URIs and name are
		// all empty becomes {} and is dropped on reading.
		jsonGenerator.writeStartArray(ENOVIA_OBJECT_RESPONSE_LINK_ARRAY);
			for (ItemLink link : o.getLinks()) {
				jsonGenerator.writeStartObject();
					if (StringUtils.isNotEmpty(link.getFromURI())) {
						jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_LINK_FROM_ATTRIBUTE, link.getFromURI());
					}
					if (StringUtils.isNotEmpty(link.getToURI())) {
						jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_LINK_TO_ATTRIBUTE, link.getToURI());
					}
					if (StringUtils.isNotEmpty(link.getLinkName())) {
						jsonGenerator.write(ENOVIA_OBJECT_RESPONSE_LINK_NAME_ATTRIBUTE, link.getLinkName());
					}
				jsonGenerator.writeEnd();
		}
		jsonGenerator.writeEnd();
		// The files key is left out when there are no files, which is what the reader's
		// containsKey check relies on.
		if (!Iterables.isEmpty(o.getFiles())) {
			jsonGenerator.writeStartArray(ENOVIA_OBJECT_RESPONSE_FILES_ARRAY);
			for (FileContainer fileContainer : o.getFiles()) {
				jsonGenerator.writeStartObject();
				// Each FileContainer is wrapped in a FileContainerResponse, and its fields go into
				// the object opened just above and closed just below.
				FILE_CONTAINER_SIMPLE_SERIALIZER.serializeInternal(jsonGenerator, new FileContainerResponse(fileContainer));
				jsonGenerator.writeEnd();
			}
			jsonGenerator.writeEnd();
		}
	}

	@Override
	protected MatrixObjectHolder deSerializeInternal(JsonObject jsonObject) throws Exception {
		throw new Exception("Cannot deserialize MatrixObjectHolder out of context");
	}

	@Override
	protected void serializeInternal(JsonGenerator jsonGenerator, MatrixObjectHolder o,
									 SerializationContext serializationContext) throws Exception {
		// Writing needs nothing from the context, so this simply delegates.
		this.serializeInternal(jsonGenerator, o);
	}

	@Override
	protected MatrixObjectHolder deSerializeInternal(JsonObject jsonObject,
													 SerializationContext serializationContext) throws Exception {
		// The collections start empty, so an input without files yields an empty list rather than
		// null.
		Map<String,List<String>> metas = Maps.newHashMap();
		List<FileContainer> files = Lists.newArrayList();
		List<ItemLink> links = Lists.newArrayList();
		String source;
		// Every scalar follows the same pattern: an absent key gives null, and a present key goes
		// through getString, which throws ClassCastException if the value is not a JSON string,
		// including an explicit JSON null.
		if (jsonObject.containsKey(ENOVIA_OBJECT_RESPONSE_SOURCE_ATTRIBUTE)) {
			source = jsonObject.getString(ENOVIA_OBJECT_RESPONSE_SOURCE_ATTRIBUTE);
		} else {
			source = null;
		}
		String id;
		if (jsonObject.containsKey(ENOVIA_OBJECT_RESPONSE_ID_ATTRIBUTE)) {
			id = jsonObject.getString(ENOVIA_OBJECT_RESPONSE_ID_ATTRIBUTE);
		} else {
			id = null;
		}
		String physicalId;
		if (jsonObject.containsKey(ENOVIA_OBJECT_RESPONSE_PHYSICALID_ATTRIBUTE)) {
			physicalId = jsonObject.getString(ENOVIA_OBJECT_RESPONSE_PHYSICALID_ATTRIBUTE);
		} else {
			physicalId = null;
		}
		String logicalId;
		if (jsonObject.containsKey(ENOVIA_OBJECT_RESPONSE_LOGICALID_ATTRIBUTE)) {
			logicalId = jsonObject.getString(ENOVIA_OBJECT_RESPONSE_LOGICALID_ATTRIBUTE);
		} else {
			logicalId = null;
		}
		String majorId;
		if (jsonObject.containsKey(ENOVIA_OBJECT_RESPONSE_MAJORID_ATTRIBUTE)) {
			majorId = jsonObject.getString(ENOVIA_OBJECT_RESPONSE_MAJORID_ATTRIBUTE);
		} else {
			majorId = null;
		}
		ENOVIADateTime modified;
		if (jsonObject.containsKey(ENOVIA_OBJECT_RESPONSE_MODIFIED_ATTRIBUTE)) {
			// The string is parsed by the ENOVIADateTime parser of the data model the context
			// returns for 0L, reversing the toENOVIADateTime output of writing.
			modified = serializationContext.getDataModel(0L).getENOVIADateTimeParser().parseFromEnoviaString(jsonObject.getString(ENOVIA_OBJECT_RESPONSE_MODIFIED_ATTRIBUTE));
		} else {
			modified = null;
		}
		String stamp;
		if (jsonObject.containsKey(ENOVIA_OBJECT_RESPONSE_ITEMSTAMP_ATTRIBUTE)) {
			stamp = jsonObject.getString(ENOVIA_OBJECT_RESPONSE_ITEMSTAMP_ATTRIBUTE);
		} else {
			stamp = null;
		}
		ObjectType objectType;
		if (jsonObject.containsKey(ENOVIA_OBJECT_RESPONSE_OBJECTTYPE_ATTRIBUTE)) {
			// valueOf is case-sensitive and throws IllegalArgumentException for any name that is
			// not an ObjectType constant; it matches the name() output of writing.
			objectType = ObjectType.valueOf(jsonObject.getString(ENOVIA_OBJECT_RESPONSE_OBJECTTYPE_ATTRIBUTE));
		} else {
			objectType = null;
		}
		String objectTypeId;
		if (jsonObject.containsKey(ENOVIA_OBJECT_RESPONSE_OBJECTTYPEID_ATTRIBUTE)) {
			objectTypeId = jsonObject.getString(ENOVIA_OBJECT_RESPONSE_OBJECTTYPEID_ATTRIBUTE);
		} else {
			objectTypeId = null;
		}
		// Unlike files, metas and links are read without a containsKey check, since the writer
		// always emits both arrays.
		JsonArray metaArray = jsonObject.getJsonArray(ENOVIA_OBJECT_RESPONSE_META_ARRAY);
		for (int i = 0; i < metaArray.size(); i++) {
			JsonObject metaObject = metaArray.getJsonObject(i);
			// Entries without a name are skipped, and a name whose values array is empty makes no
			// appendIterable call, so that name is absent from the rebuilt map.
			if (metaObject.containsKey(ENOVIA_OBJECT_RESPONSE_META_NAME_ATTRIBUTE)) {
				String metaName = metaObject.getString(ENOVIA_OBJECT_RESPONSE_META_NAME_ATTRIBUTE);
				JsonArray metaValues = metaObject.getJsonArray(ENOVIA_OBJECT_RESPONSE_META_VALUE_ARRAY);
				for (int j = 0; j < metaValues.size(); j ++) {
					MapHelper.appendIterable(metas, metaName, metaValues.getString(j));
				}
			}
		}
		JsonArray linkArray = jsonObject.getJsonArray(ENOVIA_OBJECT_RESPONSE_LINK_ARRAY);
		for (int i = 0; i < linkArray.size(); i++) {
			JsonObject linkObject = linkArray.getJsonObject(i);
			String fromUri;
			if (linkObject.containsKey(ENOVIA_OBJECT_RESPONSE_LINK_FROM_ATTRIBUTE)) {
				fromUri = linkObject.getString(ENOVIA_OBJECT_RESPONSE_LINK_FROM_ATTRIBUTE);
			} else {
				fromUri = null;
			}
			String toUri;
			if (linkObject.containsKey(ENOVIA_OBJECT_RESPONSE_LINK_TO_ATTRIBUTE)) {
				toUri = linkObject.getString(ENOVIA_OBJECT_RESPONSE_LINK_TO_ATTRIBUTE);
			} else {
				toUri = null;
			}
			String name;
			if (linkObject.containsKey(ENOVIA_OBJECT_RESPONSE_LINK_NAME_ATTRIBUTE)) {
				name = linkObject.getString(ENOVIA_OBJECT_RESPONSE_LINK_NAME_ATTRIBUTE);
			} else {
				name = null;
			}
			// fromUri wins over toUri: {"fromUri": "a", "toUri": "b", "name": "n"} becomes
			// ItemLink.from("a", "n") and "b" is dropped, while a link with neither URI is
			// skipped.
			if (StringUtils.isNotEmpty(fromUri)) {
				links.add(ItemLink.from(fromUri, name));
			} else if (StringUtils.isNotEmpty(toUri)) {
				links.add(ItemLink.to(toUri, name));
			}
		}
		// the files array is only written when the holder has files
		if (jsonObject.containsKey(ENOVIA_OBJECT_RESPONSE_FILES_ARRAY)) {
			JsonArray fileArray = jsonObject.getJsonArray(ENOVIA_OBJECT_RESPONSE_FILES_ARRAY);
			for (int i = 0; i < fileArray.size(); i++) {
				JsonObject fileObject = fileArray.getJsonObject(i);
				// Files are decoded by the shared serializer's context-free overload.
				files.add(FILE_CONTAINER_SIMPLE_SERIALIZER.deSerializeInternal(fileObject));
			}
		}
		// The constructor takes objectTypeId before objectType, the reverse of their order in the
		// written JSON.
		return new MatrixObjectHolder(source, id, physicalId, logicalId, majorId, modified, stamp, objectTypeId, objectType, metas, links, files);
	}

	@Override
	protected Class<MatrixObjectHolder> getSupportedClass() {
		return MatrixObjectHolder.class;
	}
}
