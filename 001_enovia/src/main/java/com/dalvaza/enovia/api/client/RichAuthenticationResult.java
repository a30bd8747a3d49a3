package com.dalvaza.enovia.api.client;

import java.util.Collection;

/**
 * The authentication result
 */
public interface RichAuthenticationResult {

    /**
     * @return <code>true</code> if authentication succeeded otherwise <code>false</code>
     */
    boolean isSuccess();

    /**
     * @return <code>true</code> if authentication is in error otherwise <code>false</code>
     */
    boolean isError();

    /**
     * @return error message if any
     */
    String getErrorMessage();

    /**
     * @return the security tokens used by the authenticated user
     */
    Collection<String> getSecurityTokens();

    /**
     * @return the security tokens project used by the authenticated user
     */
    Collection<String> getProjectSecurityTokens();

    /**
     * @return the security v2 context
     */
    Collection<String> getSecurityV2Context();

    /**
     * @return the user assignements
     */
    Collection<String> getAssignments();

}
