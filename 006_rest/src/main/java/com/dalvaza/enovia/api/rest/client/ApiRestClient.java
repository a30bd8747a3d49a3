package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.Payload;

import java.util.Map;

/**
 * Abstraction of a RestClient based on top of ENOVIA services. Users of the interface should be able to transparently
 * execute requests to an ENOVIA API using that abstraction implementation.
 */
public interface ApiRestClient {	
	/**
	 * Executes an http post request for the given input and output type.
	 *
	 * @param input  Input payload which will be sent in the request to the server
	 * @param uri	 Relative URI the payload should be sent to
	 * @param output Class of the output payload
	 * @param <I> Input payload type
	 * @param <O> Output payload type
	 * @return Output payload wrapped in an ApiResponse
	 */
	public <I extends Payload, O extends Payload> ApiResponse<O> executePost(I input, String uri, Class<O> output) throws Exception;

	/**
	 * Executes an http get request for the given output type.
	 *
	 * @param queryParameters Map of key/value pairs to be added as parameters to the query
	 * @param uri	 Relative URI the request should be sent to
	 * @param output Class of the output payload
	 * @param <I> Input payload type
	 * @param <O> Output payload type
	 * @return Output payload wrapped in an ApiResponse
	 */
	public <I extends Payload, O extends Payload> ApiResponse<O> executeGet(Map<String, String> queryParameters, String uri, Class<O> output) throws Exception;
}
