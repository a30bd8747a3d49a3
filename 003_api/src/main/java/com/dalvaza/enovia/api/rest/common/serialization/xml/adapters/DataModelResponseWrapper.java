package com.dalvaza.enovia.api.rest.common.serialization.xml.adapters;

import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.rest.common.json.DataModelResponse;

/**
 * Keeps the response as two fields that get rebuilds into a response.
 */
public class DataModelResponseWrapper extends PayloadWrapper<DataModelResponse> {
	private static final long serialVersionUID = 1L;
	
	private EnoviaServerVersion version;

	private DataModelHolder dataModelHolder;

	@Override
	public DataModelResponse get() {
		// Builds a new response on every call; before load runs, both fields are still null.
		return new DataModelResponse(version, dataModelHolder);
	}

	@Override
	public void load(DataModelResponse con) {
		version = con.getVersion();
		dataModelHolder = con.getDataModelHolder();		
	}
}
