/*
 * Flattens a business object, a relationship or a path into one transferable payload with
 * identifiers, modification date, type ids, metas, links, files, paths and an error. Each of the
 * three converting constructors fills the fields that apply to its source and passes empty
 * collections or nulls for the rest, using the static helpers getMetas, getLinks and getFiles to
 * build the nested meta, link and file records. Equality and hashing look at the identity fields
 * and at the metas, links and files in order, but ignore paths and error.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.HashUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

/**
 * POJO Transferable of Enovia objects
 */
public class EnoviaObjectResponse implements Payload {

    /**
     * Used only for verbose tracing of each meta added in getMetas.
     */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnoviaObjectResponse.class);

    private final String id;
    private final String physicalId;
    private final String logicalId;
    private final String majorId;
    private final ENOVIADateTime modified;
    private final String itemStamp;
    /**
     * objectTypeId and typeId receive the same value, the object type id, from all three
     * converting constructors; only the first constructor can set them apart.
     */
    private final String objectTypeId;
    private final ObjectType objectType;
    private final String typeId;

    /**
     * Error carried over from the source object; getShortDescription shows it, but it plays no
     * part in equals or hashCode.
     */
    private final Throwable error;

    private final Collection<EnoviaObjectMetaResponse> metas;
    private final Collection<EnoviaObjectLinkReponse> links;
    private final Collection<FileContainerResponse> files;

    /**
     * Paths are neither compared in equals nor hashed, so two responses differing only in their
     * paths are equal.
     */
    private final Collection<PathContainer> paths;

    /**
     * @param id
     * @param physicalId
     * @param logicalId
     * @param majorId
     * @param typeId
     * @param modified
     * @param itemStamp
     * @param objectTypeId
     * @param objectType
     * @param metas
     * @param links
     * @param files
     * @param paths
     * @param error
     */
    public EnoviaObjectResponse(final String id, final String physicalId, final String logicalId, final String majorId, final String typeId, final ENOVIADateTime modified, final String itemStamp, final String objectTypeId,
            final ObjectType objectType, final Collection<EnoviaObjectMetaResponse> metas, final Collection<EnoviaObjectLinkReponse> links, final Collection<FileContainerResponse> files, final Collection<PathContainer> paths,
            final Throwable error) {
        // Stores every argument as given, without copying or null checks, so any collections
        // passed in stay shared with the caller.
        super();
        this.id = id;
        this.physicalId = physicalId;
        this.logicalId = logicalId;
        this.majorId = majorId;
        this.typeId = typeId;
        this.modified = modified;
        this.itemStamp = itemStamp;
        this.objectTypeId = objectTypeId;
        this.objectType = objectType;
        this.metas = metas;
        this.links = links;
        this.files = files;
        this.paths = paths;
        this.error = error;
    }

    /**
     * Transforms an EnoviaObject (container specialization) into
     * EnoviaObjectResponse
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public EnoviaObjectResponse(final BusinessObject object) {
        // A business object gets no links here, so an empty list is passed; files come from
        // getFiles and paths go through CollectionUtils.orEmptyCollection. The raw MatrixObject
        // cast lets the generic getMetas accept the object.
        this(object.getId(), //
                object.getPhysicalId(), //
                object.getLogicalId(), //
                object.getMajoridId(), //
                object.getObjectType().getId(), //
                object.getModified(), //
                object.getStamp(), //
                object.getObjectType().getId(), //
                ObjectType.BUSINESS_OBJECT, //
                getMetas((MatrixObject) object), //
                Collections.<EnoviaObjectLinkReponse> emptyList(), //
                getFiles(object), //
                CollectionUtils.orEmptyCollection(object.getPaths()), //
                object.getError()//
        );
    }

    /**
     * Transforms an EnoviaObject (container specialization) into
     * EnoviaObjectResponse
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public EnoviaObjectResponse(final Relationship relation) {
        // Mirrors the business object case for a relationship: links come from getLinks and files
        // are an empty list.
        this(relation.getId(), //
                relation.getPhysicalId(), //
                relation.getLogicalId(), //
                relation.getMajoridId(), //
                relation.getObjectType().getId(), //
                relation.getModified(), //
                relation.getStamp(), //
                relation.getObjectType().getId(), //
                ObjectType.RELATIONSHIP, //
                getMetas((MatrixObject) relation), //
                getLinks(relation), //
                Collections.<FileContainerResponse> emptyList(), //
                CollectionUtils.orEmptyCollection(relation.getPaths()), //
                relation.getError()//
        );
    }

    /**
     * Transforms an Path (type specialization) into EnoviaObjectResponse
     */
    public EnoviaObjectResponse(final Path type) {
        // A path has no physical, logical or major id, stamp, metas, links, files or error; its
        // modified date is the owner's, and the path itself is wrapped as the single
        // PathContainer.
        this(type.getId(), //
                null, //
                null, //
                null, //
                type.getObjectType().getId(), //
                type.getOwnerModified(), //
                null, //
                type.getObjectType().getId(), //
                ObjectType.PATH, //
                Collections.<EnoviaObjectMetaResponse> emptyList(), //
                Collections.<EnoviaObjectLinkReponse> emptyList(), //
                Collections.<FileContainerResponse> emptyList(), //
                Collections.singleton(new PathContainer(type)), //
                null//
        );
    }

    /**
     * Builds one meta record per key of the object, in key iteration order, copying every value of
     * that key into the record's value list; an object with no keys yields an immutable empty list
     * instead of a new list.
     */
    @SuppressWarnings("rawtypes")
    private static final <T extends Type, I extends TypeQuery<T>> Collection<EnoviaObjectMetaResponse> getMetas(MatrixObject<T, I> object) {
        if (object.getKeys().isEmpty()) {
            return Collections.emptyList();
        }
        // Capacity equals the key count, since exactly one record is added per key.
        final Collection<EnoviaObjectMetaResponse> tempMetas = Lists.newArrayListWithCapacity(object.getKeys().size());

        for (String metaName : object.getKeys()) {
            final EnoviaObjectMetaResponse response = new EnoviaObjectMetaResponse(metaName);
            for (String metaValue : object.getValues(metaName)) {
                response.getValues().add(metaValue);
            }
            // The check means the joined values are built only when verbose output is on; with
            // values a and b the log shows 'a', 'b' once the outer quotes are added.
            if (logger.isVerboseEnabled()) {
                logger.verbose("[{}] Adding meta['{}']->'{}'", object.getObjectType().getName(), metaName, Joiner.on("', '").join(response.getValues()));
            }
            tempMetas.add(response);
        }
        return tempMetas;
    }

    /**
     * Turns each ItemLink into a link record keeping its name, from URI and to URI, in iteration
     * order; when CollectionUtils.isEmpty reports no links, an immutable empty set is returned
     * instead.
     */
    private static final Collection<EnoviaObjectLinkReponse> getLinks(Relationship object) {
        if (CollectionUtils.isEmpty(object.getLinks())) {
            return Collections.emptySet();
        }
        // Iterables.size walks the links once to size the list, and the copy loop then walks them
        // again.
        final Collection<EnoviaObjectLinkReponse> tmpLinks = Lists.newArrayListWithCapacity(Iterables.size(object.getLinks()));

        for (ItemLink link : object.getLinks()) {
            tmpLinks.add(new EnoviaObjectLinkReponse(link.getLinkName(), link.getFromURI(), link.getToURI()));
        }

        return tmpLinks;
    }

    /**
     * Same pattern as getLinks, applied to the files: each FileContainer is wrapped in a
     * FileContainerResponse.
     */
    private static final Collection<FileContainerResponse> getFiles(BusinessObject object) {
        if (CollectionUtils.isEmpty(object.getFiles())) {
            return Collections.emptySet();
        }
        final Collection<FileContainerResponse> tmpFiles = Lists.newArrayListWithCapacity(Iterables.size(object.getFiles()));

        for (FileContainer fileContainer : object.getFiles()) {
            tmpFiles.add(new FileContainerResponse(fileContainer));
        }
        return tmpFiles;
    }

    public String getId() {
        return this.id;
    }

    public String getPhysicalId() {
        return this.physicalId;
    }

    public String getLogicalId() {
        return this.logicalId;
    }

    public String getMajorId() {
        return this.majorId;
    }

    public String getTypeId() {
        return this.typeId;
    }

    public ENOVIADateTime getModified() {
        return this.modified;
    }

    public String getItemStamp() {
        return this.itemStamp;
    }

    public String getObjectTypeId() {
        return this.objectTypeId;
    }

    public ObjectType getObjectType() {
        return this.objectType;
    }

    public Collection<EnoviaObjectMetaResponse> getMetas() {
        return this.metas;
    }

    public Collection<EnoviaObjectLinkReponse> getLinks() {
        return this.links;
    }

    public Collection<FileContainerResponse> getFiles() {
        return this.files;
    }

    /**
     * A path response holds exactly one PathContainer here.
     */
    public Collection<PathContainer> getPaths() {
        return this.paths;
    }

    /**
     * Always null for path responses; for the other two it is whatever the source object reports.
     */
    public Throwable getError() {
        return this.error;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the nine scalar fields together and XORs in the hashes of metas, links and files,
        // matching the fields that equals compares; paths and error stay out of both.
        return Objects.hashCode(this.objectType, this.id, this.physicalId, this.logicalId, this.majorId, this.modified, this.itemStamp, this.objectTypeId, typeId) ^ HashUtils.hashCode(this.metas) ^ HashUtils.hashCode(this.links)
                ^ HashUtils.hashCode(this.files);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof EnoviaObjectResponse)) {
            return false;
        }
        final EnoviaObjectResponse other = EnoviaObjectResponse.class.cast(obj);
        // objectType is compared by reference and the rest with the null-tolerant Objects.equal;
        // the three collections must hold equal elements in the same order, so a list and a set
        // with matching iteration order compare equal.
        return this.objectType == other.objectType && //
                Objects.equal(this.id, other.id) && //
                Objects.equal(this.physicalId, other.physicalId) && //
                Objects.equal(this.logicalId, other.logicalId) && //
                Objects.equal(this.majorId, other.majorId) && //
                Objects.equal(this.modified, other.modified) && //
                Objects.equal(this.itemStamp, other.itemStamp) && //
                Objects.equal(this.objectTypeId, other.objectTypeId) && //
                Objects.equal(this.typeId, other.typeId) && //
                Iterables.elementsEqual(this.metas, other.metas) && //
                Iterables.elementsEqual(this.links, other.links) && //
                Iterables.elementsEqual(this.files, other.files);
    }

    /**
     * Name and value list of one meta; the value list starts empty and is filled in place through
     * getValues, as getMetas does.
     */
    public static class EnoviaObjectMetaResponse {
        private final String name;
        private final Collection<String> values = Lists.newArrayList();

        public EnoviaObjectMetaResponse(final String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Returns the live list, so callers can add values to it directly.
         */
        public Collection<String> getValues() {
            return this.values;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            // Calls name.hashCode directly, so hashing needs a non-null name, whereas equals
            // accepts null names through Objects.equal.
            return this.name.hashCode() ^ HashUtils.hashCode(this.values);
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof EnoviaObjectMetaResponse)) {
                return false;
            }
            final EnoviaObjectMetaResponse other = EnoviaObjectMetaResponse.class.cast(obj);
            return Objects.equal(this.name, other.name) && Iterables.elementsEqual(this.values, other.values);
        }
    }

    /**
     * Link record made of a name and two URIs, all fixed at construction; equality and hashing use
     * all three.
     */
    public static class EnoviaObjectLinkReponse {
        private final String name;
        private final String fromUri;
        private final String toUri;

        /**
         * The second argument becomes fromUri and the third toUri, whatever the parameter names
         * say; getLinks passes the link's from and to URIs in that order.
         */
        public EnoviaObjectLinkReponse(final String name, final String physicalId, final String logicalId) {
            this.name = name;
            this.fromUri = physicalId;
            this.toUri = logicalId;
        }

        public String getName() {
            return this.name;
        }

        public String getFromUri() {
            return this.fromUri;
        }

        public String getToUri() {
            return this.toUri;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            return Objects.hashCode(this.name, this.fromUri, this.toUri);
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof EnoviaObjectLinkReponse)) {
                return false;
            } else {
                final EnoviaObjectLinkReponse other = EnoviaObjectLinkReponse.class.cast(obj);
                return Objects.equal(this.name, other.name) && Objects.equal(this.fromUri, other.fromUri) && Objects.equal(this.toUri, other.toUri);
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    public String getShortDescription() {
        // Always starts with the object type; id and physicalId are added only when non-empty and
        // error only when non-null, so a response with id x, no physicalId and no error ends in
        // ",id x}".
        final StringBuilder sb = new StringBuilder();
        sb.append("EnoviaObjectResponse: {ObjectType: ").append(this.objectType);
        if (!Strings.isNullOrEmpty(id)) {
            sb.append(",id ").append(id);
        }
        if (!Strings.isNullOrEmpty(physicalId)) {
            sb.append(",physicalId: ").append(physicalId);
        }
        if (error != null) {
            sb.append(",error ").append(error);
        }
        sb.append('}');
        return sb.toString();
    }
}
