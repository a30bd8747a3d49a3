package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.BinaryResult;
import com.dalvaza.enovia.api.container.FileContainer;

import java.io.OutputStream;

/**
 * Binary result tied to the FileContainer it came from. error starts null, and only subclasses can
 * set it.
 */
public abstract class AbstractBinaryResult implements BinaryResult {

	protected final FileContainer fileContainer;

	/**
	 * The exception (if any) that occurred when the data stream on
	 * {@link #writeTo(java.io.OutputStream)} was called
	 */
	protected Exception error;

	protected AbstractBinaryResult(FileContainer fileContainer) {
		this.fileContainer = fileContainer;
		this.error = null;
	}

	@Override
	public final FileContainer getSourceFileContainer() {
		return this.fileContainer;
	}

	@Override
	public abstract void writeTo(OutputStream out) throws Exception;
}
