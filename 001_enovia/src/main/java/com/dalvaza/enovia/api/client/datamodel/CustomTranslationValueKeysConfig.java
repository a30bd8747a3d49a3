/*
 * Reads custom value translation keys for each type from an XML file in the connectors config
 * directory, and answers lookups by business object or relationship type name. The class is also
 * the JAXB root of that file. One static instance holds only the reloadable file wrapper, and each
 * lookup asks the wrapper for the parsed document. The lookup then gathers the key lists of every
 * entry whose name matches into a map from select name to keys. When the file is absent the lookup
 * gives an empty map, and the file's existence is checked again on later calls.
 */
package com.dalvaza.enovia.api.client.datamodel;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.files.ReloadableFile;
import com.dalvaza.papi.enovia.commons.files.XmlReloadableConfigFile;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * To customize value translation keys, create a file CustomValueTranslationKeys.xml in the connectors config dir
 * with this kind of content:
 * <code>
<translation-keys>
  <businessobjects>
    <businessobject name="MCAD Model">
      <attributes>
        <attribute name="current">
          <key>State.${type}.${value}</key>
        </attribute>
        <attribute name="state">
          <key>State.${type}.${value}</key>
        </attribute>
      </attributes>
    </businessobject>
  </businessobjects>
  <relationships></relationships>
</translation-keys>
 * </code>
 */
@XmlRootElement(name = "translation-keys")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomTranslationValueKeysConfig {
  /**
   * Shared instance used by the static lookup; its XML-bound lists are never filled, and it serves
   * only to hold configFile.
   */
  private static CustomTranslationValueKeysConfig INSTANCE = new CustomTranslationValueKeysConfig();

  /**
   * JAXB also uses this no-argument constructor when it builds parsed instances, so each of those
   * checks for the file as well; configFile stays null when the file is missing.
   */
  public CustomTranslationValueKeysConfig() {
    File keysConfigFile = getCustomTranslationKeysConfigFile();
    if (keysConfigFile.exists()) {
      configFile = new XmlReloadableConfigFile<CustomTranslationValueKeysConfig>(new ReloadableFile(keysConfigFile), CustomTranslationValueKeysConfig.class);
    } else {
      configFile = null;
    }
  }

  /**
   * A new File is built on each call; callers test its existence, this method does not.
   */
  private File getCustomTranslationKeysConfigFile() {
    return new File(ConnectorsEnvironment.getInstance().getConfigDir(), "CustomValueTranslationKeys.xml");
  }

  /**
   * Filled from the businessobject elements inside the businessobjects wrapper; the relationships
   * list below is filled the same way from relationship elements.
   */
  @XmlElementWrapper(name = "businessobjects")
  @XmlElement(name = "businessobject")
  private Collection<TypeTranslationValueKeys> businessObjects = Lists.newArrayList();
  @XmlElementWrapper(name = "relationships")
  @XmlElement(name = "relationship")
  private Collection<TypeTranslationValueKeys> relationships = Lists.newArrayList();

  public Collection<TypeTranslationValueKeys> getBusinessObjects() {
    return businessObjects;
  }

  public Collection<TypeTranslationValueKeys> getRelationships() {
    return relationships;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class TypeTranslationValueKeys {
    public TypeTranslationValueKeys() {}

    public TypeTranslationValueKeys(String name) {
      this.name = name;
    }

    @XmlAttribute
    private String name;
    @XmlElementWrapper(name = "attributes")
    @XmlElement(name = "attribute")
    private Collection<SelectValueKeys> attributeTranslationKeys = Lists.newArrayList();

    public String getName() {
      return name;
    }

    public Collection<SelectValueKeys> getAttributeTranslationKeys() {
      return attributeTranslationKeys;
    }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class SelectValueKeys {
    public SelectValueKeys() {}

    public SelectValueKeys(String name) {
      this.name = name;
    }

    @XmlAttribute
    private String name;
    @XmlElement(name = "key")
    private Collection<String> translationKeys = Lists.newArrayList();

    public String getName() {
      return name;
    }

    public Collection<String> getTranslationKeys() {
      return translationKeys;
    }
  }

  /**
   * Excluded from XML binding; it is used only on INSTANCE.
   */
  @XmlTransient
  private XmlReloadableConfigFile<CustomTranslationValueKeysConfig> configFile;

  public static Map<String, Collection<String>> getCustomValueTranslationKeys(final ObjectType type, final String name) {
    // Lazy creation covers a file that appears after INSTANCE was built; if it still does not
    // exist, the empty map is returned below.
    if (INSTANCE.configFile == null && INSTANCE.getCustomTranslationKeysConfigFile().exists()) {
      INSTANCE.configFile = new XmlReloadableConfigFile<CustomTranslationValueKeysConfig>(new ReloadableFile(INSTANCE.getCustomTranslationKeysConfigFile()), CustomTranslationValueKeysConfig.class);
    }
    if (INSTANCE.configFile == null)
      return ImmutableMap.<String, Collection<String>>builder().build();

    Collection<TypeTranslationValueKeys> typeTranslationKeys;
    if (type == ObjectType.BUSINESS_OBJECT) {
      // configFile.get() may read or parse the file and throw; any failure is rethrown as
      // IllegalStateException with the cause kept.
      try {
        typeTranslationKeys = INSTANCE.configFile.get().getBusinessObjects();
      } catch(Exception e) {
        throw new IllegalStateException("Cannot load custom translation keys file", e);
      }
    } else if(type==ObjectType.RELATIONSHIP) {
      try {
        typeTranslationKeys = INSTANCE.configFile.get().getRelationships();
      } catch(Exception e) {
        throw new IllegalStateException("Cannot load custom translation keys file", e);
      }
    } else {
      // Object types other than business object and relationship have no custom keys.
      return ImmutableMap.<String, Collection<String>>builder().build();
    }

    Map<String, Collection<String>> customSelectTranslationKeys = Maps.newHashMap();
    for (TypeTranslationValueKeys typeKeys : typeTranslationKeys) {
      // The name comparison is exact and case-sensitive, and name must not be null. Every matching
      // entry contributes, so two entries for the same type both add their keys through
      // MapHelper.appendIterable under each select name.
      if (name.equals(typeKeys.getName())) {
        for (SelectValueKeys selectKeys : typeKeys.getAttributeTranslationKeys()) {
          for (String key : selectKeys.getTranslationKeys()) {
            MapHelper.appendIterable(customSelectTranslationKeys, selectKeys.getName(), key);
          }
        }
      }
    }

    // Returned as an immutable copy, so callers cannot change the lookup result.
    return ImmutableMap.<String, Collection<String>>builder().putAll(customSelectTranslationKeys).build();
  }

  /**
   * Builds in memory the sample document shown in the class comment and prints it. It then writes
   * the sample to CustomValueTranslationKeys.xml in the config directory, replacing any existing
   * file. Finally it reads the sample back through the static lookup and prints each select with
   * its keys. Because the file now exists, the lookup creates the wrapper even if INSTANCE was
   * built without it.
   */
  public static void main(String[] args) throws Exception {
    CustomTranslationValueKeysConfig instance = new CustomTranslationValueKeysConfig();
    TypeTranslationValueKeys typeKeys = new TypeTranslationValueKeys("MCAD Model");
    SelectValueKeys currentKeys = new SelectValueKeys("current");
    currentKeys.getTranslationKeys().add("State.${type}.${value}");
    SelectValueKeys stateKeys = new SelectValueKeys("state");
    stateKeys.getTranslationKeys().add("State.${type}.${value}");
    typeKeys.getAttributeTranslationKeys().add(currentKeys);
    typeKeys.getAttributeTranslationKeys().add(stateKeys);
    instance.getBusinessObjects().add(typeKeys);
    System.out.println(JAXBUtils.marshal(instance, true));

    JAXBUtils.marshal(instance, INSTANCE.getCustomTranslationKeysConfigFile(), true);
    System.out.println("Serialized into '" + INSTANCE.getCustomTranslationKeysConfigFile().getAbsolutePath() + "'");

    Map<String, Collection<String>> testTranslateValueKeys = getCustomValueTranslationKeys(ObjectType.BUSINESS_OBJECT, "MCAD Model");

    for (String key : testTranslateValueKeys.keySet()) {
      System.out.println("Select '" + key + "' -> '" + Joiner.on("', '").join(testTranslateValueKeys.get(key)));
    }
  }
}
