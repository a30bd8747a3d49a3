/*
 * Read-only outcome: a success flag plus business-object and relationship counts.
 */
package com.dalvaza.enovia.api.client.impl;

public interface EventMonitorConsumingStatus {

	public boolean isSuccess();

	public int getNumberOfBusinessObjects();

	public int getNumberOfRelationships();
}
