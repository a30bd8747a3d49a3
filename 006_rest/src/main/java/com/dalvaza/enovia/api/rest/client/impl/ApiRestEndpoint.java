/*
 * Describes one REST target as an HTTP host plus a web application root path.
 */
package com.dalvaza.enovia.api.rest.client.impl;

import org.apache.http.HttpHost;

public interface ApiRestEndpoint {

    HttpHost getHost();

    String getWebappRoot();
}
