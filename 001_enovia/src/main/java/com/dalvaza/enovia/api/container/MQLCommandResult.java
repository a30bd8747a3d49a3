/*
 * Immutable holder for an MQL command and its outcome: the Reader constructor marks success with a
 * null error message, and the String constructor marks failure with null data. Check isError
 * before using getData or getErrorMessage.
 */
package com.dalvaza.enovia.api.container;

import java.io.Reader;

/**
 *
 * Result of a MQL Command: either its data or an error message
 *
 */
public class MQLCommandResult {
    public MQLCommandResult(String mqlCommand, Reader data) {
        this.mqlCommand = mqlCommand;
        // The Reader is stored as given, not read or closed here.
        this.data = data;
        this.error = false;
        this.errorMessage = null;
    }

    public MQLCommandResult(String mqlCommand, String errorMessage) {
        this.mqlCommand = mqlCommand;
        this.data = null;
        this.error = true;
        this.errorMessage = errorMessage;
    }

    public String getMqlCommand() {
        return mqlCommand;
    }

    public Reader getData() {
        return data;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private final String mqlCommand;
    private final Reader data;
    private final boolean error;
    private final String errorMessage;
}
