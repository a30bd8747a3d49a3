/*
 * Implements DataModel by forwarding each call unchanged to the wrapped model and returning its
 * result as is. The wrapped model is the only state kept, so the behaviour of lookups, visits and
 * collections is entirely that of the wrapped instance. A subclass can override single methods and
 * keep the rest delegated.
 */
package com.dalvaza.enovia.api.rest.client;

import com.dalvaza.enovia.api.client.datamodel.PageHolder;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.Dimension;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.Visitor;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;

import java.util.Collection;
import java.util.Map;

/**
 * Wrapper around a DataModel delegating every call to the wrapped datamodel.
 */
public class DataModelWrapper implements DataModel {
	/**
	 * Receives every call; the constructor does not check it for null, so a null model fails with
	 * NullPointerException at the first delegated call.
	 */
	private final DataModel wrappedDataModel;
	public DataModelWrapper(final DataModel wrappedDataModel, final String datamodelName, final String datamodelVersion) {
		this.wrappedDataModel = wrappedDataModel;
	}

	@Override
	public <T extends Type, V extends Visitor> V visitRoots(final Class<T> klass, final V visitor) {
		// Returns whatever visitor the wrapped model returns, not necessarily the one passed in.
		return wrappedDataModel.visitRoots(klass, visitor);
	}

	@Override
	public Map<String, Attribute> getAttributes() {
		// The map instance comes straight from the wrapped model, so any change made through it
		// affects that model too if the map is mutable.
		return wrappedDataModel.getAttributes();
	}

	@Override
	public Map<String, Dimension> getDimensions() {
		return wrappedDataModel.getDimensions();
	}

	@Override
	public Collection<BusinessObjectType> getTypes() {
		return wrappedDataModel.getTypes();
	}

	@Override
	public BusinessObjectType getTypeById(final String id) {
		// Unknown ids yield whatever the wrapped model returns for them; no extra check is made
		// here.
		return wrappedDataModel.getTypeById(id);
	}

	@Override
	public RelationshipType getRelationshipById(final String id) {
		return wrappedDataModel.getRelationshipById(id);
	}

	@Override
	public InterfaceType getInterfaceTypeById(final String id) {
		return wrappedDataModel.getInterfaceTypeById(id);
	}

	@Override
	public PathType getPathTypeById(final String id) {
		return wrappedDataModel.getPathTypeById(id);
	}

	@Override
	public Collection<RelationshipType> getRelationships() {
		return wrappedDataModel.getRelationships();
	}

	@Override
	public Collection<InterfaceType> getInterfaces() {
		return wrappedDataModel.getInterfaces();
	}

	@Override
	public boolean isAllowedInterface(InterfaceType type) {
		// The allow decision is made entirely by the wrapped model.
		return wrappedDataModel.isAllowedInterface(type);
	}

	@Override
	public Collection<PathType> getPathTypes() {
		return wrappedDataModel.getPathTypes();
	}

	@Override
	public Collection<LinkType> getLinkTypes() {
		return wrappedDataModel.getLinkTypes();
	}

	@Override
	public ENOVIADateTime getLastModified() {
		// Date and parser objects are the wrapped model's own instances.
		return wrappedDataModel.getLastModified();
	}

	@Override
	public ENOVIADateTimeFactory getENOVIADateTimeParser() {
		return wrappedDataModel.getENOVIADateTimeParser();
	}

	@Override
	public <T extends Type> Map<Attribute, String> getCustomSelectsForType(T type) {
		return wrappedDataModel.getCustomSelectsForType(type);
	}

	@Override
	public long startTime() {
		// Start time is passed through unchanged from the wrapped model.
		return wrappedDataModel.startTime();
	}

	@Override
	public Collection<PageHolder> getPageHolder() {
		// Page holders come directly from the wrapped model's collection.
		return wrappedDataModel.getPageHolder();
	}	
}
