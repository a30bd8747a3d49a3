/*
 * Flat snapshot of a path. It holds the path id and type name; the owner's ids, name, type, kind
 * and modification time; optional role data; the last physical id and role; the source; the target
 * PLM ids; and per-path metadata. It is built from field values or copied from a Path, and toPath
 * turns it back into a Path, either from its own fields or with the owner fields taken from a
 * given matrix object. getName reports the path type.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.AbstractMatrixObject;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.PLMId;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PathContainer implements HasName, HasId {

    private final String id;

    /**
     * Doubles as the name returned by getName.
     */
    private final String pathType;

    private final String ownerId;
    private final ObjectType ownerKind;
    private final String ownerPhysicalId;
    private final String ownerName;
    private final String ownerType;
    private final ENOVIADateTime ownerModified;

    private final String role;
    private final String roleSemantics;

    /**
     * Matched against the physical ids of plmIds by getLastObjectType.
     */
    private final String lastPID;
    private final String lastRole;

    private final String source;

    /**
     * Stored as given, with no copy or null check. getLastObjectType iterates it whenever lastPID
     * is set, and toString always does.
     */
    private final Collection<PLMId> plmIds;
    private final Map<String, List<String>> moMetas;

    public PathContainer(final String id, final String pathType, final String ownerId, final String ownerPhysicalId,
            final String ownerName, final String ownerType, final ObjectType ownerKind,
            final ENOVIADateTime ownerModified, final String role, final String roleSemantics, final String lastPID,
            final String lastRole, final String source, final Collection<PLMId> plmIds,
            final Map<String, List<String>> metas) {
        this.id = id;
        this.pathType = pathType;
        this.ownerId = ownerId;
        this.ownerPhysicalId = ownerPhysicalId;
        this.ownerType = ownerType;
        this.ownerName = ownerName;
        this.ownerKind = ownerKind;
        this.ownerModified = ownerModified;
        this.role = role;
        this.roleSemantics = roleSemantics;
        this.lastPID = lastPID;
        this.lastRole = lastRole;
        this.source = source;
        this.plmIds = plmIds;
        // Metas pass through CollectionUtils.orEmptyMap; every other argument is stored unchanged.
        this.moMetas = CollectionUtils.orEmptyMap(metas);
    }

    public PathContainer(final Path path) {
        // Copies every field from the Path, taking the path type from its indexed object type name
        // and the targets from getTargetObjectRefs; a null path throws NullPointerException.
        this(path.getId(), path.getIndexedObjectType().getName(), path.getOwnerId(), path.getOwnerPhysicalId(),
                path.getOwnerName(), path.getOwnerType(), path.getOwnerKind(), path.getOwnerModified(), path.getRole(),
                path.getRoleSemantics(), path.getLastPID(), path.getLastRole(), path.getSource(),
                path.getTargetObjectRefs(), path.getMoMetas());
    }

    // role, role semantics, last PID and last role left unset, no metas
    public PathContainer(final String id, final String indexedPathType, final String ownerId,
            final String ownerPhysicalId, final String ownerName, final String ownerType, final ObjectType ownerKind,
            final ENOVIADateTime modified, final String source, final Collection<PLMId> targets) {
        // Leaves role, role semantics, last PID and last role null and uses an empty metas map.
        this(id, indexedPathType, ownerId, ownerPhysicalId, ownerName, ownerType, ownerKind, modified, null, null, null,
                null, source, targets, Collections.<String, List<String>> emptyMap());
    }

    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return pathType;
    }

    public String getSource() {
        return source;
    }

    public Collection<PLMId> getTargetObjectRefs() {
        return plmIds;
    }

    public String getLastPID() {
        return lastPID;
    }

    public String getLastRole() {
        return lastRole;
    }

    public String getRole() {
        return role;
    }

    public String getRoleSemantics() {
        return roleSemantics;
    }

    public ObjectType getLastObjectType() {
        // A null or empty lastPID gives null. Otherwise the first target whose physical id equals
        // lastPID supplies the kind, and no match gives null. Example: lastPID "p2" with targets
        // p1 (BUSINESS_OBJECT) and p2 (RELATIONSHIP) gives RELATIONSHIP.
        if (Strings.isNullOrEmpty(this.lastPID)) {
            return null;
        }
        for (final PLMId pathItem : getTargetObjectRefs()) {
            if (this.lastPID.equals(pathItem.getPhysicalId())) {
                return pathItem.getObjectType();
            }
        }
        return null;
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
        return moMetas;
    }

    public Path toPath(final PathQuery query) {
        // Hands the query and this container to PathImpl, so the owner fields stored here are
        // used.
        return new PathImpl(query, this);
    }

    public Path toPath(final PathQuery query, final AbstractMatrixObject<?, ?> owner) {
        // The stored owner fields are ignored. Owner id, physical id, first "name" value (or
        // null), type name, kind from the indexed type ref and modification time all come from
        // owner. Path id, type, roles, last PID, source, targets and metas come from this
        // container.
        return new PathImpl(this.id, this.pathType, owner.getId(), owner.getPhysicalId(),
        		owner.getFirstValue("name").orNull(), owner.getObjectType().getName(),
			owner.getIndexedObjectType().getRef().getObjectType(), owner.getModified(), this.role, this.roleSemantics,
			this.lastPID, this.lastRole, this.source, this.getTargetObjectRefs(), this.moMetas, query);
    }

    @Override
    public String toString() {
        // Owner type, kind, modification time and metas are left out. Targets are joined with
        // commas using their toString, and a null plmIds or null element makes Joiner throw
        // NullPointerException.
        final StringBuilder sb = new StringBuilder();
        sb.append("{id: ").append(id);
        sb.append(",pathType: ").append(pathType);
        sb.append(",ownerId: ").append(ownerId);
        sb.append(",ownerPhysicalId: ").append(ownerPhysicalId);
        sb.append(",ownerName: ").append(ownerName);
        sb.append(",role: ").append(role);
        sb.append(",roleSemantics: ").append(roleSemantics);
        sb.append(",lastPID: ").append(lastPID);
        sb.append(",lastRole: ").append(lastRole);
        sb.append(",source: ").append(source);
        sb.append(",plmIds: [");
        Joiner.on(',').appendTo(sb, plmIds).append("]}");
        return sb.toString();
    }
}
