/*
 * Performs a one-shot HTTP GET with a fresh default client and returns the response body as a
 * UTF-8 string. Any status other than 200, including other 2xx codes, raises an Exception naming
 * the status and URL. The client and the response are both closed by try-with-resources, so
 * nothing is pooled or reused.
 */
package com.dalvaza.enovia.api.rest.client;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public abstract class HttpHelper {
	/**
	 * The private constructor prevents instantiation, so the class is used only through its static
	 * method.
	 */
	private HttpHelper() {};
	
	public static String executeGet(final String url) throws Exception {
		try (final CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
		final HttpGet getRequest = new HttpGet(url);

		// Send it
		try (final CloseableHttpResponse httpResponse = httpClient.execute(getRequest)) {
		if( httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK ) {
		    throw new Exception("Wrong status '" + httpResponse.getStatusLine().getStatusCode() + "' on URL '" + url + "'"); 
		}
		return IOUtils.toString(((HttpResponse)httpResponse).getEntity().getContent(),"UTF-8");		
		}
		}
	}

}
