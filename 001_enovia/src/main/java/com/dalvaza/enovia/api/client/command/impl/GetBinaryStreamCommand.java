/*
 * Wraps the FileContainer that names the file whose binary content is requested, with a
 * BinaryResult as result.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.container.BinaryResult;
import com.dalvaza.enovia.api.container.FileContainer;

public class GetBinaryStreamCommand implements Command<BinaryResult> {

	private final FileContainer fileContainer;

	public GetBinaryStreamCommand(FileContainer fileContainer) {
		this.fileContainer = fileContainer;
	}

	/**
	 * @return the container of document in the document container.
	 */
	public FileContainer getFileContainer() {
		return fileContainer;
	}

	@Override
	public String getName() {
		// Built from the container's object id and name, e.g. "GetBinaryStream(id1:a.pdf)". A null
		// container makes this call throw NullPointerException.
		return "GetBinaryStream(" + this.fileContainer.getObjectId() + ':' + this.fileContainer.getName() + ')';
	}
}
