/*
 * Forwards every write to the wrapped writer and counts the characters passed.
 */
package com.dalvaza.papi.enovia.commons.io;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/** Writer counting the characters written through it. */
public class CountingWriter extends FilterWriter {

	private long count;

	public CountingWriter(Writer out) {
		super(out);
	}

	@Override
	public void write(int c) throws IOException {
		// The count moves only after the write succeeds, so a write that throws is not counted.
		// Writer routes write(String) and write(char[]) through the overridden ranged methods, so
		// each character is counted once.
		super.write(c);
		count++;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		super.write(cbuf, off, len);
		count += len;
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		super.write(str, off, len);
		count += len;
	}

	/** Number of characters written so far. */
	public long getCount() {
		return count;
	}
}
