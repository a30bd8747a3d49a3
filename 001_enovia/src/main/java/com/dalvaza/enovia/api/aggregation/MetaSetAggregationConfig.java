/*
 * Defines a JAXB-mapped configuration tree and builds a sample of it. The root holds type configs,
 * each with a document type and a force-push flag. Each type config holds aggregation configs
 * keyed by a path string, and each aggregation config holds pairs of source and target meta names.
 * Field-level access means JAXB binds the fields directly, so the getters play no part in XML
 * mapping. Each collection starts as an empty list, and its getter hands out that same list, so
 * callers fill the tree by adding to it, as main does.
 */
package com.dalvaza.enovia.api.aggregation;

import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.collect.Lists;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collection;

/**
 * With no name given, JAXB derives the root element name from the class name, giving
 * metaSetAggregationConfig.
 */
@XmlRootElement
@XmlAccessorType(value=XmlAccessType.FIELD)
public class MetaSetAggregationConfig {
    
    /**
     * Maps one source-meta-name to one target-meta-name; a field stays null when an unmarshalled
     * definition lacks that element.
     */
    @XmlAccessorType(value=XmlAccessType.FIELD)
    public static class MetaSetMetaDefinition {
        
        @XmlElement(name="source-meta-name")
        private String sourceMetaName;
        
        @XmlElement(name="target-meta-name")
        private String targetMetaName;
        
        /**
         * JAXB needs this no-argument constructor to create instances while unmarshalling; the
         * same holds for the other nested classes.
         */
        public MetaSetMetaDefinition() {}
        
        public MetaSetMetaDefinition(String sourceMetaName, String targetMetaName) {
            this.sourceMetaName = sourceMetaName;
            this.targetMetaName = targetMetaName;
        }
        
        public String getSourceMetaName() {
            return sourceMetaName;
        }
        public String getTargetMetaName() {
            return targetMetaName;
        }
    }
    
    /**
     * Binds one path to its definitions; the path is stored verbatim, so a leading dash such as in
     * "-fromLPAbstractRepInstance.toLPAbstractRepInstance" is kept as written.
     */
    @XmlAccessorType(value=XmlAccessType.FIELD)
    public static class TypeMetaSetAggregationConfig {
        
        @XmlElement(name="path")
        private String path;
        
        /**
         * Marshals as a meta-definitions wrapper around repeated definition elements; any object
         * built by either constructor starts with an empty, non-null list.
         */
        @XmlElementWrapper(name="meta-definitions")
        @XmlElement(name="definition")
        private Collection<MetaSetMetaDefinition> metaDefinitions = Lists.newArrayList();
    
        public TypeMetaSetAggregationConfig() {}
        
        public TypeMetaSetAggregationConfig(String path) {
            this.path = path;
        }
    
        public String getPath() {
            return path;
        }
    
        /**
         * Returns the live list rather than a copy, so adding to it changes this config directly.
         */
        public Collection<MetaSetMetaDefinition> getMetaDefinitions() {
            return metaDefinitions;
        }
    }
    
    @XmlAccessorType(value=XmlAccessType.FIELD)
    public static class TypeMetaSetConfig {
        
        @XmlElement(name="document-type")
        private String documentType;
        
        /**
         * Defaults to false for objects made with the no-argument constructor; the two-argument
         * constructor overrides it.
         */
        @XmlElement(name="force-push")
        private boolean forcePush = false;
        
        @XmlElementWrapper(name="aggregation-configs")
        @XmlElement(name="config")
        private Collection<TypeMetaSetAggregationConfig> aggregationConfigs = Lists.newArrayList();
        
        public TypeMetaSetConfig() {}
        
        public TypeMetaSetConfig(String documentType, boolean forcePush) {
            this.documentType = documentType;
            this.forcePush = forcePush;
        }

        public String getDocumentType() {
            return documentType;
        }

        public boolean isForcePush() {
            return forcePush;
        }

        public Collection<TypeMetaSetAggregationConfig> getAggregationConfigs() {
            return aggregationConfigs;
        }
    }
    
    /**
     * Marshals as a type-configs wrapper around one config element per entry.
     */
    @XmlElementWrapper(name="type-configs")
    @XmlElement(name="config")
    private Collection<TypeMetaSetConfig> typesConfig = Lists.newArrayList();
    
    public Collection<TypeMetaSetConfig> getTypesConfig() {
        return typesConfig;
    }
    
    /**
     * Builds two type configs, one with two aggregation paths and one with one path, then prints
     * their XML; any JAXBException propagates out of main.
     */
    public static void main(String[] args) throws JAXBException {
        
        MetaSetAggregationConfig config = new MetaSetAggregationConfig();
        
        {// REPRESENTATIONS
            TypeMetaSetConfig typeConfig = new TypeMetaSetConfig("LPAbstractRepReference", true);
            
            // Each path gets three definitions mapping id, physicalid and name to target names
            // carrying a path-specific prefix.
            TypeMetaSetAggregationConfig aggConfig = new TypeMetaSetAggregationConfig("-fromLPAbstractRepInstance.toLPAbstractRepInstance");
            {
                MetaSetMetaDefinition def_id = new MetaSetMetaDefinition("id", "rep_instance_id");
                MetaSetMetaDefinition def_physicalid = new MetaSetMetaDefinition("physicalid", "rep_instance_physicalid");
                MetaSetMetaDefinition def_name = new MetaSetMetaDefinition("name", "rep_instance_name");
                aggConfig.getMetaDefinitions().add(def_id);
                aggConfig.getMetaDefinitions().add(def_physicalid);
                aggConfig.getMetaDefinitions().add(def_name);
            }
            
            TypeMetaSetAggregationConfig aggConfig2 = new TypeMetaSetAggregationConfig("fromRel2.toRel2");
            {
                MetaSetMetaDefinition def_id = new MetaSetMetaDefinition("id", "rel2_id");
                MetaSetMetaDefinition def_physicalid = new MetaSetMetaDefinition("physicalid", "rel2_physicalid");
                MetaSetMetaDefinition def_name = new MetaSetMetaDefinition("name", "rel2_name");
                aggConfig2.getMetaDefinitions().add(def_id);
                aggConfig2.getMetaDefinitions().add(def_physicalid);
                aggConfig2.getMetaDefinitions().add(def_name);
            }
            
            // The ArrayList keeps insertion order, so aggConfig is marshalled before aggConfig2.
            typeConfig.getAggregationConfigs().add(aggConfig);
            typeConfig.getAggregationConfigs().add(aggConfig2);
            config.getTypesConfig().add(typeConfig);
        }
        
        {// INSTANCES
            // The second type config mirrors the first but has only one aggregation path, with
            // instance_ prefixed targets.
            TypeMetaSetConfig typeConfig = new TypeMetaSetConfig("LPAbstractReference", true);
            
            TypeMetaSetAggregationConfig aggConfig = new TypeMetaSetAggregationConfig("-fromLPAbstractInstance.toLPAbstractInstance");
            {
                MetaSetMetaDefinition def_id = new MetaSetMetaDefinition("id", "instance_id");
                MetaSetMetaDefinition def_physicalid = new MetaSetMetaDefinition("physicalid", "instance_physicalid");
                MetaSetMetaDefinition def_name = new MetaSetMetaDefinition("name", "instance_name");
                aggConfig.getMetaDefinitions().add(def_id);
                aggConfig.getMetaDefinitions().add(def_physicalid);
                aggConfig.getMetaDefinitions().add(def_name);
            }
            typeConfig.getAggregationConfigs().add(aggConfig);
            config.getTypesConfig().add(typeConfig);
        }
        // Marshals the whole tree to a string and writes it to standard output.
        System.out.println(JAXBUtils.marshal(config, true));
    }
}
