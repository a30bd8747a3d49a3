/*
 * Gives access to output and input streams that are opened on demand.
 */
package com.dalvaza.enovia.api.client.impl;

import java.io.InputStream;
import java.io.OutputStream;

public interface InputOutputStream {

    OutputStream openOutputStream() throws Exception;

    InputStream openInputStream() throws Exception;
}
