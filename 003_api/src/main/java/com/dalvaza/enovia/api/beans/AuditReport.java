/*
 * Serializable holder for an audit result: one object type plus a list of per-type entries, each
 * with an id, a name, a fixed total count and two string lists. The lists are final but mutable,
 * and their getters return the lists themselves rather than copies, so callers fill a report by
 * adding through those getters.
 */
package com.dalvaza.enovia.api.beans;

import com.dalvaza.enovia.api.container.ObjectType;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collection;

public class AuditReport implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ObjectType objectType;
	/**
	 * Starts empty; entries are appended through getTypeCounts, as the JSON deserializer does
	 * after building the report.
	 */
	private final Collection<TypeCounts> typeCounts = Lists.newArrayList();

	public AuditReport(ObjectType objectType) {
		this.objectType = objectType;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public Collection<TypeCounts> getTypeCounts() {
		return typeCounts;
	}


	public static class TypeCounts implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String id;
		private final String name;
		private final int totalCount;
		private final Collection<String> fileExtensions = Lists.newArrayList();
		private final Collection<String> fcsOnWichFilesAreSynchronized = Lists.newArrayList();

		public TypeCounts(String id, String name, int totalCount) {
			this.id = id;
			this.name = name;
			this.totalCount = totalCount;
		}
		
		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
		public int getTotalCount() {
			return totalCount;
		}
		public Collection<String> getFileExtensions() {
			return fileExtensions;
		}
		public Collection<String> getFcsOnWichFilesAreSynchronized() {
			return fcsOnWichFilesAreSynchronized;
		}
	}
}
