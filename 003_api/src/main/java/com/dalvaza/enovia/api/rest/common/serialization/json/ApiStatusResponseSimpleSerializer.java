/*
 * Converts an ApiStatusResponse to a JSON object holding a "clientStatuses" array and back. Each
 * array element is one client's object with connection count, last active time, connected user,
 * total API calls and query count, and is rebuilt as a ClientStatusImpl. Date-times are printed
 * and parsed with the one shared DateTimeDisplay format. Missing counts read back as -1, and a
 * missing user or time reads back as null. The context variants delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.enovia.api.rest.common.container.impl.ClientStatusImpl;
import com.dalvaza.enovia.api.rest.common.json.ApiStatusResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.collect.ImmutableList;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class ApiStatusResponseSimpleSerializer extends AbstractSimpleTypeSerializer<ApiStatusResponse> {

	/**
	 * Shared by both directions, so the pattern that prints lastActiveDateTime is the same one
	 * that parses it.
	 */
	private final static DateTimeDisplay SERIALIZATION_DATETIME_FORMAT = new DateTimeDisplay();
	
	private static final String CLIENT_STATUS_ARRAY = "clientStatuses";
	private static final String CLIENT_STATUS_ACTIVE_CONNECTION_COUNT_ATTRIBUTE = "activeConnectionCount";
	private static final String CLIENT_STATUS_LAST_ACTIVE_DATETIME_ATTRIBUTE = "lastActiveDateTime";
	private static final String CLIENT_STATUS_CONNECTED_USER_ATTRIBUTE = "connectedUser";
	private static final String CLIENT_STATUS_QUERY_COUNT_ATTRIBUTE = "queryCount";
	private static final String CLIENT_STATUS_TOTAL_API_CALLS_ATTRIBUTE = "totalApiCalls";

	
	@Override
	protected void serializeInternal(JsonGenerator jsonGen, ApiStatusResponse typeObj) throws Exception {
		jsonGen.writeStartArray(CLIENT_STATUS_ARRAY);
		for(final ClientStatus clientStatus : typeObj.getClientStatuses()) {
			jsonGen.writeStartObject();
			jsonGen.write(CLIENT_STATUS_ACTIVE_CONNECTION_COUNT_ATTRIBUTE, clientStatus.getActiveConnectionCount());
			// A null time or an empty user is left out of the client object, which the reader maps
			// back to null.
			if(clientStatus.getLastActiveDateTime() != null) {
				jsonGen.write(CLIENT_STATUS_LAST_ACTIVE_DATETIME_ATTRIBUTE, clientStatus.getLastActiveDateTime().print(SERIALIZATION_DATETIME_FORMAT));
			}
			if(StringUtils.isNotEmpty(clientStatus.getConnectedUser())) {
				jsonGen.write(CLIENT_STATUS_CONNECTED_USER_ATTRIBUTE, clientStatus.getConnectedUser());
			}
			jsonGen.write(CLIENT_STATUS_TOTAL_API_CALLS_ATTRIBUTE, clientStatus.getTotalAPICalls());
			// getTotalQueryCount is written under "queryCount". The constructor below takes
			// queryCount before totalApiCalls, so swapping those arguments would mix up the two
			// counts.
			jsonGen.write(CLIENT_STATUS_QUERY_COUNT_ATTRIBUTE, clientStatus.getTotalQueryCount());

			jsonGen.writeEnd();
		}
		jsonGen.writeEnd();
	}

	@Override
	protected ApiStatusResponse deSerializeInternal(JsonObject jsonObj) throws Exception {
		// Unlike the per-client fields, the top-level array has no default and must be present.
		final JsonArray clientStatusesArray = jsonObj.getJsonArray(CLIENT_STATUS_ARRAY);

		final ImmutableList.Builder<ClientStatus> statusBuilder = ImmutableList.builder();

		for(int i = 0; i < clientStatusesArray.size(); i++) {
			final JsonObject clientStatusJson = clientStatusesArray.getJsonObject(i);

			final int activeConnectionCount = clientStatusJson.containsKey(CLIENT_STATUS_ACTIVE_CONNECTION_COUNT_ATTRIBUTE) ? 
					clientStatusJson.getInt(CLIENT_STATUS_ACTIVE_CONNECTION_COUNT_ATTRIBUTE) : -1;

			// Parsed with the same pattern that SERIALIZATION_DATETIME_FORMAT used to print it.
			final DateTimeWrapper lastActiveDateTime = clientStatusJson.containsKey(CLIENT_STATUS_LAST_ACTIVE_DATETIME_ATTRIBUTE) ? 
					DateTimeWrapper.fromPattern(clientStatusJson.getString(CLIENT_STATUS_LAST_ACTIVE_DATETIME_ATTRIBUTE), SERIALIZATION_DATETIME_FORMAT.getDateTimeFormat()) : null;
					
			final String connectedUser = clientStatusJson.containsKey(CLIENT_STATUS_CONNECTED_USER_ATTRIBUTE) ?
					clientStatusJson.getString(CLIENT_STATUS_CONNECTED_USER_ATTRIBUTE) : null;

			final int totalApiCalls = clientStatusJson.containsKey(CLIENT_STATUS_TOTAL_API_CALLS_ATTRIBUTE) ?
					clientStatusJson.getInt(CLIENT_STATUS_TOTAL_API_CALLS_ATTRIBUTE) : -1;

			final int queryCount = clientStatusJson.containsKey(CLIENT_STATUS_QUERY_COUNT_ATTRIBUTE) ? 
					clientStatusJson.getInt(CLIENT_STATUS_QUERY_COUNT_ATTRIBUTE) : -1;

			// ClientStatusImpl receives the time as a string plus its pattern, so the parsed value
			// is printed again with that same pattern rather than passed as a DateTimeWrapper. The
			// argument order is count, user, queryCount, totalApiCalls.
			statusBuilder.add(new ClientStatusImpl(activeConnectionCount, connectedUser, queryCount, totalApiCalls, SERIALIZATION_DATETIME_FORMAT.getDateTimeFormat(),
					lastActiveDateTime != null ? lastActiveDateTime.print(SERIALIZATION_DATETIME_FORMAT.getDateTimeFormat()) : null));
		}
		// The builder yields an immutable list in the same order as the JSON array.
		return new ApiStatusResponse(statusBuilder.build());	
	}

	@Override
	protected void serializeInternal(JsonGenerator jsonGen, ApiStatusResponse typeObj, SerializationContext context) throws Exception {
		serializeInternal(jsonGen, typeObj);
	}

	@Override
	protected ApiStatusResponse deSerializeInternal(JsonObject jsonObj, SerializationContext context) throws Exception {
		return deSerializeInternal(jsonObj);
	}

	@Override
	protected Class<ApiStatusResponse> getSupportedClass() {
		return ApiStatusResponse.class;
	}

}
