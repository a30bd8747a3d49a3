package com.dalvaza.enovia.api.client;

/**
 * API of the result of an authentication.
 */
public interface AuthenticationResult {

    /**
     * @return true if the authentication was a success, false otherwise.
     */
    boolean isSuccess();

    /**
     * @return true if the authentication was an error, false otherwise.
     */
    boolean isError();

    /**
     * @return An error message, if <code>isSuccess()</code> returns false
     */
    String getErrorMessage();

    /**
     * @return Security tokens, one for every vault, if <code>isSuccess()</code> returns true.
     */
    Iterable<String> getSecurityTokens();



    /**
     * @return Security tokens for projects, one for every vault, if <code>isSuccess()</code> returns true.
     */
    Iterable<String> getProjectSecurityTokens();



    /**
     * @return Security V2 context, one for every vault, if <code>isSuccess()</code> returns true
     */
    Iterable<String> getSecurityV2Context();

    /**
     * @return de list of business role of the user or of the input provided role
     */
    Iterable<String> getAssignments();

}
