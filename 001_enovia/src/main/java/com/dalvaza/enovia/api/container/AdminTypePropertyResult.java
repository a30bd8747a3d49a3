/*
 * Result for one admin object: its id and a map from property names to values.
 */
package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.ctx.HasId;

import java.util.Map;

public interface AdminTypePropertyResult extends HasId {

    public String getId();
    public Map<String,String> getProperties();
}
