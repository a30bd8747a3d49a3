package com.dalvaza.enovia.api.container.indexation;

import static com.google.common.base.Preconditions.checkArgument;

import com.dalvaza.enovia.api.client.datamodel.CustomTranslationValueKeysConfig;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.EnoviaVersions;
import com.dalvaza.enovia.api.container.indexation.impl.BasicSelectableImpl;
import com.dalvaza.enovia.api.container.indexation.version.BasicSelectables;
import com.dalvaza.enovia.api.container.indexation.version.BasicSelectables.BasicSelectable;
import com.dalvaza.papi.enovia.commons.ctx.HasNameUtils;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.dalvaza.papi.enovia.commons.utils.impl.ENOVIADateTimeFactoryImpl;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class which provides basic selectables.
 *
 */
public final class Selectables {

  /**
   * These names are returned by the getFile*Selectable methods only when the requested version's
   * file definitions list them.
   */
  private static final String FILE_SIZE_SELECTABLE = "format.file.size";
  private static final String FILE_NAME_SELECTABLE = "format.file.name";
  private static final String FILE_FORMAT_SELECTABLE = "format.file.format";
  private static final String FILE_MODIFIED_SELECTABLE = "format.file.modified";
  private static final String FILE_LOCATION_SELECTABLE = "format.file.locationfile";
  private static final String FILE_SYNCHRONIZED_SELECTABLE = "format.file.synchronized";

  /**
   * Inner class holding selectables for a particular (depending on the supported versions) version of the server.
   */
  private static class SelectablesDefinition {

    /**
     * Each list keeps the order of its XML file and does not remove duplicates.
     */
    private final Collection<BasicSelectableDefinition> basics = Lists.newArrayList();
    private final Collection<BasicSelectableDefinition> files = Lists.newArrayList();
    private final Collection<BasicSelectableDefinition> security = Lists.newArrayList();
    private final Collection<BasicSelectableDefinition> queryRequired = Lists.newArrayList();
    private final Collection<BasicSelectableDefinition> instanceRequired = Lists.newArrayList();

    public Collection<BasicSelectableDefinition> getBasics() {
      return basics;
    }

    public Collection<BasicSelectableDefinition> getFiles() {
      return files;
    }

    public Collection<BasicSelectableDefinition> getSecurity() {
      return security;
    }

    public Collection<BasicSelectableDefinition> getQueryRequired() {
      return queryRequired;
    }

    public Collection<BasicSelectableDefinition> getInstanceRequired() {
      return instanceRequired;
    }

  }

  /**
   * Immutable inner class which holds the definition of a basic selectable.
   */
  private static class BasicSelectableDefinition {
    private final String name;
    private final DataType dataType;
    private final Iterable<String> translationKeys;

    /**
     * Only name, data type and translation keys are kept. Whether a definition is query or
     * instance required depends only on which lists the loader puts it in.
     */
    public BasicSelectableDefinition(String name, boolean queryRequired, boolean instanceRequired, DataType dataType, Iterable<String> translationKeys) {
      // Throws IllegalArgumentException for a null or empty name.
      checkArgument(!Strings.isNullOrEmpty(name), "Basics name must be provided");
      this.name = name;
      this.dataType = dataType;
      // A null is turned into an empty list so that getTranslationKeys never returns null.
      // getDefaultTranslationKeys adds these keys without a null check.
      if (translationKeys == null) {
        this.translationKeys = Collections.emptyList();
      } else {
        this.translationKeys = translationKeys;
      }
    }

    public String getName() {
      return name;
    }

    public DataType getDataType() {
      return dataType;
    }

    public Iterable<String> getTranslationKeys() {
      return translationKeys;
    }
  }

  /**
   * deserialized definitions for 6R2009 - 6R2013, 6R2013x - 6R2014 and 6R2014x - 6R2018x
   */
  private static final String[] BASICS_DEFINITION_FILES = { "BO_V6R2009_TO_V6R2013.xml", "BO_V6R2013x_TO_V6R2014.xml", "BO_V6R2014x_TO_V6R2018x.xml",
        "REL_V6R2009_TO_V6R2013.xml", "REL_V6R2013x_TO_V6R2014.xml", "REL_V6R2014x_TO_V6R2018x.xml", "PATH_V6R2014x_TO_V6R2018x.xml", };
  /**
   * Guards building the shared instance, so the definition files are parsed by one thread at a
   * time.
   */
  private static final Object INSTANCE_LOCK = new Object();
  private static volatile Selectables INSTANCE;

  /**
   * Keys are the strings built by getVersionKey.
   */
  private Map<String, SelectablesDefinition> versionToBusinessObjectSelectables = Maps.newHashMap();
  private Map<String, SelectablesDefinition> versionToRelationshipSelectables = Maps.newHashMap();
  private Map<String, SelectablesDefinition> versionToPathSelectables = Maps.newHashMap();

  private Selectables() {

  }

  /**
   * Lazily loads the basics definitions of all supported server versions.
   *
   * @return the shared instance
   */
  private static Selectables getInstance() {
    // Once loading has finished, callers return here without taking the lock. The second check
    // inside the lock lets only the first waiting thread build the definitions.
    if (INSTANCE != null) return INSTANCE;
    synchronized (INSTANCE_LOCK) {
      if (INSTANCE != null) return INSTANCE;
      // All files are loaded into a local instance that is published only at the end. A JAXB or IO
      // failure therefore leaves INSTANCE null, and the next call tries the whole load again.
      Selectables currentInstance = new Selectables();

      BasicSelectables basic;
      for (String selectablesDefinitionFile : BASICS_DEFINITION_FILES) {

        try {
          // Definition file names are resolved relative to the package of this class.
          basic = JAXBUtils.unmarshal(BasicSelectables.class, Selectables.class.getResourceAsStream(selectablesDefinitionFile));
        } catch (JAXBException e) {
          throw new IllegalStateException("Failed to deserialize basics definition (" + selectablesDefinitionFile + ")", e);
        } catch (IOException e) {
          throw new IllegalStateException("Failed to deserialize basics definition (" + selectablesDefinitionFile + ")", e);
        }

        //get basicSelectables
        SelectablesDefinition selectables = new SelectablesDefinition();
        BasicSelectableDefinition basicDef;
        for (BasicSelectable selectable : basic.getSelectables()) {

          // Entries with a null or empty name are skipped here, so they never reach the
          // constructor's checkArgument.
          if (Strings.isNullOrEmpty(selectable.getName())) continue;

          basicDef = new BasicSelectableDefinition(selectable.getName(), selectable.isQueryRequired(), selectable.isInstanceRequired(), selectable.getDataType(), selectable.getTranslationKeys());

          // add to basic selectables
          selectables.getBasics().add(basicDef);

          // An instance-required selectable is also put in the query-required list. The same
          // definition object is therefore shared by its group list and up to two required lists.
          if (selectable.isQueryRequired() || selectable.isInstanceRequired()) {
            selectables.getQueryRequired().add(basicDef);
          }

          if (selectable.isInstanceRequired()) {
            selectables.getInstanceRequired().add(basicDef);
          }

        }

        //get fileSelectables
        for (BasicSelectable selectable : basic.getFileSelectables()) {

          if (Strings.isNullOrEmpty(selectable.getName())) continue;

          basicDef = new BasicSelectableDefinition(selectable.getName(), selectable.isQueryRequired(), selectable.isInstanceRequired(), selectable.getDataType(), selectable.getTranslationKeys());

          // add to file selectables
          selectables.getFiles().add(basicDef);

          if (selectable.isQueryRequired() || selectable.isInstanceRequired()) {
            selectables.getQueryRequired().add(basicDef);
          }

          if (selectable.isInstanceRequired()) {
            selectables.getInstanceRequired().add(basicDef);
          }

        }

        //get securitySelectables
        for (BasicSelectable selectable : basic.getSecuritySelectables()) {

          if (Strings.isNullOrEmpty(selectable.getName())) continue;

          basicDef = new BasicSelectableDefinition(selectable.getName(), selectable.isQueryRequired(), selectable.isInstanceRequired(), selectable.getDataType(), selectable.getTranslationKeys());

          // add to security selectables
          selectables.getSecurity().add(basicDef);

          if (selectable.isQueryRequired() || selectable.isInstanceRequired()) {
            selectables.getQueryRequired().add(basicDef);
          }

          if (selectable.isInstanceRequired()) {
            selectables.getInstanceRequired().add(basicDef);
          }

        }

        //put basics for the corresponding versions
        for (EnoviaServerVersion v : getVersionRange(basic)) {
          // Definitions whose object type is not business object, relationship or path are parsed
          // but never stored.
          if (basic.getObjectType() == ObjectType.BUSINESS_OBJECT) {
            currentInstance.versionToBusinessObjectSelectables.put(getVersionKey(v), selectables);
          } else if (basic.getObjectType() == ObjectType.RELATIONSHIP) {
            currentInstance.versionToRelationshipSelectables.put(getVersionKey(v), selectables);
          } else if (basic.getObjectType() == ObjectType.PATH) {
            currentInstance.versionToPathSelectables.put(getVersionKey(v), selectables);
          }
          // nothing to handle for other object types
        }

      }

      INSTANCE = currentInstance;
    }

    return INSTANCE;
  }

  /**
   * Computes whether the provided indexed selectables contain the provided ENOVIA SELECT. An enovia select is a select which
   * is absolutely supported by your version of ENOVIA
   *
   * @param selectable
   * @param indexedSelectables
   * @return
   */
  public static boolean containsEnoviaSelect(String selectable, Iterable<Selectable> indexedSelectables) {
    // Returns false for an empty name or an empty iterable. Names are compared exactly as stored,
    // so an ATTRIBUTE selectable matches its bare attribute name, not the attribute[...] form.
    if (StringUtils.isEmpty(selectable)) return false;
    if (Iterables.isEmpty(indexedSelectables)) return false;

    Set<String> enoviaSelectables = Sets.newHashSet();

    for (Selectable indexedSelectable : indexedSelectables) {
      // Les basics ne sont que des selects particulier. Les autres sont spéciaux
      if (indexedSelectable.getType() == SelectableType.CUSTOM) continue;

      enoviaSelectables.add(indexedSelectable.getName());
    }

    return enoviaSelectables.contains(selectable);
  }

  /**
   * @param type      Object type for which we want business object selectables
   * @param version   version of the server
   * @param isIndexed indicates whether we are building indexed selectables or selectables to use for a search
   * @return
   */
  public static <T extends Type> Iterable<Selectable> getBusinessObjectBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    // The three trailing flags are basics, file and security. This overload returns only the
    // basics group.
    return getBusinessObjectBasics(type, version, enoviaDateTimeParser, isIndexed, true, false, false);
  }

  /**
   * @param type      Object type for which we want business object selectables
   * @param version   version of the server
   * @param isIndexed indicates whether we are building indexed selectables or selectables to use for a search
   * @return
   */
  public static <T extends Type> Iterable<Selectable> getAllBusinessObjectBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    // Returns all three groups, in the order basics, files, security.
    return getBusinessObjectBasics(type, version, enoviaDateTimeParser, isIndexed, true, true, true);
  }

  /**
   * @param type      Object type for which we want business object selectables
   * @param version   version of the server
   * @param isIndexed indicates whether we are building indexed selectables or selectables to use for a search
   * @return
   */
  public static <T extends Type> Iterable<Selectable> getBusinessObjectFileBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    return getBusinessObjectBasics(type, version, enoviaDateTimeParser, isIndexed, false, true, false);
  }

  /**
   * @param type      Object type for which we want business object selectables
   * @param version   version of the server
   * @param isIndexed indicates whether we are building indexed selectables or selectables to use for a search
   * @return
   */
  public static <T extends Type> Iterable<Selectable> getBusinessObjectSecurityBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    return getBusinessObjectBasics(type, version, enoviaDateTimeParser, isIndexed, false, false, true);
  }

  /**
   * @param type      Object type for which we want business object selectables
   * @param version   version of the server
   * @param isIndexed indicates whether we are building indexed selectables or selectables to use for a search
   * @return
   */
  public static <T extends Type> Iterable<Selectable> getBusinessObjectBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed, boolean basics,
        boolean file, boolean security) {
    SelectablesDefinition selectables = getInstance().versionToBusinessObjectSelectables.get(getVersionKey(version));
    // A version with no loaded definitions gives an IllegalArgumentException, not an empty result.
    checkArgument(selectables != null, "Version '" + version.toString() + "' is not supported");
    return getBasics(selectables, type, enoviaDateTimeParser, isIndexed, basics, file, security);
  }

  public static <T extends Type> Iterable<Selectable> getBusinessObjectInstanceRequiredBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    SelectablesDefinition selectables = getInstance().versionToBusinessObjectSelectables.get(getVersionKey(version));
    checkArgument(selectables != null, "Version '" + version.toString() + "' is not supported");
    return getInstanceRequiredBasics(selectables, type, enoviaDateTimeParser, isIndexed);
  }

  public static <T extends Type> Iterable<Selectable> getBusinessObjectQueryRequiredBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    SelectablesDefinition selectables = getInstance().versionToBusinessObjectSelectables.get(getVersionKey(version));
    checkArgument(selectables != null, "Version '" + version.toString() + "' is not supported");
    return getQueryRequiredBasics(selectables, type, enoviaDateTimeParser, isIndexed);
  }

  public static <T extends Type> Iterable<String> getBusinessObjectInstanceRequiredBasicNames(EnoviaServerVersion version) {
    // Only the names are needed, so the type is null and a default date-time factory is built just
    // to pass the parser check. ImmutableSet drops duplicate names and keeps the order in which
    // they first appear.
    return ImmutableSet.<String> builder().addAll(Iterables.transform(getBusinessObjectInstanceRequiredBasics(null, version, new ENOVIADateTimeFactoryImpl(new DateTimeDisplay().getDateTimeFormat(), null),
          false), TO_QUERY_STRING)).build();
  }

  public static <T extends Type> Iterable<Selectable> getRelationshipBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    return getRelationshipBasics(type, version, enoviaDateTimeParser, isIndexed, true, false, false);
  }

  public static <T extends Type> Iterable<Selectable> getRelationshipSecurityBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    return getRelationshipBasics(type, version, enoviaDateTimeParser, isIndexed, false, false, true);
  }

  public static <T extends Type> Iterable<Selectable> getRelationshipBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed, boolean basics, boolean file,
        boolean security) {
    SelectablesDefinition basicSelectables = getInstance().versionToRelationshipSelectables.get(getVersionKey(version));
    checkArgument(basicSelectables != null, "Version '" + version.toString() + "' is not supported");
    return getBasics(basicSelectables, type, enoviaDateTimeParser, isIndexed, basics, file, security);
  }

  public static <T extends Type> Iterable<Selectable> getRelationshipInstanceRequiredBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    SelectablesDefinition selectables = getInstance().versionToRelationshipSelectables.get(getVersionKey(version));
    checkArgument(selectables != null, "Version '" + version.toString() + "' is not supported");
    return getInstanceRequiredBasics(selectables, type, enoviaDateTimeParser, isIndexed);
  }

  public static <T extends Type> Iterable<Selectable> getRelationshipQueryRequiredBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    SelectablesDefinition selectables = getInstance().versionToRelationshipSelectables.get(getVersionKey(version));
    checkArgument(selectables != null, "Version '" + version.toString() + "' is not supported");
    return getQueryRequiredBasics(selectables, type, enoviaDateTimeParser, isIndexed);
  }

  public static <T extends Type> Iterable<Selectable> getPathBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    // Paths have no file group, so getBasics is always called with file set to false.
    return getPathBasics(type, version, enoviaDateTimeParser, isIndexed, true, false);
  }

  public static <T extends Type> Iterable<Selectable> getPathBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed, boolean basics, boolean security) {
    SelectablesDefinition basicSelectables = getInstance().versionToPathSelectables.get(getVersionKey(version));
    checkArgument(basicSelectables != null, "Version '" + version.toString() + "' is not supported");
    return getBasics(basicSelectables, type, enoviaDateTimeParser, isIndexed, basics, false, security);
  }

  public static <T extends Type> Iterable<Selectable> getPathInstanceRequiredBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    SelectablesDefinition selectables = getInstance().versionToPathSelectables.get(getVersionKey(version));
    checkArgument(selectables != null, "Version '" + version.toString() + "' is not supported");
    return getInstanceRequiredBasics(selectables, type, enoviaDateTimeParser, isIndexed);
  }

  public static <T extends Type> Iterable<Selectable> getPathQueryRequiredBasics(T type, EnoviaServerVersion version, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    SelectablesDefinition selectables = getInstance().versionToPathSelectables.get(getVersionKey(version));
    checkArgument(selectables != null, "Version '" + version.toString() + "' is not supported");
    return getQueryRequiredBasics(selectables, type, enoviaDateTimeParser, isIndexed);
  }

  private static <T extends Type> Iterable<Selectable> getBasics(SelectablesDefinition selectables, T type, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed, boolean basics, boolean file,
        boolean security) {
    // The parser is required even when no group is selected.
    checkArgument(enoviaDateTimeParser != null, "An enovia data time parser must be provided");
    ImmutableList.Builder<Selectable> builder = ImmutableList.builder();
    // The result holds basics, then files, then security. Each call creates new Selectable objects
    // from the definitions.
    if (basics) builder.addAll(Collections2.transform(selectables.getBasics(), Basic2Indexed(type, isIndexed, enoviaDateTimeParser)));
    if (file) builder.addAll(Collections2.transform(selectables.getFiles(), Basic2Indexed(type, isIndexed, enoviaDateTimeParser)));
    if (security) builder.addAll(Collections2.transform(selectables.getSecurity(), Basic2Indexed(type, isIndexed, enoviaDateTimeParser)));
    return builder.build();
  }

  private static <T extends Type> Iterable<Selectable> getInstanceRequiredBasics(SelectablesDefinition selectables, T type, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    checkArgument(enoviaDateTimeParser != null, "An enovia data time parser must be provided");
    ImmutableList.Builder<Selectable> builder = ImmutableList.builder();
    // The instance-required list only ever holds instance-required definitions, in load order.
    builder.addAll(Collections2.transform(selectables.getInstanceRequired(), Basic2Indexed(type, isIndexed, enoviaDateTimeParser)));
    return builder.build();
  }

  private static <T extends Type> Iterable<Selectable> getQueryRequiredBasics(SelectablesDefinition selectables, T type, ENOVIADateTimeFactory enoviaDateTimeParser, boolean isIndexed) {
    checkArgument(enoviaDateTimeParser != null, "An enovia data time parser must be provided");
    ImmutableList.Builder<Selectable> builder = ImmutableList.builder();
    // The query-required list also includes every instance-required definition.
    builder.addAll(Collections2.transform(selectables.getQueryRequired(), Basic2Indexed(type, isIndexed, enoviaDateTimeParser)));
    return builder.build();
  }

  public static Iterable<String> getRelationshipInstanceRequiredBasicNames(EnoviaServerVersion version) {
    return ImmutableSet.<String> builder().addAll(Iterables.transform(getRelationshipInstanceRequiredBasics(null, version, new ENOVIADateTimeFactoryImpl(new DateTimeDisplay().getDateTimeFormat(), null),
          false), TO_QUERY_STRING)).build();
  }

  public static Iterable<String> getRelationshipQueryRequiredBasicNames(EnoviaServerVersion version) {
    return ImmutableSet.<String> builder().addAll(Iterables.transform(getRelationshipQueryRequiredBasics(null, version, new ENOVIADateTimeFactoryImpl(new DateTimeDisplay().getDateTimeFormat(), null),
          false), TO_QUERY_STRING)).build();
  }

  /**
   * @param version the current server version
   * @return the name of the ENOVIA select used to get the size of the file attached to the object
   */
  public static String getFileSizeSelectable(EnoviaServerVersion version) {
    return getFileSelectable(version, FILE_SIZE_SELECTABLE);
  }

  /**
   * @param version the current server version
   * @return the name of the ENOVIA select used to get the name of the file attached to the object
   */
  public static String getFileNameSelectable(EnoviaServerVersion version) {
    return getFileSelectable(version, FILE_NAME_SELECTABLE);
  }

  /**
   * @param version the current server version
   * @return the name of the ENOVIA select used to get the format of the file attached to the object
   */
  public static String getFileFormatSelectable(EnoviaServerVersion version) {
    return getFileSelectable(version, FILE_FORMAT_SELECTABLE);
  }

  /**
   * @param version the current server version
   * @return the name of the ENOVIA select used to get the date when the file attached to the object was modified for the last time
   */
  public static String getFileModifiedSelectable(EnoviaServerVersion version) {
    return getFileSelectable(version, FILE_MODIFIED_SELECTABLE);
  }

  /**
   * @param version the current server version
   * @return the name of the ENOVIA select used to get the location of the file attached to the object
   */
  public static String getFileLocationSelectable(EnoviaServerVersion version) {
    return getFileSelectable(version, FILE_LOCATION_SELECTABLE);
  }

  /**
   * @return a {@link Predicate} that will be <code>true</code> on any {@link Selectable} with a {@link SelectableType} which is
   *         not the one you pass to this method.
   */
  public static final Predicate<Selectable> isNotSelectableType(final SelectableType... types) {
    // When CollectionUtils reports types as empty, the predicate rejects every selectable instead
    // of accepting it. Null entries are ignored.
    if (CollectionUtils.isEmpty(types)) return Predicates.alwaysFalse();
    final EnumSet<SelectableType> excluded = EnumSet.noneOf(SelectableType.class);
    for (SelectableType selectableType : types) {
      if (selectableType != null) {
        excluded.add(selectableType);
      }
    }
    return new Predicate<Selectable>() {
      @Override
      public boolean apply(Selectable input) {
        return !excluded.contains(input.getType());
      }
    };
  }

  /**
   * @param version the current server version
   * @return the name of the ENOVIA select used to get the sync flag
   */
  public static String getFileSynchronizedSelectable(EnoviaServerVersion version) {
    return getFileSelectable(version, FILE_SYNCHRONIZED_SELECTABLE);
  }

  // ######################
  // Indexed selectables helpers
  // ######################

  /**
   * Gets the list of all ENOVIA select (attribute[] or other basics) for a given query
   */
  public static <T extends Type, I extends TypeQuery<T>> Iterable<String> getAllEnoviaSelectables(I query) {
    // When all attributes are indexed, the single "attribute[].value" select takes the place of
    // the individual ATTRIBUTE selects. CUSTOM is always filtered out because TO_QUERY_STRING
    // throws for any type other than ATTRIBUTE or BASIC.
    if (query.isIndexAllAttributes()) return Iterables.concat(Collections.singleton("attribute[].value"),
          Iterables.transform(Iterables.filter(query.getSelectables(), isNotSelectableType(SelectableType.CUSTOM, SelectableType.ATTRIBUTE)), Selectables.TO_QUERY_STRING));
    return Iterables.transform(Iterables.filter(query.getSelectables(), isNotSelectableType(SelectableType.CUSTOM)), Selectables.TO_QUERY_STRING);
  }

  /**
   * Returns all programs (mxJPOs) to evaluate on search every single element.
   *
   * @param query the query that provides programs.
   * @return a collection of strings
   */
  public static <T extends Type, I extends TypeQuery<T>> Iterable<String> getAllEnoviaPrograms(I query) {
    return Iterables.transform(query.getPrograms(), new Function<CodeField, String>() {
      @Override
      public String apply(CodeField input) {
        return input.getCode();
      }
    });
  }

  /**
   * Gets the list of all ENOVIA selectables subpaths to index.
   */
  public static <T extends Type, I extends TypeQuery<T>> Iterable<String> getAllEnoviaSubPathIds(I query) {

    Collection<? extends PathQuery> pathsQueries;

    // Get the subpaths queries
    if (query instanceof BusinessObjectTypeQuery) {
      // Only business-object and relationship queries carry path subqueries. Any other query gives
      // an empty set.
      pathsQueries = BusinessObjectTypeQuery.class.cast(query).getPathSubQueries();
    } else if (query instanceof RelationshipTypeQuery) {
      pathsQueries = RelationshipTypeQuery.class.cast(query).getPathSubQueries();
    } else {
      return Collections.emptySet();
    }

    if (CollectionUtils.isEmpty(pathsQueries)) return Collections.emptySet();

    return Iterables.transform(pathsQueries, new Function<PathQuery, String>() {
      @Override
      public String apply(PathQuery input) {
        // A path subquery named "p1" gives "paths[p1].path.id".
        return "paths[" + input.getName() + "].path.id";
      }
    });
  }

  /**
   * Gets the file selectable (<code>selectableName</code>) required by ENOVIA depending on the version.
   *
   * @param version the current server version
   * @return <code>null</code> if the selectable is not supported by ENOVIA for the given version, the selectable name otherwise
   */
  private static String getFileSelectable(EnoviaServerVersion version, String selectableName) {
    // Returns the name only if the version's business-object file group has a definition with
    // exactly that name. An unsupported version throws IllegalArgumentException from the lookup
    // instead of returning null.
    if (StringUtils.isEmpty(selectableName)) return null;

    // The date-time factory built with nulls exists only to pass the parser check. Names are all
    // that is read from the result.
    if (!Iterables.isEmpty(Iterables.transform(Iterables.filter(getBusinessObjectFileBasics(null, version, new ENOVIADateTimeFactoryImpl(null, null), true),
          HasNameUtils.isNamePredicate(selectableName)), HasNameUtils.GetName))) return selectableName;
    return null;
  }

  /**
   * A range's start and end come only from the major number and x flag of the file's from and to
   * versions.
   */
  private static Collection<EnoviaServerVersion> getVersionRange(BasicSelectables basic) {
    return EnoviaVersions.getVersionRange(
          EnoviaVersions.buildVersion(false, basic.getFromVersion().getMajor(), basic.getFromVersion().isX(), null, EnoviaVersions.getVersionString(basic.getFromVersion().getMajor(), basic.getFromVersion()
                .isX())),
          EnoviaVersions.buildVersion(false, basic.getToVersion().getMajor(), basic.getToVersion().isX(), null, EnoviaVersions.getVersionString(basic.getToVersion().getMajor(), basic.getToVersion().isX())));
  }

  /**
   * Loader and lookups both build keys here, so they always match. For example, major 2014 with
   * the x flag gives "V6R2014X", and major 2013 without it gives "V6R2013".
   */
  private static String getVersionKey(EnoviaServerVersion version) {
    StringBuilder builder = new StringBuilder();
    builder.append("V6R").append(version.getMajorVersion());
    if (version.isXVersion()) builder.append("X");
    return builder.toString();
  }

  public static final Function<Selectable, String> TO_QUERY_STRING = new Function<Selectable, String>() {
    @Override
    public String apply(Selectable input) {
      // An ATTRIBUTE named "Weight" gives "attribute[Weight]". A BASIC is returned unchanged.
      // Every other type, CUSTOM included, throws, so callers filter first with
      // ENOVIA_SELECT_FILTER or isNotSelectableType.
      if (input.getType() == SelectableType.ATTRIBUTE) {
        return new StringBuilder("attribute[").append(input.getName()).append("]").toString();
      } else if (input.getType() == SelectableType.BASIC) {
        return input.getName();
      }
      throw new IllegalStateException("Selectable type '" + input.getType() + "' is not supported type='" + input.getSourceType() + "' name='" + input.getName() + "' target meta names=["
            + Joiner.on("', '").join(Iterables.transform(input.getTargetMetas(), MetaDefinitions.METADEF_HUMAN_READABLE)) + ']');
    }
  };

  public static final Predicate<Selectable> INDEXED_FILTER = new Predicate<Selectable>() {
    @Override
    public boolean apply(Selectable input) {
      return input.isIndexed();
    }
  };

  public static final Predicate<Selectable> IS_TRANSLATED_FILTER = new Predicate<Selectable>() {
    @Override
    public boolean apply(Selectable input) {
      return input.isTranslated();
    }
  };

  /**
   * Matches only selectables whose type is exactly the given one.
   */
  public static Predicate<Selectable> TypeFilter(final SelectableType indexedSelectableType) {
    return new Predicate<Selectable>() {
      @Override
      public boolean apply(Selectable input) {
        return input.getType() == indexedSelectableType;
      }
    };
  }

  /**
   * Gets the basic selectables for a given type
   */
  private static final <T extends Type> Function<BasicSelectableDefinition, Selectable> Basic2Indexed(final T type, final boolean indexed, final ENOVIADateTimeFactory enoviaDateTimeParser) {
    // The parser is checked once, when the function is created. Each apply builds a new BASIC
    // selectable with no target metas, for the given type, which may be null.
    checkArgument(enoviaDateTimeParser != null, "You must provide an ENOVIA DateTime parser");
    return new Function<BasicSelectableDefinition, Selectable>() {
      @Override
      public Selectable apply(BasicSelectableDefinition basic) {
        return new BasicSelectableImpl(basic.getName(), SelectableType.BASIC, null, basic.getDataType(), type, indexed, Collections.<MetaDefinition> emptyList(), enoviaDateTimeParser, null, false,
              Collections.<String> emptyList());
      }
    };
  }

  //###########################
  // Indexed selectables static and helper final fields
  //###########################

  public static final Predicate<Selectable> ENOVIA_SELECT_FILTER = new Predicate<Selectable>() {
    @Override
    public boolean apply(Selectable input) {
      return input.getType() != SelectableType.CUSTOM;
    }
  };

  public static final Function<Selectable, String> SELECTABLE_TO_STRING_FULL = new Function<Selectable, String>() {
    @Override
    public String apply(Selectable indexed) {
      return "selectable={name='" + indexed.getName() + "', type='" + indexed.getType() + "', sourceDataType='" + indexed.getSourceDataType() + "', targetDataType='"
            + indexed.getTargetDataType() + "', indexed=" + indexed.isIndexed() + "}";
    }
  };

  public static final Function<Selectable, String> SELECTABLE_TO_STRING_BASIC = new Function<Selectable, String>() {
    @Override
    public String apply(Selectable indexed) {
      return "selectable={name=['" + indexed.getName() + "'], type='" + indexed.getType() + "'}";
    }
  };

  public static final Function<Selectable, String> SELECTABLE_TO_HUMAN_READABLE = new Function<Selectable, String>() {
    @Override
    public String apply(Selectable input) {
      StringBuilder builder = new StringBuilder();
      // A name "owner" with target metas "a" and "b" gives "owner->Targets['a', 'b']". With no
      // target metas it gives "owner->Targets[]". An empty name leaves only the "->Targets[...]"
      // part.
      if (StringUtils.isNotEmpty(input.getName())) builder.append(input.getName());
      builder.append("->Targets[");
      if (input.getTargetMetas() != null && !Iterables.isEmpty(input.getTargetMetas())) {
        builder.append('\'');
        Joiner.on("', '").appendTo(builder, Iterables.transform(input.getTargetMetas(), MetaDefinitions.METADEF_NAME));
        builder.append('\'');
      }
      builder.append(']');
      return builder.toString();
    }
  };

  public static final Predicate<Selectable> BASIC_FILTER = TypeFilter(SelectableType.BASIC);
  public static final Predicate<Selectable> ATTRIBUTE_FILTER = TypeFilter(SelectableType.ATTRIBUTE);
  public static final Predicate<Selectable> CUSTOME_FILTER = TypeFilter(SelectableType.CUSTOM);

  /**
   * Get local translation keys for the provided selectable. Basic translation keys only available for
   * Business Objects and Relationships
   *
   * @param objectType
   * @param selectableName
   * @return
   */
  public static Iterable<String> getDefaultTranslationKeys(EnoviaServerVersion version, ObjectType objectType, String objectSymbolicName, String selectableName) {
    // nothing is done for interfaces
    if (objectType == ObjectType.INTERFACE) return Collections.emptyList();

    // Get basics
    SelectablesDefinition selectables = null;
    // Only business objects and relationships have loaded basic translation keys. Path and other
    // types return an empty list.
    if (objectType == ObjectType.BUSINESS_OBJECT) {
      selectables = getInstance().versionToBusinessObjectSelectables.get(getVersionKey(version));
    } else if (objectType == ObjectType.RELATIONSHIP) {
      selectables = getInstance().versionToRelationshipSelectables.get(getVersionKey(version));
    } else {
      // we don't support basic translation keys for other cases
      return Collections.emptyList();
    }

    checkArgument(selectables != null, "Version '" + version.toString() + "' is not supported");
    // Search for local translation keys
    for (Iterable<BasicSelectableDefinition> definitions : ImmutableList.of(selectables.getBasics(), selectables.getFiles(), selectables.getSecurity())) {
      for (BasicSelectableDefinition definition : definitions) {
        if (definition.getName().equals(selectableName)) {
          ImmutableList.Builder<String> translationKeys = ImmutableList.builder();
          translationKeys.addAll(definition.getTranslationKeys());
          translationKeys.addAll(getCustomTranslationKeys(objectType, objectSymbolicName, selectableName));
          return translationKeys.build();
        }
      }
    }

    return Collections.emptyList();
  }

  private static final Collection<String> getCustomTranslationKeys(ObjectType objectType, String objectSymbolicName, String selectableName) {
    if (objectType == null && StringUtils.isEmpty(selectableName)) return Collections.emptyList();

    // Custom keys are found first by object type and symbolic name, then by selectable name. A
    // selectable with no entry gets an empty list.
    Map<String, Collection<String>> customValueTranslationKeys = CustomTranslationValueKeysConfig.getCustomValueTranslationKeys(objectType, objectSymbolicName);
    Collection<String> customValueTranslationKeysForSelectable = customValueTranslationKeys.get(selectableName);
    return customValueTranslationKeysForSelectable == null ? Collections.<String> emptyList() : customValueTranslationKeysForSelectable;
  }
}
