package com.dalvaza.enovia.api.rest.server.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.output.CloseShieldOutputStream;

/**
 * A writer whose close only flushes, leaving the servlet output stream open for sendError or later
 * writes.
 */
public class NonClosingUTF8Writer extends OutputStreamWriter {

	public NonClosingUTF8Writer(OutputStream out) throws UnsupportedEncodingException {
		// The override empties close, so closing never reaches the servlet stream.
		super(new CloseShieldOutputStream(out) {
			@Override
			public void close() {	
				//Prevent resource from closing.
				//This stream must remain open to be sure to be able to send an exception if needed. 
			}
		}, "UTF-8");
	}

	/**
	 * Flushes buffered characters so they reach the stream without closing it.
	 */
	@Override
	public void close() throws IOException {
		//Did superclass flush, and not close, here.
		super.flush();
	}
}
