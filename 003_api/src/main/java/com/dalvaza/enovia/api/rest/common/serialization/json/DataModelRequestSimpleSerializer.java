/*
 * Writes a data model request as a lightweight flag and a start time, plus a fixed marker entry,
 * and reads the flag and start time back with defaults for missing values. The context overloads
 * delegate, so the context plays no part.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.DataModelRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class DataModelRequestSimpleSerializer extends AbstractSimpleTypeSerializer<DataModelRequest> {

	private static final String LIGHTWEIGHT_ATTRIBUTE = "lightWeight";
	private static final String STARTTIME_PARAMETER = "startTime";

	@Override
	protected void serializeInternal(JsonGenerator jg, DataModelRequest datamodelRequest) throws Exception {
		// The marker entry uses the type name as both key and value; deserialization never reads
		// it, so it only tags the written JSON.
		jg.write("DataModelRequest", "DataModelRequest");
		jg.write(LIGHTWEIGHT_ATTRIBUTE, datamodelRequest.isLightWeight());
		jg.write(STARTTIME_PARAMETER, datamodelRequest.startTime());
	}

	@Override
	protected DataModelRequest deSerializeInternal(JsonObject json) throws Exception {
		// Defaults to false when the key is missing or its value is not a JSON boolean.
		boolean datamodelRequestLightweight = json.getBoolean(LIGHTWEIGHT_ATTRIBUTE, false);
		JsonNumber jsonStartTime = json.getJsonNumber(STARTTIME_PARAMETER);
		// A missing start time becomes 0, while a present non-number value makes getJsonNumber
		// throw ClassCastException; longValue truncates fractions, so 12.7 reads as 12.
		long startTime = jsonStartTime == null ? 0 : jsonStartTime.longValue();
		return new DataModelRequest(datamodelRequestLightweight, startTime);
	}

	@Override
	protected Class<DataModelRequest> getSupportedClass() {
		return DataModelRequest.class;
	}

	@Override
	protected void serializeInternal(JsonGenerator object, DataModelRequest input, SerializationContext context) throws Exception {
		// The context is ignored.
		this.serializeInternal(object, input);
	}

	@Override
	protected DataModelRequest deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
		return this.deSerializeInternal(object);
	}

}
