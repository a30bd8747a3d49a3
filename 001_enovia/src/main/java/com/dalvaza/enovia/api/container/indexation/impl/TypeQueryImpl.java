/*
 * Holds the settings of an indexation query over types of kind T: type ids, name, CV type names,
 * source types, selectables, programs, a reference type, a where clause, timestamps, a graph
 * manager, a date-time parser, three flags and step-in date ranges. Per-id CV type names come from
 * a pluggable CVTypeNamesById function, which getCVTypeNames calls with the query's own
 * allCVTypeNames. Three implementations are provided: return all names, look the id up in a map,
 * or forward to another query. Values are fixed at construction and exposed through getters, and
 * TypeQueryBuilderImpl copies an instance's fields so subclass builders can produce modified
 * copies. equals and hashCode cover every field except the timestamps and the lookup function.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.container.indexation.builder.TypeQueryBuilder;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.papi.enovia.commons.utils.HashUtils;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * User {@link com.dalvaza.enovia.api.container.indexation.builder.TypeQueryBuilder} to create new instances.<br>
 */
public class TypeQueryImpl<T extends Type> implements TypeQuery<T> {
  /**
   * Default lookup: ignores the id and returns the collection it is handed, so every id maps to
   * the query's full allCVTypeNames.
   */
  public static final CVTypeNamesById AllCVTypeNamesById = new CVTypeNamesById() {
    @Override
    public Collection<String> getCVTypeNames(Collection<String> allCVTypeNames, String id) {
      return allCVTypeNames;
    }
  };

  /**
   * Looks ids up in a map of per-id type names; the map is kept by reference, so later changes to
   * it show up in later lookups.
   */
  public static final class MapOfCvTypeNamesById implements CVTypeNamesById {
    private final Map<String, ? extends Iterable<String>> idXTypes;

    public MapOfCvTypeNamesById(final Map<String, ? extends Iterable<String>> idXTypes) {
      this.idXTypes = idXTypes;
    }

    @Override
    public Collection<String> getCVTypeNames(Collection<String> allCVTypeNames, String id) {
      final Iterable<String> typeNames = idXTypes.get(id);

      // Falls back to allCVTypeNames when the id is absent or mapped to null. A Collection value
      // is returned as the same object, while any other Iterable is copied into a new ArrayList on
      // each call. Example: with {"A" -> [x, y]}, id "A" gives [x, y] and id "B" gives
      // allCVTypeNames.
      return typeNames == null ? allCVTypeNames : typeNames instanceof Collection ? (Collection<String>) typeNames : Lists.newArrayList(typeNames);
    }
  }

  /**
   * Answers with another query's getCVTypeNames and ignores the allCVTypeNames passed in, so the
   * result comes from the other query's own lookup and name list.
   */
  public static final class ForwardCvTypeNamesById implements CVTypeNamesById {
    private final TypeQuery<?> toForward;

    public ForwardCvTypeNamesById(final TypeQuery<?> toForward) {
      this.toForward = toForward;
    }

    @Override
    public Collection<String> getCVTypeNames(Collection<String> allCVTypeNames, String id) {
      // With no query to forward to, every id yields an empty list, not allCVTypeNames.
      return toForward == null ? Collections.<String>emptyList() : toForward.getCVTypeNames(id);
    }
  }

  protected final Collection<String> typeIds;
  protected final String name;
  /**
   * Dereferenced without a check in getCVTypeNames, so a query built with a null lookup throws
   * NullPointerException there.
   */
  protected final CVTypeNamesById cvTypeNamesByIdFun;
  protected final Collection<String> allCVTypeNames;
  protected final Collection<T> sourceTypes;
  protected final Collection<Selectable> selectables;
  protected final Collection<CodeField> programs;
  protected final T ref;
  protected final String whereClause;
  /**
   * Never null once the constructor returns, because Collections2.filter always returns a view
   * object.
   */
  protected final Collection<ManageTimestamp> timestamp;
  protected final CVGraphManager<?> cvGraphManager;
  protected final ENOVIADateTimeFactory enoviaDateTimeParser;
  protected final boolean isSorted;
  protected final boolean preserveEmptyValues;
  protected final boolean isIndexAllAttributes;
  /**
   * Stored as given, so it is null when a caller passes null; equals tells null apart from an
   * empty list.
   */
  protected final List<StepInDateRange> stepInDateRanges;

  /**
   * Stores every argument by reference, except the timestamps, and checks none of them for null.
   */
  public TypeQueryImpl(final Collection<String> typeIds,
                       final String name,
                       final CVTypeNamesById cvTypeNamesByIdFun,
                       final Collection<String> allCVTypeNames,
                       final Collection<T> sourceTypes,
                       final Collection<Selectable> selectables,
                       final Collection<CodeField> programs,
                       final T ref,
                       final String whereClause,
                       final Collection<ManageTimestamp> timestamps,
                       final CVGraphManager<?> cvGraphManager,
                       final ENOVIADateTimeFactory enoviaDateTimeParser,
                       final boolean isSorted,
                       final boolean preserveEmptyValues,
                       final boolean isIndexAllAttributes,
                       final List<StepInDateRange> stepInDateRanges){
    this.typeIds = typeIds;
    this.name = name;
    this.cvTypeNamesByIdFun = cvTypeNamesByIdFun;
    this.allCVTypeNames = allCVTypeNames;
    this.sourceTypes = sourceTypes;
    this.selectables = selectables;
    this.programs = programs;
    this.ref = ref;
    this.whereClause = whereClause;
    // Guava's filtered view is live: it skips null elements on reading, shows later changes to the
    // underlying collection, and rejects adding a null through the view.
    this.timestamp = Collections2.filter(CollectionUtils.orEmptyCollection(timestamps), Predicates.notNull());
    this.cvGraphManager = cvGraphManager;

    this.enoviaDateTimeParser = enoviaDateTimeParser;
    this.isSorted = isSorted;
    this.preserveEmptyValues = preserveEmptyValues;
    this.isIndexAllAttributes = isIndexAllAttributes;
    this.stepInDateRanges = stepInDateRanges;
  }

  public TypeQueryImpl(final Collection<String> typeIds,
    final String name,
    final Collection<String> allCVTypeNames,
    final Collection<T> sourceTypes,
    final Collection<Selectable> selectables,
    final Collection<CodeField> programs,
    final T ref,
    final String whereClause,
    final Collection<ManageTimestamp> timestamps,
    final CVGraphManager<?> cvGraphManager,
    final ENOVIADateTimeFactory enoviaDateTimeParser,
    final boolean isSorted,
    final boolean preserveEmptyValues,
    final boolean isIndexAllAttributes,
    final List<StepInDateRange> stepInDateRanges) {
    // Installs AllCVTypeNamesById, so getCVTypeNames returns allCVTypeNames for any id.
    this(typeIds, name,  AllCVTypeNamesById, allCVTypeNames, sourceTypes, selectables, programs, ref, whereClause, timestamps, cvGraphManager, enoviaDateTimeParser, isSorted, preserveEmptyValues, isIndexAllAttributes, stepInDateRanges);
  }

  @Override
  public Collection<String> getTypeIds() {
    return typeIds;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Collection<String> getCVTypeNames(final String id) {
    // Passes the query's own allCVTypeNames to the lookup, which may return it, a per-id entry, or
    // another query's answer.
    return cvTypeNamesByIdFun.getCVTypeNames(allCVTypeNames, id);
  }

  @Override
  public Collection<String> getAllCVTypeNames(){
    return allCVTypeNames;
  }

  @Override
  public Collection<T> getSourceTypes() {
    return sourceTypes;
  }

  @Override
  public Collection<Selectable> getSelectables() {
    return selectables;
  }

  @Override
  public Collection<CodeField> getPrograms(){
    return programs;
  }

  @Override
  public T getRef() {
    return ref;
  }

  @Override
  public String getWhereClause() {
    return whereClause;
  }

  @Override
  public Collection<ManageTimestamp> getTimestamp() {
    // Returns the filtered view, so iteration never yields a null timestamp.
    return timestamp;
  }

  @Override
  public CVGraphManager<?> getGraphManager() {
    return cvGraphManager;
  }

  @Override
  public ENOVIADateTimeFactory getENOVIADateTimeParser(){
    return enoviaDateTimeParser;
  }

  @Override
  public boolean isSorted() {
    return isSorted;
  }

  @Override
  public boolean isPreserveEmptyValues() {
    return preserveEmptyValues;
  }

  @Override
  public boolean isIndexAllAttributes() {
    return isIndexAllAttributes;
  }

  @Override
  public List<StepInDateRange> getStepInDateRanges(){
    return stepInDateRanges;
  }

  @Override
  public int hashCode() {
    // Timestamps and the lookup function are left out, matching equals. Because the flags are
    // XORed, swapping which flag is true keeps the hash: with Boolean.hashCode giving 1231 for
    // true and 1237 for false, both (true, false, false) and (false, true, false) give 1231 ^ 1237
    // ^ 1237 = 1231.
    return Boolean.hashCode(isSorted) ^
      Boolean.hashCode(isIndexAllAttributes) ^
      Boolean.hashCode(preserveEmptyValues) ^
      Objects.hashCode(
        enoviaDateTimeParser,
        name,
        ref,
        whereClause,
        cvGraphManager
      ) ^
      HashUtils.hashCode(allCVTypeNames) ^
      HashUtils.hashCode(sourceTypes) ^
      HashUtils.hashCode(selectables) ^
      HashUtils.hashCode(programs) ^
      HashUtils.hashCode(typeIds) ^
      HashUtils.hashCode(stepInDateRanges)
    ;
  }

  /**
   * Accepts any TypeQueryImpl, subclasses included, and compares only the fields declared here;
   * the cast to TypeQueryImpl<T> cannot check T, hence the suppressed warning.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }

    if (!(o instanceof TypeQueryImpl)) {
      return false;
    }

    final TypeQueryImpl<T> impl = TypeQueryImpl.class.cast(o);

    // Collections are compared element by element in iteration order, so the same type names in
    // another order make two queries unequal. Step-in ranges also distinguish null from empty.
    return preserveEmptyValues == impl.preserveEmptyValues &&
      isIndexAllAttributes == impl.isIndexAllAttributes &&
      isSorted == impl.isSorted &&
      Objects.equal(enoviaDateTimeParser, impl.enoviaDateTimeParser) &&
      Objects.equal(name, impl.name) &&
      Objects.equal(ref, impl.ref) &&
      Objects.equal(whereClause, impl.whereClause) &&
      Objects.equal(cvGraphManager, impl.cvGraphManager) &&
      Iterables.elementsEqual(allCVTypeNames, impl.allCVTypeNames) &&
      Iterables.elementsEqual(sourceTypes, impl.sourceTypes) &&
      Iterables.elementsEqual(selectables, impl.selectables) &&
      Iterables.elementsEqual(programs, impl.programs) &&
      Iterables.elementsEqual(typeIds, impl.typeIds) &&
      (stepInDateRanges == null ? impl.stepInDateRanges == null : impl.stepInDateRanges != null && Iterables.elementsEqual(stepInDateRanges, impl.stepInDateRanges))
      ;
  }

  /**
   * Base for subclass builders. It holds a mutable copy of every query field, and each with-method
   * assigns one and returns getThis(), which subclasses implement to return themselves, keeping
   * chained calls typed as B. Building the query is left to subclasses.
   */
  protected static abstract class TypeQueryBuilderImpl<T extends Type, I extends TypeQuery<T>, B> implements TypeQueryBuilder<T, I, B> {
    protected Collection<String> typeIds;
    protected String name;
    protected CVTypeNamesById cvTypeNamesByIdFun;
    protected Collection<String> allCVTypeNames;
    protected Collection<T> sourceTypes;
    protected Collection<Selectable> selectables;
    protected Collection<CodeField> programs;
    protected T ref;
    protected String whereClause;
    protected Collection<ManageTimestamp> timestamp;
    protected CVGraphManager<?> cvGraphManager;
    protected ENOVIADateTimeFactory enoviaDateTimeParser;
    protected boolean isSorted;
    protected boolean preserveEmptyValues;
    protected boolean isIndexAllAttributes;
    protected List<StepInDateRange> stepInDateRanges;

    /**
     * Copies references, not contents. The timestamp field receives the already filtered view,
     * which a query built from this builder wraps in a second filter.
     */
    protected TypeQueryBuilderImpl(final TypeQueryImpl<T> impl){
      this.typeIds = impl.typeIds;
      this.name = impl.name;
      this.cvTypeNamesByIdFun = impl.cvTypeNamesByIdFun;
      this.allCVTypeNames = impl.allCVTypeNames;
      this.sourceTypes = impl.sourceTypes;
      this.selectables = impl.selectables;
      this.programs = impl.programs;
      this.ref = impl.ref;
      this.whereClause = impl.whereClause;
      this.timestamp = impl.timestamp;
      this.cvGraphManager = impl.cvGraphManager;
      this.enoviaDateTimeParser = impl.enoviaDateTimeParser;
      this.isSorted = impl.isSorted;
      this.preserveEmptyValues = impl.preserveEmptyValues;
      this.isIndexAllAttributes = impl.isIndexAllAttributes;
      this.stepInDateRanges = impl.stepInDateRanges;
    }

    protected abstract B getThis();

    @Override
    public B withTypeIds(final Collection<String> typeIds){
      this.typeIds = typeIds;
      return getThis();
    }

    @Override
    public B withName(final String name){
      this.name = name;
      return getThis();
    }

    @Override
    public B withCVTypeNamesByIdFun(final CVTypeNamesById cvTypeNamesByIdFun) {
      this.cvTypeNamesByIdFun = cvTypeNamesByIdFun;
      return getThis();
    }

    @Override
    public B withAllCVTypeNames(final Collection<String> allCVTypeNames){
      this.allCVTypeNames = allCVTypeNames;
      return getThis();
    }

    @Override
    public B withSourceTypes(final Collection<T> sourceTypes){
      this.sourceTypes = sourceTypes;
      return getThis();
    }

    @Override
    public B withSelectables(final Collection<Selectable> selectables){
      this.selectables = selectables;
      return getThis();
    }

    @Override
    public B withPrograms(final Collection<CodeField> programs){
      this.programs = programs;
      return getThis();
    }

    @Override
    public B withRef(final T ref){
      this.ref = ref;
      return getThis();
    }

    @Override
    public B withWhereClause(final String whereClause){
      this.whereClause = whereClause;
      return getThis();
    }

    @Override
    public B withTimestamp(final Collection<ManageTimestamp> timestamp){
      // Null elements in the given collection are dropped only when a query is built from it.
      this.timestamp = timestamp;
      return getThis();
    }

    @Override
    public B withGraphManager(final CVGraphManager<?> cvGraphManager){
      this.cvGraphManager = cvGraphManager;
      return getThis();
    }

    @Override
    public B withEnoviaDateTimeParser(final ENOVIADateTimeFactory enoviaDateTimeParser){
      this.enoviaDateTimeParser = enoviaDateTimeParser;
      return getThis();
    }

    @Override
    public B withIsSorted(final boolean isSorted){
      this.isSorted = isSorted;
      return getThis();
    }

    @Override
    public B withIsPreserveEmptyValues(final boolean preserveEmptyValues){
      this.preserveEmptyValues = preserveEmptyValues;
      return getThis();
    }

    @Override
    public B withIsIndexAllAttributes(final boolean isIndexAllAttributes){
      this.isIndexAllAttributes = isIndexAllAttributes;
      return getThis();
    }

    @Override
    public B withStepInDateRanges(final List<StepInDateRange> stepInDateRanges){
      // Null is kept here; the relationship builder's build() passes this value through
      // orEmptyList.
      this.stepInDateRanges = stepInDateRanges;
      return getThis();
    }
  }

  /**
   * Maps an id to CV type names and receives the query's full list so that implementations can
   * fall back to it.
   */
  public static interface CVTypeNamesById {
    Collection<String> getCVTypeNames(final Collection<String> allCVTypeNames, final String id);
  }
}
