// Stand-in for the vendor ENOVIA ADK (com.matrixone.client.fcs), written from the project's call sites.
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.OutputStream;

/** Gives the stream each checked-out file is written to. */
public interface OutputStreamSource {
	OutputStream getNextOutputStream(String fileName, boolean unused) throws IOException;
}
