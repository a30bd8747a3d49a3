/*
 * Read-only view of an authentication outcome: success and error flags, an error message and four
 * string collections, all set once in the constructor. The collections are stored and returned
 * exactly as passed, with no copy, so later changes by whoever supplied them show through. The two
 * flags are independent, and nothing here keeps them consistent with each other.
 */
package com.dalvaza.enovia.api.rest.common.container.impl;

import com.dalvaza.enovia.api.client.RichAuthenticationResult;

import java.util.Collection;

public class RichAuthenticationResultImpl implements RichAuthenticationResult {

    private final boolean isSuccess;
    private final boolean isError;
    private final String errorMessage;
    private final Collection<String> securityTokens;
    private final Collection<String> projectTokens;
    private final Collection<String> securityV2Context;
    private final Collection<String> assignements;

    public RichAuthenticationResultImpl(boolean isSuccess, boolean isError, String errorMessage,
                                        Collection<String> securityTokens, Collection<String> projectTokens, Collection<String> securityV2Context, Collection<String> assignements) {
        this.isSuccess = isSuccess;
        this.isError = isError;
        this.errorMessage = errorMessage;
        this.securityTokens = securityTokens;
        this.projectTokens = projectTokens;
        this.securityV2Context = securityV2Context;
        this.assignements = assignements;
    }

    public boolean isSuccess() {
        return this.isSuccess;
    }

    public boolean isError() {
        return this.isError;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public Collection<String> getSecurityTokens() {
        return this.securityTokens;
    }

    /**
     * Returns the collection passed as projectTokens.
     */
    public Collection<String> getProjectSecurityTokens() {
        return this.projectTokens;
    }

	public Collection<String> getSecurityV2Context() {
		return this.securityV2Context;
	}

	/**
	 * Returns the collection passed as the constructor's assignements argument.
	 */
	public Collection<String> getAssignments() {
		return this.assignements;
	}

}
