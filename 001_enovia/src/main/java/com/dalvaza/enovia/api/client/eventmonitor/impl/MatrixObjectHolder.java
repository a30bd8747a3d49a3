package com.dalvaza.enovia.api.client.eventmonitor.impl;

import com.dalvaza.enovia.api.container.EnoviaFeatures;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Serializable snapshot of one object's identifiers, attributes, links and files.
 */
public class MatrixObjectHolder implements Serializable
{

	/**
	 * Changing the fields without changing this value breaks reading back instances serialized
	 * under the old layout.
	 */
	private static final long serialVersionUID = 1L;

private final String                     source;
private final String                     id;
private final String                     physicalId;
private final String                     logicalId;
private final String                     majorId;
private final ENOVIADateTime             modified;
private final String                     stamp;
private final String                     objectTypeId;
private final ObjectType                 objectType;
private final Map<String, List<String>>   metas;
private final Iterable<ItemLink>         links;
private final Iterable<FileContainer>    files;


/**
 * The maps and iterables are stored as passed, with no copy.
 */
public MatrixObjectHolder(final String source, final String id, final String physicalId, final String logicalId, final String majorId,
        final ENOVIADateTime modified, final String stamp, final String objectTypeId, final ObjectType objectType,
        final Map<String, List<String>> metas, final Iterable<ItemLink> links, final Iterable<FileContainer> files)
{
    this.source = source;
    this.id = id;
    this.physicalId = physicalId;
    this.logicalId = logicalId;
    this.majorId = majorId;
    this.modified = modified;
    this.stamp = stamp;
    this.objectTypeId = objectTypeId;
    this.objectType = objectType;
    this.metas = metas;
    this.links = links;
    this.files = files;
}
public <T extends Type, I extends TypeQuery<T>> MatrixObjectHolder(final MatrixObject<T, I> from)
{
    this.source = from.getSource();
    this.id = from.getId();
    // Each optional identifier is read only when the object type's server version lists the
    // matching feature. Otherwise it stays null, so callers must accept null physical, logical or
    // major ids.
    final Collection<EnoviaFeatures> features = EnoviaVersions.getFeaturesOnVersion(from.getObjectType().getEnoviaVersion());
    if (features.contains(EnoviaFeatures.PHYSICAL_ID))
        this.physicalId = from.getPhysicalId();
    else
        this.physicalId = null;
    if (features.contains(EnoviaFeatures.LOGICAL_ID))
        this.logicalId = from.getLogicalId();
    else
        this.logicalId = null;
    if (features.contains(EnoviaFeatures.MAJOR_ID))
        this.majorId = from.getMajoridId();
    else
        this.majorId = null;
    this.modified = from.getModified();
    this.stamp = from.getStamp();
    // objectTypeId comes from the object's own type, while objectType comes from the indexed type
    // reference. The two sources are separate.
    this.objectTypeId = from.getObjectType().getId();
    this.objectType = from.getIndexedObjectType().getRef().getObjectType();
    // A fresh mutable map. Every value of every key is appended in the order the source returns
    // them, so repeated values are kept.
    this.metas = Maps.newHashMap();

    for (final String key : from.getKeys())
    {
        for (final String value : from.getValues(key))
        {
            MapHelper.appendIterable(this.metas, key, value);
        }
    }

    // Files and links are copied into new lists, so the holder keeps no live view of the source's
    // iterables.
    this.files = Lists.newArrayList(from.getFiles());
    this.links = Lists.newArrayList(from.getLinks());
}
/**
 * Gets the value of source
 *
 * @return the value of source
 */
public String getSource()
{
    return source;
}
/**
 * Gets the value of id
 *
 * @return the value of id
 */
public String getId()
{
    return id;
}
/**
 * Gets the value of physicalId
 *
 * @return the value of physicalId
 */
public String getPhysicalId()
{
    return physicalId;
}
/**
 * Gets the value of logicalId
 *
 * @return the value of logicalId
 */
public String getLogicalId()
{
    return logicalId;
}
/**
 * Gets the value of majorId
 *
 * @return the value of majorId
 */
public String getMajorId()
{
    return majorId;
}
/**
 * Gets the value of modified
 *
 * @return the value of modified
 */
public ENOVIADateTime getModified()
{
    return modified;
}
/**
 * Gets the value of stamp
 *
 * @return the value of stamp
 */
public String getStamp()
{
    return stamp;
}
/**
 * Gets the value of objectTypeId
 *
 * @return the value of objectTypeId
 */
public String getObjectTypeId()
{
    return objectTypeId;
}
/**
 * Gets the value of objectType
 *
 * @return the value of objectType
 */
public ObjectType getObjectType()
{
    return objectType;
}
/**
 * Gets the value of metas
 *
 * @return the value of metas
 */
public Map<String, List<String>> getMetas()
{
    // This is the internal map itself, so changes made by callers are visible to every holder
    // user.
    return metas;
}
/**
 * Gets the value of links
 *
 * @return the value of links
 */
public Iterable<ItemLink> getLinks()
{
    return links;
}
/**
 * Gets the value of files
 *
 * @return the value of files
 */
public Iterable<FileContainer> getFiles()
{
    return files;
}
}
