package com.dalvaza.enovia.api.rest.common.serialization.xml.adapters;

import com.dalvaza.enovia.api.client.datamodel.DataModelHolder;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.rest.common.json.DataModelResponse;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

/**
 * Keeps the response as four fields that get rebuilds into a response.
 */
public class DataModelResponseWrapper extends PayloadWrapper<DataModelResponse> {
	private static final long serialVersionUID = 1L;
	
	private EnoviaServerVersion version;

	private String enoviaDateTimeFormat;

	private ENOVIADateTime maxModified;

	private DataModelHolder dataModelHolder;

	@Override
	public DataModelResponse get() {
		// Builds a new response on every call; before load runs, all fields are still null.
		return new DataModelResponse(version, enoviaDateTimeFormat, maxModified, dataModelHolder);
	}

	@Override
	public void load(DataModelResponse con) {
		version = con.getVersion();
		enoviaDateTimeFormat = con.getEnoviaDateTimeFormat();
		maxModified = con.getMaxModified();
		dataModelHolder = con.getDataModelHolder();		
	}
}
