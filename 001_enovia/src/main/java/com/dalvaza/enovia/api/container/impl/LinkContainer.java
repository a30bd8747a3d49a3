/*
 * An immutable snapshot of one link and its owning object, used to build LinkEnovia instances
 * through LinkImpl. Link data (id, type, uri, service, appdata, source, metas) always comes from
 * the container. Owner data comes from the container's own fields in one toLink variant. In the
 * other, it comes from a live AbstractMatrixObject passed in.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.AbstractMatrixObject;
import com.dalvaza.enovia.api.container.LinkEnovia;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

import java.util.List;
import java.util.Map;

public class LinkContainer implements HasName, HasId {

    private final String id;
    private final String linkType;
    private final String ownerId;
    private final ObjectType ownerKind;
    private final String ownerPhysicalId;
    private final String ownerName;
    private final String ownerType;
    private final ENOVIADateTime ownerModified;
    private final String uri;
    private final String service;
    private final String appdata;
    private final String source;
    private final Map<String, List<String>> moMetas;

    /**
     * Parameter order differs from field order: ownerPhysicalId comes before ownerName, and
     * ownerKind follows ownerType. Since most arguments are Strings, a swapped call still
     * compiles, so callers must match this signature exactly.
     */
    public LinkContainer(String id, String linkType, String ownerId, String ownerPhysicalId, String ownerName, String ownerType,
                         ObjectType ownerKind, ENOVIADateTime ownerModified, String uri, String service, String appData, String source, Map<String, List<String>> moMetas) {
        this.id = id;
        this.linkType = linkType;
        this.ownerId = ownerId;
        this.ownerPhysicalId = ownerPhysicalId;
        this.ownerType = ownerType;
        this.ownerName = ownerName;
        this.ownerKind = ownerKind;
        this.ownerModified = ownerModified;
        this.uri = uri;
        this.service = service;
        this.appdata = appData;
        this.source = source;
        // Metas are passed through CollectionUtils.orEmptyMap rather than stored directly;
        // getMetas returns whatever that call produced.
        this.moMetas = CollectionUtils.orEmptyMap(moMetas);
    }

    public String getId() {
        return this.id;
    }

    /**
     * The HasName contract is met with the link type, not the owner's name, so name-based lookups
     * on this object match link types.
     */
    public String getName() {
        return linkType;
    }

    public String getSource() {
        return this.source;
    }

    public String getService() {
        return service;
    }

    public String getAppdata() {
        return appdata;
    }

    public String getUri() {
        return uri;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getOwnerPhysicalId() {
        return ownerPhysicalId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public ObjectType getOwnerKind() {
        return ownerKind;
    }

    public ENOVIADateTime getOwnerModified() {
        return ownerModified;
    }

    public Map<String, List<String>> getMetas() {
        return this.moMetas;
    }

    /**
     * The stored owner fields are ignored here and replaced by the owner argument's current
     * values. The name is read from the owner's "name" attribute and may be null through orNull.
     * The kind is taken from the indexed object type's reference rather than from getObjectType.
     */
    public LinkEnovia toLink(final LinkQuery query, final AbstractMatrixObject<?, ?> owner) {
        return new LinkImpl(this.id, this.linkType, owner.getId(), owner.getPhysicalId(), owner.getFirstValue("name").orNull(),
                            owner.getObjectType().getName(),owner.getIndexedObjectType().getRef().getObjectType(),
                            owner.getModified(), this.uri, this.service, this.appdata, this.source, this.moMetas, query);
    }

    /**
     * Unlike the other variant, this keeps the owner data captured in this container, leaving
     * LinkImpl to read it from the container.
     */
    public LinkEnovia toLink(final LinkQuery query)
    {
        return new LinkImpl(query, this);
    }

    /**
     * ownerType, ownerKind, ownerModified and metas are left out. Fields are separated by commas
     * with none after source, and null fields print as "null".
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("id").append(": ").append(this.id).append(",");
        b.append("linkType").append(": ").append(this.linkType).append(",");
        b.append("ownerId").append(": ").append(this.ownerId).append(",");
        b.append("ownerPhysicalId").append(": ").append(this.ownerPhysicalId).append(",");
        b.append("ownerName").append(": ").append(this.ownerName).append(",");
        b.append("uri").append(": ").append(this.uri).append(",");
        b.append("service").append(": ").append(this.service).append(",");
        b.append("appdata").append(": ").append(this.appdata).append(",");
        b.append("source").append(": ").append(this.source);
        b.append("}");
        return b.toString();
    }

}
