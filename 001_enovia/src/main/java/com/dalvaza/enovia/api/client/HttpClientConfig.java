package com.dalvaza.enovia.api.client;

/**
 * Socket settings for HTTP clients. Every getter may return null, which leaves that setting at the
 * HTTP client's default. Boxed types keep "unset" distinct from false or zero.
 */
public interface HttpClientConfig {

    /**
     * Leaves every setting unset, so all defaults apply.
     */
    public static final HttpClientConfig EMPTY_INSTANCE = new HttpClientConfig() {

        @Override
        public Integer getSoLinger() {
            return null;
        }

        @Override
        public Integer getSoTimeout() {
            return null;
        }

        @Override
        public Boolean hasSoKeepAlive() {
            return null;
        }

        @Override
        public Boolean hasSoReuseAddress() {
            return null;
        }

        @Override
        public Boolean hasTcpNoDelay() {
            return null;
        }

        @Override
        public Integer getConnectTimeout() {
            return null;
        }

    };

    /**
     * @return the soLinger in seconds for http socket or null if not defined
     */
    Integer getSoLinger();

    /**
     * @return the soTimeout in milliseconds for http socket or null if not defined
     */
    Integer getSoTimeout();

    /**
     * @return true if hasSoKeepAlive for http socket, false if not enabled or null if default
     */
    Boolean hasSoKeepAlive();

    /**
     * @return true if hasSoReuseAddress for http socket, false if not enabled or null if default
     */
    Boolean hasSoReuseAddress();

    /**
     * @return true if hasTcpNoDelay for http socket, false if not enabled or null if default
     */
    Boolean hasTcpNoDelay();

    /**
     * @return the connectTimeout in milliseconds for http socket or null if not defined
     */
    Integer getConnectTimeout();
}
