/*
 * Receives each setting of a BasicFileFilter through one callback per rule collection, plus the
 * size limit and trace flag; BasicFileFilter.accept(visitor) calls them in declaration order and
 * passes its live collections.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitor;

import java.util.List;
import java.util.Set;

public interface BasicFileFilterVisitor extends AutoCloseable, ConfigVisitor {

	void visitAcceptedFormats(Set<String> acceptedFormats);

	void visitExcludedFormats(Set<String> excludedFormats);

	void visitAcceptedFileExtensions(Set<String> acceptedFileExtensions);

	void visitExcludedFileExtensions(Set<String> excludedFileExtensions);

	void visitAccepetedFileNameRegexes(List<String> accepetedFileNameRegexes);

	void visitExcludedFileNameRegexes(List<String> excludedFileNameRegexes);

	void visitAcceptedStores(Set<String> acceptedStores);

	void visitExcludedStores(Set<String> excludedStores);

	void visitAcceptedLocations(Set<String> acceptedLocations);

	void visitExcludedLocations(Set<String> excludedLocations);

	void visitMaxFileSize(long maxFileSize);

	void visitTraceReason(boolean traceReason);

	/**
	 * Redeclared without a throws clause, so closing it in try-with-resources needs no catch for
	 * Exception.
	 */
	@Override
	void close();
}
