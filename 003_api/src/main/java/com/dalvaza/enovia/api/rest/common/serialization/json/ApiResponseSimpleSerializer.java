/*
 * Converts an ApiResponse envelope to JSON and back. The envelope holds a status, optional error
 * text and remote stack trace, optional next-page and payload-reference ids, and an optional
 * payload tagged with its class name. SimpleJsonSerializer supplies the serializer for the
 * payload's class. That serializer's serializeInternal/deSerializeInternal are called directly, so
 * the payload's members go into the nested "payload" object and the context is passed on. The
 * plain variants delegate to the context ones with a null context. Reading rebuilds the response
 * through ApiResponse's factory methods, chosen by status.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.base.Preconditions;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class ApiResponseSimpleSerializer extends AbstractSimpleTypeSerializer<ApiResponse> {

	private static final String STATUS_ATTRIBUTE = "status";
	private static final String ERROR_MESSAGE_ATTRIBUTE = "errorMessage";
	private static final String REMOTE_STACKTRACE_ATTRIBUTE = "remoteStackTrace";
	private static final String PAYLOAD_JSON_OBJECT = "payload";
	private static final String NEXT_PAGE_ID_ATTRIBUTE = "nextPageId";
	private static final String PAYLOAD_REF_ID_ATTRIBUTE = "payloadRefId";
	/**
	 * Holds the fully qualified payload class name, which deserialization loads with
	 * Class.forName.
	 */
	public static final String PAYLOAD_CLASS_ATTRIBUTE = "payloadClass";


	@Override
	protected void serializeInternal(JsonGenerator jsonGen, ApiResponse typeObj) throws Exception {
		serializeInternal(jsonGen, typeObj, null);
	}

	@Override
	protected ApiResponse deSerializeInternal(JsonObject jsonObj) throws Exception {
		return deSerializeInternal(jsonObj, null);
	}
	
	
	@Override
	protected void serializeInternal(JsonGenerator jsonGen, ApiResponse typeObj, SerializationContext context) throws Exception {

		jsonGen.write(STATUS_ATTRIBUTE, typeObj.getStatus().name());
		if(StringUtils.isNotEmpty(typeObj.getErrorMessage())) {
			jsonGen.write(ERROR_MESSAGE_ATTRIBUTE, typeObj.getErrorMessage());
		}

		if(StringUtils.isNotEmpty(typeObj.getRemoteStackTrace())) {
			jsonGen.write(REMOTE_STACKTRACE_ATTRIBUTE, typeObj.getRemoteStackTrace());
		}
		if(typeObj.getPayload() != null) {
			// Recorded so that deserialization can load the class and look up the matching
			// serializer.
			jsonGen.write(PAYLOAD_CLASS_ATTRIBUTE, typeObj.getPayload().getClass().getName());
			jsonGen.writeStartObject(PAYLOAD_JSON_OBJECT);
			// Calling serializeInternal rather than serialize writes the payload's members into
			// the already opened "payload" object instead of starting a new document on a writer.
			final AbstractSimpleTypeSerializer<Payload> payloadSerializer = SimpleJsonSerializer.getSupportedSerializer(typeObj.getPayload());
			payloadSerializer.serializeInternal(jsonGen, typeObj.getPayload(), context);
			jsonGen.writeEnd();
		}

		if(StringUtils.isNotEmpty(typeObj.getNextPageId())) {
			jsonGen.write(NEXT_PAGE_ID_ATTRIBUTE, typeObj.getNextPageId());
		}

		if(StringUtils.isNotEmpty(typeObj.getPayloadRefId())) {
			jsonGen.write(PAYLOAD_REF_ID_ATTRIBUTE, typeObj.getPayloadRefId());
		}
	}

	@Override
	protected ApiResponse deSerializeInternal(JsonObject jsonObj, SerializationContext context) throws Exception {


		// A missing status is treated as error.
		final ApiResponse.ResponseStatus resStatus = jsonObj.containsKey(STATUS_ATTRIBUTE) ?
				ApiResponse.ResponseStatus.valueOf(jsonObj.getString(STATUS_ATTRIBUTE)) : ApiResponse.ResponseStatus.error;

		final String errorMessage = jsonObj.containsKey(ERROR_MESSAGE_ATTRIBUTE) ?
				jsonObj.getString(ERROR_MESSAGE_ATTRIBUTE) : null;

		final String remoteStackTrace = jsonObj.containsKey(REMOTE_STACKTRACE_ATTRIBUTE) ? 
				jsonObj.getString(REMOTE_STACKTRACE_ATTRIBUTE) : null;
		
		// Class.forName throws ClassNotFoundException if the named class cannot be loaded on this
		// side.
		final Class<?> payloadClass = jsonObj.containsKey(PAYLOAD_CLASS_ATTRIBUTE) ?
				Class.forName(jsonObj.getString(PAYLOAD_CLASS_ATTRIBUTE)) : null;

		
		final Payload payload;
		// Both the payload object and its class tag are required; either one alone yields a null
		// payload.
		if(jsonObj.containsKey(PAYLOAD_JSON_OBJECT) && payloadClass != null) {
			final AbstractSimpleTypeSerializer<Payload> serializer = (AbstractSimpleTypeSerializer<Payload>) SimpleJsonSerializer.getSupportedSerializerFromClass(payloadClass);
			Preconditions.checkState(serializer != null, "Payload type '" + payloadClass + "' is not serializable. Cannot find serializer for it");
			payload = serializer.deSerializeInternal(jsonObj.getJsonObject(PAYLOAD_JSON_OBJECT), context);
		}
		else{
			payload = null;
		}

		final String nextPageId = jsonObj.containsKey(NEXT_PAGE_ID_ATTRIBUTE) ?
				jsonObj.getString(NEXT_PAGE_ID_ATTRIBUTE) : null;

		final String payloadRefId = jsonObj.containsKey(PAYLOAD_REF_ID_ATTRIBUTE) ?
				jsonObj.getString(PAYLOAD_REF_ID_ATTRIBUTE) : null;
				
		// Only the ok branch uses payload, nextPageId and payloadRefId. authentication_required
		// drops every other field, and not_allowed and error keep only the message and stack
		// trace. For example, status "error" with no errorMessage calls error(remoteStackTrace).
		// Any status other than these three goes to ok.
		if(resStatus == ApiResponse.ResponseStatus.authentication_required)
			return ApiResponse.authenticationRequired();
		else if(resStatus == ApiResponse.ResponseStatus.not_allowed)
			return ApiResponse.notAllowed(errorMessage, remoteStackTrace);
		else if(resStatus == ApiResponse.ResponseStatus.error)
			if(StringUtils.isEmpty(errorMessage))
				return ApiResponse.error(remoteStackTrace);
			else
				return ApiResponse.error(errorMessage, remoteStackTrace);
		else
			return ApiResponse.ok(payload, nextPageId, payloadRefId);
	}

	@Override
	protected Class<ApiResponse> getSupportedClass() {
		return ApiResponse.class;
	}
}
