/*
 * Binary content tied to its source file container and streamed out through writeTo.
 */
package com.dalvaza.enovia.api.container;

import java.io.OutputStream;

public interface BinaryResult {

    FileContainer getSourceFileContainer();

    void writeTo(OutputStream os) throws Exception;
}
