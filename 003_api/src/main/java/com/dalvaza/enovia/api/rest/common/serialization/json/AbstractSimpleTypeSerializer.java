/*
 * Base class for JSON serializers that each handle one class. The public serialize methods first
 * check the object against getSupportedClass. They then open a JSON object on the writer, let the
 * subclass write its members through serializeInternal, and close and flush. The deSerialize
 * methods require the requested class to equal the supported class exactly, read the whole reader
 * as one JSON object and hand it to deSerializeInternal. Each method exists with and without a
 * SerializationContext, so subclasses implement both variants. Static helpers write and read named
 * string arrays and create JSON builders.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.enovia.api.serialization.Serializer;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonGenerator;

import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

public abstract class AbstractSimpleTypeSerializer<T> implements Serializer {

	@Override
	public <O> void serialize(O object, Writer writer) throws Exception {
		// isInstance accepts subclasses of the supported class, whereas deSerialize accepts only
		// an exact class match.
		Preconditions.checkArgument(getSupportedClass().isInstance(object),
				"Unsupported type '" + object.getClass().getName() + "'");
		final JsonGenerator jsonGen = Json.createGenerator(writer);
		
		// The outer object is opened here, so serializeInternal implementations write named
		// members only and must close every array or object they open themselves.
		jsonGen.writeStartObject();
		serializeInternal(jsonGen, (T)object);
		jsonGen.writeEnd();

		// Both the generator and the underlying writer are flushed; neither is closed here, so the
		// caller still owns the writer.
		jsonGen.flush();
		writer.flush();
	}
	
	@Override
	public <O> O deSerialize(Class<O> clazz, Reader reader) throws Exception {
		// equals rather than isAssignableFrom, so asking for a subclass or superclass of the
		// supported class is rejected.
		if(!clazz.equals(getSupportedClass()))
			throw new Exception("Unsupported type '" + clazz.getName() + "'");

		return (O)deSerializeInternal(parseJson(reader));
	}

	public <O> void serialize(O object, Writer writer, SerializationContext context) throws Exception {
		Preconditions.checkArgument(getSupportedClass().isInstance(object),
				"Unsupported type '" + object.getClass().getName() + "'");
		final JsonGenerator jsonGen = Json.createGenerator(writer);
		
		jsonGen.writeStartObject();
		serializeInternal(jsonGen, (T)object, context);
		jsonGen.writeEnd();

		jsonGen.flush();
		writer.flush();
	}

	public <O> O deSerialize(Class<O> clazz, Reader reader, SerializationContext context) throws Exception {
		if(!clazz.equals(getSupportedClass()))
			throw new Exception("Unsupported type '" + clazz.getName() + "'");

		return (O)deSerializeInternal(parseJson(reader), context);
	}

	protected abstract void serializeInternal(JsonGenerator jsonGen, T typeObj) throws Exception;
	protected abstract T deSerializeInternal(JsonObject jsonObj) throws Exception;
	

	
	/**
	 * Same as above but gives access to current serialization context, including registry data.
	 * See {@link SerializationContext}
	 * 
	 * @param jsonGen
	 * @param typeObj
	 * @param context
	 * @throws Exception
	 */
	protected abstract void serializeInternal(JsonGenerator jsonGen, T typeObj, SerializationContext context) throws Exception;  
	protected abstract T deSerializeInternal(JsonObject jsonObj, SerializationContext context) throws Exception;
	
	protected abstract Class<T> getSupportedClass();
	
	/** Builders for the serializers that build a JsonObject first (FCS configuration). */
	protected static final JsonObjectBuilder createObjectBuilder() {
		return Json.createObjectBuilder();
	}

	protected static final JsonArrayBuilder createArrayBuilder() {
		return Json.createArrayBuilder();
	}

	/** Writes the fields of a built object into the object the caller has opened. */
	protected static final void writeFields(JsonGenerator jsonGen, JsonObject fields) {
		// Each member of fields is copied as a name/value pair into whatever object is currently
		// open on jsonGen.
		fields.forEach(jsonGen::write);
	}

	/**
	 * Writes "label": [v1, v2, ...] as a named array, so it may only be called while an object is
	 * open.
	 */
	protected static final void emitStringArray(JsonGenerator jsonGen, final String arrayLabel, final Iterable<String> values) {
		jsonGen.writeStartArray(arrayLabel);
		for(final String value : values) {
			jsonGen.write(value);
		}
		jsonGen.writeEnd();
	}

	protected static final List<String> receiveStringArray(JsonObject jsonObj, final String arrayLabel) {
		final JsonArray valuesArray = jsonObj.getJsonArray(arrayLabel);
		// An array that CollectionUtils reports as empty yields an immutable empty list rather
		// than a new list.
		if(CollectionUtils.isEmpty(valuesArray))
			return Collections.emptyList();

		final List<String> values = Lists.newArrayListWithCapacity(valuesArray.size());
		for(int i = 0; i < valuesArray.size(); i++) {
			// getString throws ClassCastException if an element is not a JSON string.
			values.add(valuesArray.getString(i));
		}
		return values;
	}

	
	private JsonObject parseJson(final Reader reader) throws Exception {
		final JsonReader jsonReader = Json.createReader(reader);
		try{
			// readObject requires the top-level value to be a JSON object; the finally block
			// closes the caller's reader whether parsing succeeds or throws.
			return jsonReader.readObject();
		}finally{
			reader.close();
		}
	}

	@Override
	public String getFormatExtension() {
		return "json";
	}

}
