/*
 * Supplies the business-object and relationship filters of a data-model filter.
 */
package com.dalvaza.enovia.api.client.config;

public interface DynamicDataModelFilterConfigurator {
	
	public BusinessObjectFilter getBusinessObjectFilter();
		
	public RelationshipFilter getRelationshipFilter();

}
