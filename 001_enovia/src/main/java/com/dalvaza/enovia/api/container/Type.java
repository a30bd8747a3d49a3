package com.dalvaza.enovia.api.container;

import com.dalvaza.papi.enovia.commons.ctx.HasId;
import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;

import java.util.Collection;

/**
 * API Type works as follow:
 *   A Type can have one Parent: the direct parent type of this type.
 *   A Type can have multiple children: any direct child (and not the entire child hierarchy) of the said type.
 *   Some Types might not be instantiable: such type are defined as Abstract.
 *      Abstract Types still exists in the API system.
 *   Some Types can link to other Types.
 *     -> Business Object relates to Relationship, Path and Policy. Those last three objects does
 *        also relates to Business Object.
 *     -> Interface Type relates to Business Object, Relationship and Path. This indirect relation
 *        is also mirrored from Business Object to Interface Type, Relationship to Interface Type
 *        and Path to Interface Type. Note that a Business Object can relates to a Business Object.
 *        Path might relates to a Business Object.
 *        Interface type are a complex topic: Interface Type can relates to any of the three
 *        object cited above, although Relationship and Path are not present by default in
 *        the Interface Type system.
 */
public interface Type extends Item, HasId,HasName {

    /**
     * @return the unique identifier for this Type.
     */
    public String getId();

    /**
     * Get Type Name.
     *
     * @return Type name
     */
    @Override
    public String getName();

    /**
     * get Type last modification Date.
     *
     * @return last modification date.
     */
    public ENOVIADateTime getModified();
    public String getCVTypeName();

    /**
     * Get abstract status.
     *
     * @return abstract flag
     */
    public boolean isAbstract();

    /**
     * The element type is chosen by the caller and not checked here. Subinterfaces such as
     * InterfaceType narrow it.
     */
    public <T extends Type> Collection<T> getChildren();
    public <T extends Type> Iterable<T> getParentHierarchy();

    /**
     * Get the Attributes of the given type, including Attributes inherited from Parent type(s).
     *
     * @return all the Attributes, either directly defined on this type, or obtained from a parent
     * type. If a name collision occur, the Attribute defined on this Type will masked the Parent Attribute.
     */
    public Collection<Attribute> getAttributes();

    /**
     * Looks up one attribute by its name.
     */
    public Attribute getAttributeByName(String attributeName);

    /**
     * Get only the attribute directly associated to this type
     * @return  the attributes directly associated to this type
     */
    public Collection<Attribute> getImmediateAttributes();

    /**
     * Lineage of this type.
     * Not all object type support lineage feature.
     * @return  The lineage of the type
     */
    public String getTypeLineage();

    /**
     *
     * @return the Enovia Version of this type
     */
    public EnoviaServerVersion getEnoviaVersion();

    /**
     * Double dispatch: each type calls the Visitor method that matches its own kind.
     */
    public void accept(Visitor visitor);
    public ObjectType getObjectType();
    @Override
    public String getURI();
    /**
     * Direct parent only. Use getParentHierarchy for the whole chain of ancestors.
     */
    public <T extends Type> T getParent();
}
