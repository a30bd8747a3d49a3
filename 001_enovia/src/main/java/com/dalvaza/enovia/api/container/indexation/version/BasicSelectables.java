/*
 * Describes, in a form JAXB can write as XML, which basic selectable names apply to one object
 * type between a from-version and a to-version. The names fall into three lists: general, file and
 * security. Each entry carries a data type, two required flags and a list of translation keys.
 * main builds six such descriptions, three for business objects and three for relationships, each
 * for its own pair of versions, and writes each one to its own XML file in the build directory.
 * Each object is built with the value constructor, filled through getters that return the live
 * collections, and then marshalled; the no-arg constructors exist for JAXB.
 */
package com.dalvaza.enovia.api.container.indexation.version;

import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The root element is named basics. With FIELD access, JAXB binds the private fields directly and
 * ignores the getters. Each field's annotation sets its element name, and where the annotation
 * gives no name, the field's own name is used instead.
 */
@XmlRootElement(name = "basics")
@XmlAccessorType(XmlAccessType.FIELD)
public class BasicSelectables {

    /**
     * One selectable entry. It is written as a selectable element inside whichever wrapper list
     * holds it. It has no root element of its own, so here it only reaches XML as part of a
     * BasicSelectables.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class BasicSelectable {
        @XmlElement
        private String name;
        @XmlElement(name = "data-type")
        private DataType dataType;
        /**
         * The initialiser sets this to false, and instanceRequired is also false by default as a
         * boolean. An entry built with the no-arg constructor therefore starts with both flags
         * false until something sets them.
         */
        @XmlElement(name = "query-required")
        private boolean queryRequired = false;
        @XmlElement(name = "instance-required")
        private boolean instanceRequired;

        /**
         * Written as a translation-keys element that holds one key element per string. It starts
         * as an empty list, so getTranslationKeys on a new instance returns a collection rather
         * than null. main never adds keys, so the entries it writes carry no key elements.
         */
        @XmlElementWrapper(name = "translation-keys")
        @XmlElement(name = "key")
        private Collection<String> translationKeys = Lists.newArrayList();

        //Empty constructor needed by jaxb
        public BasicSelectable() {
        }

        /**
         * Sets everything except translationKeys, which stays the empty list from its initialiser;
         * keys can only be added through getTranslationKeys. Example: main's id entry passes
         * STRING, true, true, so the entry marshals with both query-required and instance-required
         * set to true.
         */
        public BasicSelectable(String name, DataType dataType, boolean queryRequired, boolean instanceRequired) {
            this.name = name;
            this.dataType = dataType;
            this.queryRequired = queryRequired;
            this.instanceRequired = instanceRequired;
        }

        public String getName() {
            return name;
        }

        public DataType getDataType() {
            return dataType;
        }



        public boolean isQueryRequired() {
            return queryRequired;
        }

        public boolean isInstanceRequired() {
            return instanceRequired;
        }

        /**
         * Returns the field itself, so anything added through it goes straight into what JAXB
         * marshals for this entry.
         */
        public Collection<String> getTranslationKeys() {
            return translationKeys;
        }
    }

    //just one major

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Version {
        /**
         * Version pairs a major number with the boolean x. Neither annotation gives a name, so the
         * elements are called major and x. Example: new Version(2013, true) marshals with a major
         * of 2013 and an x of true.
         */
        @XmlElement
        private int major;
        @XmlElement
        private boolean x;

        //Empty constructor needed by jaxb
        public Version() {
        }

        /**
         * The same type serves for both from-version and to-version. In main, each from-version
         * has a lower major than its to-version, for example 2012 to 2013 or 2014 to 2016, but
         * nothing in this class checks that order.
         */
        public Version(int major, boolean x) {
            this.major = major;
            this.x = x;
        }

        public int getMajor() {
            return major;
        }

        public boolean isX() {
            return x;
        }
    }

    /**
     * These three header elements say which object type and which pair of versions the lists below
     * belong to. They are set only through the value constructor and have no setters.
     */
    @XmlElement(name = "object-type")
    private ObjectType objectType;
    @XmlElement(name = "from-version")
    private Version fromVersion;
    @XmlElement(name = "to-version")
    private Version toVersion;

    /**
     * All three lists use the item element name selectable and differ only in their wrapper names.
     * Moving an entry to another list changes the wrapper it appears under, not its own element.
     */
    @XmlElementWrapper(name = "selectables")
    @XmlElement(name = "selectable")
    private Collection<BasicSelectable> selectables = Lists.newArrayList();

    @XmlElementWrapper(name = "file-selectables")
    @XmlElement(name = "selectable")
    private Collection<BasicSelectable> fileSelectables = Lists.newArrayList();

    /**
     * Like the other two lists, this one starts empty so that its getter can be appended to right
     * away.
     */
    @XmlElementWrapper(name = "security-selectables")
    @XmlElement(name = "selectable")
    private Collection<BasicSelectable> securitySelectables = Lists.newArrayList();

    //Empty constructor needed by jaxb
    public BasicSelectables() {
    }

    /**
     * Leaves all three lists empty. The caller fills them through the getters before marshalling,
     * as main does for every definition it builds.
     */
    public BasicSelectables(ObjectType objectType, Version fromVersion, Version toVersion) {
        this.objectType = objectType;
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
    }

    public Version getFromVersion() {
        return fromVersion;
    }

    public Version getToVersion() {
        return toVersion;
    }

    /**
     * Returns the live collection, not a copy; main depends on this to append entries with
     * getSelectables().add.
     */
    public Collection<BasicSelectable> getSelectables() {
        return selectables;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public Collection<BasicSelectable> getFileSelectables() {
        return fileSelectables;
    }

    public Collection<BasicSelectable> getSecuritySelectables() {
        return securitySelectables;
    }

	/**
	 * Builds all six definitions in memory first and writes them afterwards. If the
	 * build-directory lookup or any marshal call throws, main stops there, and files already
	 * written stay on disk.
	 */
	public static void main(String[] args) throws JAXBException, IOException {
		    //BUSWINESS OBJECT 2012
	        BasicSelectables boSelectables2012 = new BasicSelectables(ObjectType.BUSINESS_OBJECT, new Version(2012, false), new Version(2013, false));

	        // This general list for business objects has 19 entries, and every entry has
	        // queryRequired set to true. Only id and modified have instanceRequired set to true,
	        // and modified is the only DATE entry.
	        boSelectables2012.getSelectables().add(new BasicSelectable("id", DataType.STRING, true, true));
	        boSelectables2012.getSelectables().add(new BasicSelectable("modified", DataType.DATE, true, true));
	        boSelectables2012.getSelectables().add(new BasicSelectable("name", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("description", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("revision", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("originated", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("owner", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("type", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("type.id", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("current", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("vault", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("organization", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("project", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("cestamp", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("updatestamp", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("minorrevision", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("isbestsofar", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("majorrevision", DataType.STRING, true, false));
	        boSelectables2012.getSelectables().add(new BasicSelectable("versionid", DataType.STRING, true, false));

	        // policy is the only security entry in this definition.
	        boSelectables2012.getSecuritySelectables().add(new BasicSelectable("policy", DataType.STRING, true, false));

	        // Six file entries, all of type STRING. The same six appear unchanged in the other two
	        // business-object definitions.
	        boSelectables2012.getFileSelectables().add(new BasicSelectable("format.file.size", DataType.STRING, true, false));
	        boSelectables2012.getFileSelectables().add(new BasicSelectable("format.file.name", DataType.STRING, true, false));
	        boSelectables2012.getFileSelectables().add(new BasicSelectable("format.file.format", DataType.STRING, true, false));
	        boSelectables2012.getFileSelectables().add(new BasicSelectable("format.file.modified", DataType.STRING, true, false));
	        boSelectables2012.getFileSelectables().add(new BasicSelectable("format.file.capturedfile", DataType.STRING, true, false));
	        boSelectables2012.getFileSelectables().add(new BasicSelectable("format.file.locationfile", DataType.STRING, true, false));

	        //BUSWINESS OBJECT 2013 forward

	        BasicSelectables boSelectables2013 = new BasicSelectables(ObjectType.BUSINESS_OBJECT, new Version(2013, true), new Version(2014, false));

	        // The same general list as the previous set, plus physicalid, majorid and logicalid,
	        // for 22 entries in all. physicalid joins id and modified as an instanceRequired
	        // entry.
	        boSelectables2013.getSelectables().add(new BasicSelectable("id", DataType.STRING, true, true));
	        boSelectables2013.getSelectables().add(new BasicSelectable("physicalid", DataType.STRING, true, true));
	        boSelectables2013.getSelectables().add(new BasicSelectable("majorid", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("logicalid", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("modified", DataType.DATE, true, true));
	        boSelectables2013.getSelectables().add(new BasicSelectable("name", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("description", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("revision", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("originated", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("owner", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("type", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("type.id", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("current", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("vault", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("organization", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("project", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("cestamp", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("updatestamp", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("minorrevision", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("isbestsofar", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("majorrevision", DataType.STRING, true, false));
	        boSelectables2013.getSelectables().add(new BasicSelectable("versionid", DataType.STRING, true, false));

	        // For this version pair, the security list still holds policy alone.
	        boSelectables2013.getSecuritySelectables().add(new BasicSelectable("policy", DataType.STRING, true, false));

	        boSelectables2013.getFileSelectables().add(new BasicSelectable("format.file.size", DataType.STRING, true, false));
	        boSelectables2013.getFileSelectables().add(new BasicSelectable("format.file.name", DataType.STRING, true, false));
	        boSelectables2013.getFileSelectables().add(new BasicSelectable("format.file.format", DataType.STRING, true, false));
	        boSelectables2013.getFileSelectables().add(new BasicSelectable("format.file.modified", DataType.STRING, true, false));
	        boSelectables2013.getFileSelectables().add(new BasicSelectable("format.file.capturedfile", DataType.STRING, true, false));
	        boSelectables2013.getFileSelectables().add(new BasicSelectable("format.file.locationfile", DataType.STRING, true, false));

	        //BusinessObject 2014

	        BasicSelectables boSelectables2014 = new BasicSelectables(ObjectType.BUSINESS_OBJECT, new Version(2014, true), new Version(2016, true));

	        // The general and file lists match the previous definition entry for entry. Only the
	        // version pair and the security list differ.
	        boSelectables2014.getSelectables().add(new BasicSelectable("id", DataType.STRING, true, true));
	        boSelectables2014.getSelectables().add(new BasicSelectable("physicalid", DataType.STRING, true, true));
	        boSelectables2014.getSelectables().add(new BasicSelectable("majorid", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("logicalid", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("modified", DataType.DATE, true, true));
	        boSelectables2014.getSelectables().add(new BasicSelectable("name", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("description", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("revision", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("originated", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("owner", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("type", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("type.id", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("current", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("vault", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("organization", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("project", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("cestamp", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("updatestamp", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("minorrevision", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("isbestsofar", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("majorrevision", DataType.STRING, true, false));
	        boSelectables2014.getSelectables().add(new BasicSelectable("versionid", DataType.STRING, true, false));

	        // iov and dov replace policy, so this definition has two security entries instead of
	        // one.
	        boSelectables2014.getSecuritySelectables().add(new BasicSelectable("iov", DataType.STRING, true, false));
	        boSelectables2014.getSecuritySelectables().add(new BasicSelectable("dov", DataType.STRING, true, false));

	        boSelectables2014.getFileSelectables().add(new BasicSelectable("format.file.size", DataType.STRING, true, false));
	        boSelectables2014.getFileSelectables().add(new BasicSelectable("format.file.name", DataType.STRING, true, false));
	        boSelectables2014.getFileSelectables().add(new BasicSelectable("format.file.format", DataType.STRING, true, false));
	        boSelectables2014.getFileSelectables().add(new BasicSelectable("format.file.modified", DataType.STRING, true, false));
	        boSelectables2014.getFileSelectables().add(new BasicSelectable("format.file.capturedfile", DataType.STRING, true, false));
	        boSelectables2014.getFileSelectables().add(new BasicSelectable("format.file.locationfile", DataType.STRING, true, false));

	        //Relationship V6R2012

	        BasicSelectables relSelectables2012 = new BasicSelectables(ObjectType.RELATIONSHIP, new Version(2012, false), new Version(2013, false));

	        // Compared with the business-object list, the relationship base list leaves out
	        // revision, current, vault, updatestamp, minorrevision, isbestsofar, majorrevision and
	        // versionid, and adds type.name. That gives 12 entries before the endpoint ids.
	        relSelectables2012.getSelectables().add(new BasicSelectable("id", DataType.STRING, true, true));
	        relSelectables2012.getSelectables().add(new BasicSelectable("modified", DataType.DATE, true, true));
	        relSelectables2012.getSelectables().add(new BasicSelectable("name", DataType.STRING, true, false));
	        relSelectables2012.getSelectables().add(new BasicSelectable("description", DataType.STRING, true, false));
	        relSelectables2012.getSelectables().add(new BasicSelectable("originated", DataType.STRING, true, false));
	        relSelectables2012.getSelectables().add(new BasicSelectable("owner", DataType.STRING, true, false));
	        relSelectables2012.getSelectables().add(new BasicSelectable("type", DataType.STRING, true, false));
	        relSelectables2012.getSelectables().add(new BasicSelectable("type.id", DataType.STRING, true, false));
	        relSelectables2012.getSelectables().add(new BasicSelectable("type.name", DataType.STRING, true, false));
	        relSelectables2012.getSelectables().add(new BasicSelectable("organization", DataType.STRING, true, false));
	        relSelectables2012.getSelectables().add(new BasicSelectable("project", DataType.STRING, true, false));
	        relSelectables2012.getSelectables().add(new BasicSelectable("cestamp", DataType.STRING, true, false));

	        // from.id and to.id are both instanceRequired, which brings the list to 14 entries. No
	        // file entries are added for relationships in any version, so fileSelectables stays an
	        // empty list.
	        relSelectables2012.getSelectables().add(new BasicSelectable("from.id", DataType.STRING, true, true));
	        relSelectables2012.getSelectables().add(new BasicSelectable("to.id", DataType.STRING, true, true));

	        relSelectables2012.getSecuritySelectables().add(new BasicSelectable("policy", DataType.STRING, true, false));

	       //Relationship V6R2013x

	       BasicSelectables relSelectables2013 = new BasicSelectables(ObjectType.RELATIONSHIP, new Version(2013, true), new Version(2014, false));

	       // Adds physicalid, majorid and logicalid to the relationship base list, as the matching
	       // business-object definition does for its own list.
	       relSelectables2013.getSelectables().add(new BasicSelectable("id", DataType.STRING, true, true));
	       relSelectables2013.getSelectables().add(new BasicSelectable("physicalid", DataType.STRING, true, true));
	       relSelectables2013.getSelectables().add(new BasicSelectable("majorid", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("logicalid", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("modified", DataType.DATE, true, true));
	       relSelectables2013.getSelectables().add(new BasicSelectable("name", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("description", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("originated", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("owner", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("type", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("type.id", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("type.name", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("organization", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("project", DataType.STRING, true, false));
	       relSelectables2013.getSelectables().add(new BasicSelectable("cestamp", DataType.STRING, true, false));

	       // The endpoint entries now also include the physicalid forms. All four endpoint entries
	       // are instanceRequired, for 19 general entries in total.
	       relSelectables2013.getSelectables().add(new BasicSelectable("from.id", DataType.STRING, true, true));
	       relSelectables2013.getSelectables().add(new BasicSelectable("to.id", DataType.STRING, true, true));
	       relSelectables2013.getSelectables().add(new BasicSelectable("from.physicalid", DataType.STRING, true, true));
	       relSelectables2013.getSelectables().add(new BasicSelectable("to.physicalid", DataType.STRING, true, true));

	       relSelectables2013.getSecuritySelectables().add(new BasicSelectable("policy", DataType.STRING, true, false));

	       //Relationship 2014

	       BasicSelectables relSelectables2014 = new BasicSelectables(ObjectType.RELATIONSHIP, new Version(2014, true), new Version(2016, true));

	       // The same 19 general entries as the previous relationship definition, in the same
	       // order.
	       relSelectables2014.getSelectables().add(new BasicSelectable("id", DataType.STRING, true, true));
	       relSelectables2014.getSelectables().add(new BasicSelectable("physicalid", DataType.STRING, true, true));
	       relSelectables2014.getSelectables().add(new BasicSelectable("majorid", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("logicalid", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("modified", DataType.DATE, true, true));
	       relSelectables2014.getSelectables().add(new BasicSelectable("name", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("description", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("originated", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("owner", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("type", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("type.id", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("type.name", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("organization", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("project", DataType.STRING, true, false));
	       relSelectables2014.getSelectables().add(new BasicSelectable("cestamp", DataType.STRING, true, false));

	       relSelectables2014.getSelectables().add(new BasicSelectable("from.id", DataType.STRING, true, true));
	       relSelectables2014.getSelectables().add(new BasicSelectable("to.id", DataType.STRING, true, true));
	       relSelectables2014.getSelectables().add(new BasicSelectable("from.physicalid", DataType.STRING, true, true));
	       relSelectables2014.getSelectables().add(new BasicSelectable("to.physicalid", DataType.STRING, true, true));

	       // As with business objects, iov and dov replace policy for this version pair, giving
	       // two security entries.
	       relSelectables2014.getSecuritySelectables().add(new BasicSelectable("iov", DataType.STRING, true, false));
	       relSelectables2014.getSecuritySelectables().add(new BasicSelectable("dov", DataType.STRING, true, false));


	        // Every output file goes into the directory that the environment reports as its build
	        // directory. Each definition gets its own file name there, so none of the six
	        // overwrites another.
	        File buildDir = ConnectorsEnvironment.getInstance().getBuildDir();
	        File boFile2012 = new File(buildDir, "BO_V6R2012_TO_V6R2013.xml");
	        File boFile2013 = new File(buildDir, "BO_V6R2013x_TO_V6R2014.xml");
	        File boFile2014 = new File(buildDir, "BO_V6R2013x_TO_V6R2016x.xml");

	        // Each call writes one definition to its file, always with the flag argument true. The
	        // calls run in order, and an exception from one prevents every later call.
	        JAXBUtils.marshal(boSelectables2012, boFile2012, true);
	        JAXBUtils.marshal(boSelectables2013, boFile2013, true);
	        JAXBUtils.marshal(boSelectables2014, boFile2014, true);

	        // The relationship files follow the same naming pattern as the business-object files,
	        // with REL in place of BO, so the two object types stay in separate files.
	        File relFile2012 = new File(buildDir, "REL_V6R2012_TO_V6R2013.xml");
	        File relFile2013 = new File(buildDir, "REL_V6R2013x_TO_V6R2014.xml");
	        File relFile2014 = new File(buildDir, "REL_V6R2013x_TO_V6R2016x.xml");


	        JAXBUtils.marshal(relSelectables2012, relFile2012, true);
	        JAXBUtils.marshal(relSelectables2013, relFile2013, true);
	        JAXBUtils.marshal(relSelectables2014, relFile2014, true);

	        boSelectables2013.getSelectables().add(new BasicSelectable("logicalid", DataType.STRING, true, false));

	}
}
