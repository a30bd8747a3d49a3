/*
 * Turns a fetch request, made of object identifiers plus per-type query descriptions, into
 * indexation queries resolved against a data model, and then into a FetchObjectsCommand. The
 * private constructor indexes the data model's business object, relationship, interface, path and
 * link types by id, and every later lookup goes through those maps. getQueryContainer sends each
 * ObjectQueryRef, according to its object type, to getBusinessObjectQuery or getRelationshipQuery,
 * and both build their path and link sub-queries from the same maps. The nested ObjectQueryRef,
 * ObjectSelect, ObjectProgram and sub-query classes carry the request description and give it
 * value equality. The data model, graph manager, server version and id maps are marked transient,
 * so only the ids and the query refs are left to Java serialization.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.client.command.impl.FetchObjectsCommand;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.ObjectIdentifiers;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.CodeFieldImpl;
import com.dalvaza.enovia.api.container.indexation.CodeType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.Formatter;
import com.dalvaza.enovia.api.container.indexation.Formatters;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.container.indexation.StepInDateRange;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.dalvaza.enovia.api.container.indexation.impl.BasicSelectableImpl;
import com.dalvaza.enovia.api.container.indexation.impl.BusinessObjectTypeQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.LinkQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.PathQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.QueryContainerImpl;
import com.dalvaza.enovia.api.container.indexation.impl.RelationshipTypeQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.TypeQueryImpl;
import com.dalvaza.papi.enovia.commons.ctx.HasNameUtils;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.HashUtils;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a JSON object that can be sent to the REST API to fetch a set of objects.
 **/
public class FetchObjectRequest implements Payload {

	/** The DataModel to be used to detect the type of attributes to fetch. **/
	private final transient DataModel dataModel;

	/** The CV graph manager used for indexation. **/
	private final transient CVGraphManager<?> cvGraphManager;

	/** The enovia server version. **/
	private final transient EnoviaServerVersion enoviaServerVersion;

	/**
	 * Id-keyed views of the data model, filled once by the private constructor and never changed
	 * afterwards. A lookup with an id the data model does not define returns null. hashCode and
	 * equals read only the business object and relationship maps, and getShortDescription reads
	 * all five.
	 */
	private final transient Map<String, BusinessObjectType> businessObjectTypesById;
	private final transient Map<String, RelationshipType> relationshipTypesById;
	private final transient Map<String, InterfaceType> interfaceTypesById;
	private final transient Map<String, PathType> pathTypesById;
	private final transient Map<String, LinkType> linkTypesById;

	/**
	 * The set of objects to fetch.
	 **/
	private final Collection<ObjectIdentifiers> ids;

	/**
	 * The queries to fetch those objects.
	 **/
	private final Collection<ObjectQueryRef> objectQueryRefs;

	/**
	 * Every public constructor ends here. Only the data model is checked. The graph manager and
	 * server version may be null, and the ids and query refs are kept as the same collection
	 * instances the caller passed, without copying them. If two types of one kind share an id,
	 * HashMap.put keeps the one that comes later in the data model's iteration.
	 */
	private FetchObjectRequest(final DataModel dataModel, final CVGraphManager<?> cvGraphManager,
			final EnoviaServerVersion enoviaServerVersion, final Collection<ObjectIdentifiers> ids,
			final Collection<ObjectQueryRef> objectQueryRefs) {

		// The check has to run before the index loops below, because they dereference the data
		// model. A null model therefore fails with an IllegalArgumentException carrying this
		// message instead of a NullPointerException.
		Preconditions.checkArgument(dataModel != null, "Datamodel must be provided");

		this.dataModel = dataModel;
		this.cvGraphManager = cvGraphManager;
		this.enoviaServerVersion = enoviaServerVersion;
		this.ids = ids;
		this.objectQueryRefs = objectQueryRefs;

		// Index the types of the data model by id for direct access.
		this.businessObjectTypesById = Maps.newHashMapWithExpectedSize(this.dataModel.getTypes().size());
		// The map is pre-sized with the type count, so filling it does not trigger a rehash. The
		// same pattern repeats for each of the other four kinds.
		for (final BusinessObjectType objectType : this.dataModel.getTypes()) {
			this.businessObjectTypesById.put(objectType.getId(), objectType);
		}

		this.relationshipTypesById = Maps.newHashMapWithExpectedSize(this.dataModel.getRelationships().size());
		for (final RelationshipType relationship : this.dataModel.getRelationships()) {
			this.relationshipTypesById.put(relationship.getId(), relationship);
		}

		this.interfaceTypesById = Maps.newHashMapWithExpectedSize(this.dataModel.getInterfaces().size());
		for (final InterfaceType inter : this.dataModel.getInterfaces()) {
			this.interfaceTypesById.put(inter.getId(), inter);
		}

		this.pathTypesById = Maps.newHashMapWithExpectedSize(this.dataModel.getPathTypes().size());
		for (final PathType pathType : this.dataModel.getPathTypes()) {
			this.pathTypesById.put(pathType.getId(), pathType);
		}

		this.linkTypesById = Maps.newHashMapWithExpectedSize(this.dataModel.getLinkTypes().size());
		for (final LinkType linkType : this.dataModel.getLinkTypes()) {
			this.linkTypesById.put(linkType.getId(), linkType);
		}
	}

	/**
	 * Convenience form for a single identifier set. Collections.singleton wraps it in an immutable
	 * one-element collection, so getNumberFetchedIds returns 1 and toFetchObjectsCommand can take
	 * the identifiers from any of its branches.
	 */
	public FetchObjectRequest(final DataModel dataModel, final CVGraphManager<?> cvGraphManager,
			final EnoviaServerVersion enoviaServerVersion, final ObjectIdentifiers ids,
			final Collection<ObjectQueryRef> objectQueryRefs) {
		this(dataModel, cvGraphManager, enoviaServerVersion, Collections.singleton(ids), objectQueryRefs);
	}

	/**
	 * Convenience form for a single query ref, which is wrapped in an immutable one-element
	 * collection.
	 */
	public FetchObjectRequest(final DataModel dataModel, final CVGraphManager<?> cvGraphManager,
			final EnoviaServerVersion enoviaServerVersion, final Collection<ObjectIdentifiers> ids,
			final ObjectQueryRef ref) {
		this(dataModel, cvGraphManager, enoviaServerVersion, ids, Collections.singleton(ref));
	}

	public Iterable<ObjectQueryRef> getObjectQueryRefs() {
		return objectQueryRefs;
	}

	public Iterable<ObjectIdentifiers> getIds() {
		return ids;
	}

	/**
	 * Counts the ObjectIdentifiers entries held by the request, not whatever each entry contains.
	 */
	public int getNumberFetchedIds() {
		return ids.size();
	}

	/**
	 * Rebuilds the query container on every call, so every query ref is resolved against the id
	 * maps again each time. The number of resolved queries decides which FetchObjectsCommand
	 * constructor is called.
	 */
	public FetchObjectsCommand toFetchObjectsCommand(final String user) {
		final QueryContainer queryContainer = this.getQueryContainer();
		final Collection<BusinessObjectTypeQuery> businessObjectTypeQueries = queryContainer
				.getIndexedTypes(BusinessObjectTypeQuery.class);
		final Collection<RelationshipTypeQuery> relationshipTypeQueries = queryContainer
				.getIndexedTypes(RelationshipTypeQuery.class);

		// When exactly one query exists, whether business object or relationship, the command gets
		// the whole id collection together with that one query. For any other total, zero or two
		// or more, the command gets the full query lists with a single identifier set.
		// Iterables.getOnlyElement throws NoSuchElementException when ids is empty and
		// IllegalArgumentException when it holds more than one. For example, two business object
		// queries with one identifier set reach the first branch and succeed.
		if (businessObjectTypeQueries.size() + relationshipTypeQueries.size() != 1) {
			return new FetchObjectsCommand(user, Iterables.getOnlyElement(this.ids),
					businessObjectTypeQueries, relationshipTypeQueries);
		} else if (businessObjectTypeQueries.isEmpty()) {
			return new FetchObjectsCommand(user, this.ids,
					Iterables.getOnlyElement(relationshipTypeQueries));
		} else {
			return new FetchObjectsCommand(user, this.ids,
					Iterables.getOnlyElement(businessObjectTypeQueries));
		}
	}

	/**
	 * Compares object types by reference. A ref whose object type is neither BUSINESS_OBJECT nor
	 * RELATIONSHIP, null included, passes neither filter used by getQueryContainer and is left out
	 * of the container without any error.
	 */
	private Predicate<ObjectQueryRef> getObjectTypeFilter(final ObjectType objectType) {
		return new Predicate<ObjectQueryRef>() {
			@Override
			public boolean apply(final ObjectQueryRef input) {
				return input.getObjectType() == objectType;
			}
		};
	}

	/**
	 * Iterables.filter and transform are lazy. The ImmutableList builders force them, so each
	 * matching ref is converted exactly once per call, and any exception from
	 * getBusinessObjectQuery or getRelationshipQuery surfaces here. The refs keep their relative
	 * order within each list. The third list passed to the container is always empty, and the
	 * start time is taken from the data model.
	 */
	public QueryContainer getQueryContainer() {
		final Iterable<BusinessObjectTypeQuery> businessObjectQueryIt = Iterables.transform(
				Iterables.filter(this.objectQueryRefs, getObjectTypeFilter(ObjectType.BUSINESS_OBJECT)),
				new Function<ObjectQueryRef, BusinessObjectTypeQuery>() {
					@Override
					public BusinessObjectTypeQuery apply(final ObjectQueryRef input) {
						return getBusinessObjectQuery(input);
					}
				});
		final Iterable<RelationshipTypeQuery> relationshipQueryIt = Iterables.transform(
				Iterables.filter(this.objectQueryRefs, getObjectTypeFilter(ObjectType.RELATIONSHIP)),
				new Function<ObjectQueryRef, RelationshipTypeQuery>() {
					@Override
					public RelationshipTypeQuery apply(final ObjectQueryRef input) {
						return getRelationshipQuery(input);
					}

				});
		return new QueryContainerImpl(dataModel, ImmutableList.<BusinessObjectTypeQuery> builder()
				.addAll(businessObjectQueryIt).build(), ImmutableList.<RelationshipTypeQuery> builder()
				.addAll(relationshipQueryIt).build(), Collections.emptyList(),
				dataModel.startTime());
	}

	/**
	 * The sub-query's type id must name a path type of the data model, because the lookup result
	 * is dereferenced for attributes and for its name. The data types and formatters for basic
	 * selects come from the caller, built from the parent query's first type, not from the path
	 * type. Selects that are neither BASIC nor ATTRIBUTE are ignored.
	 */
	private PathQuery getPathSubQuery(final ObjectPathSubQuery pathSubQuery,
			final Map<String, DataType> sourceDataTypeByName, final Map<String, Formatter> formatterByName) {
		final PathType pathType = pathTypesById.get(pathSubQuery.getTypeId());
		final Collection<Selectable> selectables = Lists.newArrayListWithCapacity(pathSubQuery.getSelects()
				.size());
		for (final ObjectSelect select : pathSubQuery.getSelects()) {
			if (select.getType() == SelectableType.BASIC) {
				final Formatter formatter;
				// A basic select with no formatter known for its name falls back to
				// Formatters.IDENTITY. For example, a name that is missing from formatterByName
				// leaves its values unformatted.
				if (formatterByName.containsKey(select.getName())) {
					formatter = formatterByName.get(select.getName());
				} else {
					formatter = Formatters.IDENTITY;
				}
				// The anonymous subclass pins getFormatter to the formatter chosen above. The same
				// looked-up data type is passed as both source and target type. The translated
				// flag is passed as true whatever the select says, and the date-time parser
				// argument is null.
				selectables.add(new BasicSelectableImpl(select.getName(), select.getType(), sourceDataTypeByName
						.get(select.getName()), sourceDataTypeByName.get(select.getName()), pathType, true,
						Collections.<MetaDefinition> emptyList(), null, select.getTranslationLocale(), true,
						select.getTranslationBundleNames()) {
					@Override
					public Formatter getFormatter() {
						return formatter;
					}
				});
			} else if (select.getType() == SelectableType.ATTRIBUTE) {
				// Attribute selects are resolved by name on the path type only. A name the path
				// type does not define is skipped silently, so the sub-query can end up with fewer
				// selectables than requested.
				final Attribute attr = pathType.getAttributeByName(select.getName());
				if (attr == null) {
					continue;
				}
				selectables.add(new BasicSelectableImpl(attr, attr.getType(), pathType, true, Collections
						.<MetaDefinition> emptyList(), null, select.getTranslationLocale(), select
						.isTranslated(), select.getTranslationBundleNames()) {
					@Override
					public Formatter getFormatter() {
						return Formatters.IDENTITY;
					}
				});
			}
		}

		// The path query has a single source type, the path type itself. It has no code fields, no
		// where clause, no timestamps and no date-range steps, and it keeps the sub-query's
		// identifier field name and preserve-empty-values flag.
		return new PathQueryImpl(Collections.<String> emptyList(), pathType.getName(),
				Collections.<String> emptyList(), /* cvTypeNames */
				Collections.singleton(pathType), /* sourceTypes */
				selectables, Collections.<CodeField> emptyList(), /* codeFields */
				pathType, null, /* where clause */
				Collections.<ManageTimestamp> emptyList(), /* timestamps */
				cvGraphManager, dataModel.getENOVIADateTimeParser(), pathSubQuery.isPreserveEmptyValues(),
				pathSubQuery.getIdentifier(), Collections.<StepInDateRange> emptyList()); /* steps */

	}

	/**
	 * Same construction as getPathSubQuery, except that types are looked up among the data model's
	 * link types and a LinkQueryImpl is returned. The type id must name a known link type.
	 */
	private LinkQuery getLinkSubQuery(final ObjectLinkSubQuery linkSubQuery,
			final Map<String, DataType> sourceDataTypeByName, final Map<String, Formatter> formatterByName) {
		final LinkType linkType = linkTypesById.get(linkSubQuery.getTypeId());
		final Collection<Selectable> selectables = Lists.newArrayListWithCapacity(linkSubQuery.getSelects()
				.size());
		for (final ObjectSelect select : linkSubQuery.getSelects()) {
			if (select.getType() == SelectableType.BASIC) {
				final Formatter formatter;
				if (formatterByName.containsKey(select.getName())) {
					formatter = formatterByName.get(select.getName());
				} else {
					formatter = Formatters.IDENTITY;
				}
				selectables.add(new BasicSelectableImpl(select.getName(), select.getType(), sourceDataTypeByName
						.get(select.getName()), sourceDataTypeByName.get(select.getName()), linkType, true,
						Collections.<MetaDefinition> emptyList(), null, select.getTranslationLocale(), true,
						select.getTranslationBundleNames()) {
					@Override
					public Formatter getFormatter() {
						return formatter;
					}
				});
			} else if (select.getType() == SelectableType.ATTRIBUTE) {
				final Attribute attr = linkType.getAttributeByName(select.getName());
				if (attr == null) {
					continue;
				}
				selectables.add(new BasicSelectableImpl(attr, attr.getType(), linkType, true, Collections
						.<MetaDefinition> emptyList(), null, select.getTranslationLocale(), select
						.isTranslated(), select.getTranslationBundleNames()) {
					@Override
					public Formatter getFormatter() {
						return Formatters.IDENTITY;
					}
				});
			}
		}

		// Same fixed empty arguments as the path query: one source type and no code fields, where
		// clause, timestamps or steps.
		return new LinkQueryImpl(Collections.<String> emptyList(), linkType.getName(),
				Collections.<String> emptyList(), /* cvTypeNames */
				Collections.singleton(linkType), /* sourceTypes */
				selectables, Collections.<CodeField> emptyList(), /* codeFields */
				linkType, null, /* where clause */
				Collections.<ManageTimestamp> emptyList(), /* timestamps */
				cvGraphManager, dataModel.getENOVIADateTimeParser(), linkSubQuery.isPreserveEmptyValues(),
				linkSubQuery.getIdentifier(), Collections.<StepInDateRange> emptyList()); /* steps */

	}

	/**
	 * Precondition: the ref must list at least one type id, and every id must be a known business
	 * object type. An empty list raises IllegalArgumentException, and an unknown id raises
	 * IllegalAccessError, which is an Error and not an Exception. The order of the ids gives the
	 * order of types, and the first type drives how basic selects are resolved.
	 */
	private BusinessObjectTypeQuery getBusinessObjectQuery(final ObjectQueryRef ref) {
		if (Iterables.isEmpty(ref.getTypeIds())) {
			throw new IllegalArgumentException("No type id defined in object query ref '" + ref.getName() + "'");
		}
		final ImmutableList.Builder<BusinessObjectType> builder = ImmutableList.builder();
		for (final String typeId : ref.getTypeIds()) {
			if (!businessObjectTypesById.containsKey(typeId)) {
				throw new IllegalAccessError("Cannot find business object type with id '" + typeId + "'");
			}
			builder.add(businessObjectTypesById.get(typeId));
		}
		final ImmutableList<BusinessObjectType> types = builder.build();

		// Extract the mapping data type for each basic attribute exposed by the selected business objects
		// of the first one.
		final Map<String, DataType> sourceDataTypeByName = com.google.common.collect.Maps.newHashMap();
		// Also extract the mapping with the formatters.
		final Map<String, Formatter> formatterByName = com.google.common.collect.Maps.newHashMap();
		// Basic data types and formatters are collected from the first selected type only. With
		// type ids [A, B], a basic name that B exposes and A does not gets a null data type and
		// the identity formatter. Only non-null formatters are recorded, so the fallback to
		// IDENTITY below applies to those names as well.
		for (final Selectable s : Selectables.getAllBusinessObjectBasics(types.get(0),
				this.enoviaServerVersion, this.dataModel.getENOVIADateTimeParser(), true)) {
			sourceDataTypeByName.put(s.getName(), s.getSourceDataType());
			if (s.getFormatter() != null) {
				formatterByName.put(s.getName(), s.getFormatter());
			}
		}
		final List<Selectable> selectables = Lists.newArrayList();
		for (final ObjectSelect select : ref.getSelects()) {
			if (select.getType() == SelectableType.BASIC) {
				final Formatter formatter;
				if (formatterByName.containsKey(select.getName())) {
					formatter = formatterByName.get(select.getName());
				} else {
					formatter = Formatters.IDENTITY;
				}
				// Unlike relationship queries, basic selects here get the formatter override and
				// are always marked translated, with a null date-time parser, and they are bound
				// to the first type.
				selectables.add(new BasicSelectableImpl(select.getName(), select.getType(), sourceDataTypeByName
						.get(select.getName()), sourceDataTypeByName.get(select.getName()), types.get(0), true,
						Collections.<MetaDefinition> emptyList(), null, select.getTranslationLocale(), true,
						select.getTranslationBundleNames()) {
					@Override
					public Formatter getFormatter() {
						return formatter;
					}
				});
			} else if (select.getType() == SelectableType.ATTRIBUTE) {
				Attribute attr = null;
				// With no attribute id, the name is looked up on each selected type in order and
				// then on each interface of the data model, and the first match wins. With types
				// [A, B] that both define the name, A's attribute is used. With an attribute id,
				// the data model's attribute map is used directly and the name is ignored.
				if (select.getAttributeId() == null) {
					for (final Type type : Iterables.concat(types, dataModel.getInterfaces())) {
						final Attribute a = type.getAttributeByName(select.getName());
						if (a != null) {
							attr = a;
							break;
						}
					}
				} else {
					attr = dataModel.getAttributes().get(select.getAttributeId());
				}

				// A select whose attribute cannot be resolved by either route is dropped silently
				// instead of failing the query.
				if (attr == null) {
					continue;
				}
				// Search the business objects first, then the interfaces.
				final Type type;
				// The source type id is matched against business object types first and then
				// against interfaces. An unknown id and a missing id both leave the source type
				// null, and the selectable is still added.
				if (select.getSourceTypeId() == null) {
					type = null;
				} else {
					final BusinessObjectType typeFound = businessObjectTypesById.get(select.getSourceTypeId());
					if (typeFound == null) {
						type = interfaceTypesById.get(select.getSourceTypeId());
					} else {
						type = typeFound;
					}
				}
				selectables.add(new BasicSelectableImpl(attr, attr.getType(), type, true, Collections
						.<MetaDefinition> emptyList(), null, select.getTranslationLocale(), select
						.isTranslated(), select.getTranslationBundleNames()) {
					@Override
					public Formatter getFormatter() {
						return Formatters.IDENTITY;
					}
				});
			}
		}
		// Code fields list every MQL program first and then every Java program, each in its
		// collection's order. The ObjectProgram target name and code are carried over unchanged,
		// and the list they come from decides the CodeType.
		final ImmutableList<CodeField> codeFields = ImmutableList.<CodeField> builder()
				.addAll(Iterables.transform(ref.getMqls(), new Function<ObjectProgram, CodeField>() {
					@Override
					public CodeField apply(final ObjectProgram input) {
						return new CodeFieldImpl(input.getTargetName(), CodeType.MQL, input.getCode());
					}
				}))
				.addAll(Iterables.transform(ref.getPrograms(), new Function<ObjectProgram, CodeField>() {
					@Override
					public CodeField apply(final ObjectProgram input) {
						return new CodeFieldImpl(input.getTargetName(), CodeType.JAVA, input.getCode());
					}
				})).build();

		// Path and link sub-queries reuse the basic data types and formatters of the parent's
		// first type, not those of their own path or link type.
		final Collection<PathQuery> pathQueries = Lists.newArrayListWithCapacity(ref.getPathQueries().size());
		for (final ObjectPathSubQuery pathQuery : ref.getPathQueries()) {
			pathQueries.add(getPathSubQuery(pathQuery, sourceDataTypeByName, formatterByName));
		}

		final Collection<LinkQuery> linkQueries = Lists.newArrayListWithCapacity(ref.getPathQueries()
				.size());
		for (final ObjectLinkSubQuery linkQuery : ref.getLinkQueries()) {
			linkQueries.add(getLinkSubQuery(linkQuery, sourceDataTypeByName, formatterByName));
		}
		// Besides the resolved type list, the query gets the single type named by ref.getTypeId().
		// That lookup is not validated and is null when the id is absent or unknown. Both scope
		// arguments are null, and the flag after the date-time parser is passed as false.
		return new BusinessObjectTypeQueryImpl(ref.getTypeIds(), ref.getName(), ref.getCvTypeNames(), ref,
				types, selectables, codeFields, pathQueries, linkQueries, businessObjectTypesById.get(ref
						.getTypeId()), null, null, /* scope */
				cvGraphManager, dataModel.getENOVIADateTimeParser(), false,
				ref.isPreserveEmptyValues(), ref.isIndexAllAttributes(), ref.getFileIndexationMode(),
				ref.getFileFilter(), ref.isIndexSubTypes());
	}

	/**
	 * Mirrors getBusinessObjectQuery for relationships, with these differences. Basic selects keep
	 * the select's translated flag, get the data model's date-time parser and have no formatter
	 * override. Attribute selects need an explicit attribute id, with no search by name. Code
	 * fields are built after the sub-queries. The empty-list and unknown-id failures raise the
	 * same exception types.
	 */
	private RelationshipTypeQuery getRelationshipQuery(final ObjectQueryRef ref) {
		if (Iterables.isEmpty(ref.getTypeIds())) {
			throw new IllegalArgumentException("No type id defined in object query ref '" + ref.getName() + "'");
		}
		final List<RelationshipType> types = Lists.newArrayList();
		for (final String typeId : ref.getTypeIds()) {
			if (!relationshipTypesById.containsKey(typeId)) {
				throw new IllegalAccessError("Cannot find business object type with id '" + typeId + "'");
			}
			types.add(relationshipTypesById.get(typeId));
		}

		// Extract the mapping data type for each basic attribute exposed by the selected relationships
		// of the first one.
		final Map<String, DataType> sourceDataTypeByName = com.google.common.collect.Maps.newHashMap();
		// Also extract the mapping with the formatters.
		final Map<String, Formatter> formatterByName = com.google.common.collect.Maps.newHashMap();
		// Basic data types and formatters come from the first relationship type through the same
		// Selectables helper used for business objects. They feed the basic selects and the path
		// and link sub-queries.
		for (final Selectable s : Selectables.getAllBusinessObjectBasics(types.get(0),
				enoviaServerVersion, dataModel.getENOVIADateTimeParser(), true)) {
			sourceDataTypeByName.put(s.getName(), s.getSourceDataType());
			if (s.getFormatter() != null) {
				formatterByName.put(s.getName(), s.getFormatter());
			}
		}
		final List<Selectable> selectables = Lists.newArrayList();
		for (final ObjectSelect select : ref.getSelects()) {
			if (select.getType() == SelectableType.BASIC) {
				selectables.add(new BasicSelectableImpl(select.getName(), SelectableType.BASIC,
						sourceDataTypeByName.get(select.getName()), sourceDataTypeByName.get(select.getName()),
						types.get(0), true, Collections.<MetaDefinition> emptyList(),
						dataModel.getENOVIADateTimeParser(), select.getTranslationLocale(), select
								.isTranslated(), select.getTranslationBundleNames()));
			} else if (select.getType() == SelectableType.ATTRIBUTE) {
				// Without an attribute id, the attribute is null and the select is skipped by the
				// check below, so a relationship attribute select given only by name is dropped.
				final Attribute attr = select.getAttributeId() == null ? null : dataModel
						.getAttributes().get(select.getAttributeId());
				if (attr == null) {
					continue;
				}
				// Search the relationships first, then the interfaces.
				final Type type;
				// The source type is resolved from relationships first and then from interfaces.
				// An unknown or missing id leaves it null.
				if (select.getSourceTypeId() == null) {
					type = null;
				} else {
					final RelationshipType typeFound = relationshipTypesById.get(select.getSourceTypeId());
					if (typeFound == null) {
						type = interfaceTypesById.get(select.getSourceTypeId());
					} else {
						type = typeFound;
					}
				}
				selectables.add(new BasicSelectableImpl(attr, attr.getType(), type, true, Collections
						.<MetaDefinition> emptyList(),
						dataModel.getENOVIADateTimeParser(), select.getTranslationLocale(), select
								.isTranslated(), select.getTranslationBundleNames()));
			}
		}

		final Collection<PathQuery> pathQueries = Lists.newArrayListWithCapacity(ref.getPathQueries().size());
		for (final ObjectPathSubQuery pathQuery : ref.getPathQueries()) {
			pathQueries.add(getPathSubQuery(pathQuery, sourceDataTypeByName, formatterByName));
		}
		final Collection<LinkQuery> linkQueries = Lists
				.newArrayListWithCapacity(ref.getLinkQueries().size());
		for (final ObjectLinkSubQuery linkQuery : ref.getLinkQueries()) {
			linkQueries.add(getLinkSubQuery(linkQuery, sourceDataTypeByName, formatterByName));
		}
		final ImmutableList<CodeField> codeFields = ImmutableList.<CodeField> builder()
				.addAll(Iterables.transform(ref.getMqls(), new Function<ObjectProgram, CodeField>() {
					@Override
					public CodeField apply(final ObjectProgram input) {
						return new CodeFieldImpl(input.getTargetName(), CodeType.MQL, input.getCode());
					}
				}))
				.addAll(Iterables.transform(ref.getPrograms(), new Function<ObjectProgram, CodeField>() {
					@Override
					public CodeField apply(final ObjectProgram input) {
						return new CodeFieldImpl(input.getTargetName(), CodeType.JAVA, input.getCode());
					}
				})).build();
		// RelationshipTypeQueryImpl takes the ref before the CV type names, the reverse of the
		// business object constructor. The primary type comes from ref.getTypeId() and may be
		// null. Unlike business object queries, the file indexation mode, file filter and sub-type
		// flag are not passed.
		return new RelationshipTypeQueryImpl(ref.getTypeIds(), ref.getName(), ref, ref.getCvTypeNames(),
				types, selectables, codeFields, pathQueries, linkQueries,
				relationshipTypesById.get(ref.getTypeId()), null, null, /* scope */
				cvGraphManager, dataModel.getENOVIADateTimeParser(), false,
				ref.isPreserveEmptyValues(), ref.isIndexAllAttributes());
	}

	/**
	 * Combines the server version, data model, query refs and ids with the hash of every business
	 * object and relationship type. XOR is order-independent, so the sorted key iteration does not
	 * affect the result. The interface, path and link maps are left out, matching equals.
	 */
	@Override
	public int hashCode() {
		int hash = Objects.hashCode(enoviaServerVersion, dataModel) ^ HashUtils.hashCode(objectQueryRefs)
				^ HashUtils.hashCode(ids);
		for (final String id : Sets.newTreeSet(relationshipTypesById.keySet())) {
			hash ^= relationshipTypesById.get(id).hashCode();
		}
		for (final String id : Sets.newTreeSet(businessObjectTypesById.keySet())) {
			hash ^= businessObjectTypesById.get(id).hashCode();
		}
		return hash;
	}

	@Override
	public boolean equals(final Object obj) {
		// The instanceof test already rejects null, and it also accepts subclasses of this class.
		if (obj == null || !(obj instanceof FetchObjectRequest)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		final FetchObjectRequest other = FetchObjectRequest.class.cast(obj);
		// Key sets are compared through their symmetric difference, which is empty only when both
		// maps hold the same ids. The query refs and ids are compared element by element in
		// iteration order, so the same refs given in a different order make two requests unequal.
		boolean ret = Objects.equal(this.enoviaServerVersion, other.enoviaServerVersion)
				&& Objects.equal(this.dataModel, other.dataModel)
				&& Sets.symmetricDifference(this.businessObjectTypesById.keySet(),
						other.businessObjectTypesById.keySet()).isEmpty()
				&& Sets.symmetricDifference(this.relationshipTypesById.keySet(),
						other.relationshipTypesById.keySet()).isEmpty()
				&& Iterables.elementsEqual(this.objectQueryRefs, other.objectQueryRefs)
				&& Iterables.elementsEqual(this.ids, other.ids);
		if (ret) {
			// With equal key sets, every business object type must also be equal to the other
			// request's type under the same id. The loop stops at the first mismatch.
			for (final Map.Entry<String, BusinessObjectType> entries : this.businessObjectTypesById.entrySet()) {
				ret &= Objects.equal(entries.getValue(), other.businessObjectTypesById.get(entries.getKey()));
				if (!ret) {
					break;
				}
			}
		}
		if (ret) {
			// Same per-id value check for relationship types, reached only when everything before
			// it matched.
			for (final Map.Entry<String, RelationshipType> entries : this.relationshipTypesById.entrySet()) {
				ret &= Objects.equal(entries.getValue(), other.relationshipTypesById.get(entries.getKey()));
				if (!ret) {
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Description of one query in the request: the object type, the type ids to resolve, selects,
	 * MQL and Java programs, path and link sub-queries, and indexation flags. CV type names are
	 * copied into a list owned by this object, and every other collection is kept as passed.
	 */
	public static class ObjectQueryRef implements Serializable, TypeQueryImpl.CVTypeNamesById {
		/** Class unique ID. **/
		private static final long serialVersionUID = 1L;
		private final ObjectType objectType;
		private final String name;
		private final String typeId;
		private final Map<String, Collection<String>> cvTypeNamesByTypeId;
		/**
		 * Filled from the constructor argument. A null argument leaves it empty rather than null,
		 * so getCvTypeNames never returns null.
		 */
		private final List<String> cvTypeNames = Lists.newArrayList();
		private final boolean indexSubTypes;
		private final boolean preserveEmptyValues;
		private final boolean indexAllAttributes;
		private final FileIndexationMode fileIndexationMode;
		private final Collection<String> typeIds;
		private final Collection<ObjectSelect> selects;
		/**
		 * Programs in these two collections become MQL and Java code fields respectively when a
		 * query is built.
		 */
		private final Collection<ObjectProgram> mqls;
		private final Collection<ObjectProgram> programs;
		private final Collection<ObjectPathSubQuery> pathQueries;
		private final Collection<ObjectLinkSubQuery> linkQueries;
		private final BasicFileFilter fileFilter;

		public ObjectQueryRef(final ObjectType objectType, final String name, final String typeId,
				final Iterable<String> cvTypeNames,
				final Map<String, Collection<String>> cvTypeNamesByTypeId, final boolean indexSubTypes,
				final boolean preserveEmptyValues, final boolean indexAllAttributes,
				final FileIndexationMode fileIndexationMode, final BasicFileFilter fileFilter,
				final Collection<String> typeIds, final Collection<ObjectSelect> selects,
				final Collection<ObjectProgram> mqls, final Collection<ObjectProgram> programs,
				final Collection<ObjectPathSubQuery> pathQueries,
				final Collection<ObjectLinkSubQuery> linkQueries) {
			this.objectType = objectType;
			this.name = name;
			this.typeId = typeId;
			if (cvTypeNames != null) {
				Iterables.addAll(this.cvTypeNames, cvTypeNames);
			}
			this.indexSubTypes = indexSubTypes;
			this.preserveEmptyValues = preserveEmptyValues;
			this.indexAllAttributes = indexAllAttributes;
			this.fileIndexationMode = fileIndexationMode;
			this.fileFilter = fileFilter;
			this.cvTypeNamesByTypeId = cvTypeNamesByTypeId;
			this.typeIds = typeIds;
			this.selects = selects;
			this.mqls = mqls;
			this.programs = programs;
			this.pathQueries = pathQueries;
			this.linkQueries = linkQueries;
		}

		public ObjectType getObjectType() {
			return objectType;
		}

		public String getName() {
			return name;
		}

		public String getTypeId() {
			return typeId;
		}

		public Collection<String> getCvTypeNames() {
			return cvTypeNames;
		}

		public boolean isIndexSubTypes() {
			return indexSubTypes;
		}

		public boolean isPreserveEmptyValues() {
			return preserveEmptyValues;
		}

		public boolean isIndexAllAttributes() {
			return indexAllAttributes;
		}

		public FileIndexationMode getFileIndexationMode() {
			return this.fileIndexationMode;
		}

		public Collection<String> getTypeIds() {
			return typeIds;
		}

		public Collection<ObjectSelect> getSelects() {
			return selects;
		}

		public Collection<ObjectProgram> getMqls() {
			return mqls;
		}

		public Collection<ObjectProgram> getPrograms() {
			return programs;
		}

		public BasicFileFilter getFileFilter() {
			return fileFilter;
		}

		public Collection<ObjectPathSubQuery> getPathQueries() {
			return pathQueries;
		}

		public Collection<ObjectLinkSubQuery> getLinkQueries() {
			return linkQueries;
		}

		@SuppressWarnings("hiding")
		public Map<String, Collection<String>> getCvTypeNamesByTypeId() {
			return this.cvTypeNamesByTypeId;
		}

		/**
		 * Always empty, so no ref carries date-range steps.
		 */
		public Collection<StepInDateRange> getStepInDateRanges() {
			return Collections.emptyList();
		}

		/**
		 * Per-type override of CV type names. The map must be non-null. Because containsKey
		 * decides, a type id mapped to null returns null rather than the default. For example,
		 * with the map {"T1": ["x"]}, "T1" gives ["x"] and "T2" gives defaultCvTypeNames.
		 */
		@Override
		public Collection<String> getCVTypeNames(Collection<String> defaultCvTypeNames, String typeId) {
			if (!getCvTypeNamesByTypeId().containsKey(typeId)) {
				return defaultCvTypeNames;
			} else {
				return getCvTypeNamesByTypeId().get(typeId);
			}
		}

		/**
		 * Covers the same fields as equals, where indexAllAttributes, typeId, fileFilter and
		 * linkQueries play no part. Two refs that differ only in those fields are equal and hash
		 * alike.
		 */
		@Override
		public int hashCode() {
			int hash = Boolean.hashCode(indexSubTypes)
					^ Objects.hashCode(name, objectType, fileIndexationMode, preserveEmptyValues)
					^ HashUtils.hashCode(cvTypeNames) ^ HashUtils.hashCode(typeIds)
					^ HashUtils.hashCode(selects) ^ HashUtils.hashCode(mqls) ^ HashUtils.hashCode(programs)
					^ HashUtils.hashCode(pathQueries);
			// Only the map values are hashed. Keys take part only through the equality check in
			// equals, and XOR makes the TreeMap ordering irrelevant to the result.
			for (final Map.Entry<String, Collection<String>> entry : new TreeMap<>(cvTypeNamesByTypeId)
					.entrySet()) {
				hash ^= HashUtils.hashCode(entry.getValue());
			}
			return hash;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == null || !(obj instanceof ObjectQueryRef)) {
				return false;
			}
			if (obj == this) {
				return true;
			}
			final ObjectQueryRef other = ObjectQueryRef.class.cast(obj);
			boolean ret = this.indexSubTypes == other.indexSubTypes
					&& this.preserveEmptyValues == other.preserveEmptyValues
					&& Iterables.elementsEqual(this.pathQueries, other.pathQueries)
					&& Objects.equal(this.name, other.name) && Objects.equal(this.objectType, other.objectType)
					&& Objects.equal(this.fileIndexationMode, other.fileIndexationMode)
					&& Iterables.elementsEqual(this.cvTypeNames, other.cvTypeNames)
					&& Iterables.elementsEqual(this.typeIds, other.typeIds)
					&& Iterables.elementsEqual(this.selects, other.selects)
					&& Iterables.elementsEqual(this.mqls, other.mqls)
					&& Iterables.elementsEqual(this.programs, other.programs);
			// The key sets of the two maps must be identical, and a null map on the other side
			// makes the refs unequal.
			if (ret) {
				ret &= other.cvTypeNamesByTypeId != null
						&& this.cvTypeNamesByTypeId.keySet().equals(other.cvTypeNamesByTypeId.keySet());
			}
			if (ret) {
				// For each key, both values must be null or equal element by element in iteration
				// order. The loop stops at the first mismatch.
				for (final Map.Entry<String, Collection<String>> entry : cvTypeNamesByTypeId.entrySet()) {
					final Collection<String> othersCvTypeNames = other.cvTypeNamesByTypeId.get(entry.getKey());
					ret &= (entry.getValue() == null && othersCvTypeNames == null)
							|| (entry.getValue() != null && othersCvTypeNames != null && Iterables
									.elementsEqual(entry.getValue(), othersCvTypeNames));
					if (!ret) {
						break;
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Equality and hash use only the name, attribute id, locale, type and translated flag. Two
	 * selects that differ only in source type id or bundle names are equal.
	 */
	public static class ObjectSelect {

		/**
		 * The select name. BASIC selects use it to find data types and formatters, and ATTRIBUTE
		 * selects without an id use it to find the attribute.
		 */
		private final String defaultName;

		/**
		 * Optional attribute id. When set, it takes precedence over the name for ATTRIBUTE
		 * selects, and relationship queries require it.
		 */
		private final String attrId;

		/**
		 * Optional id of the business object, relationship or interface type the attribute is read
		 * from. It is not part of equality.
		 */
		private final String sourceTypeId;

		private final SelectableType type;

		private final Locale translationLocale;

		private final boolean translated;

		private final Iterable<String> translationBundleNames;

		public ObjectSelect(final String defaultName, final String attrId, final String sourceTypeId,
				final SelectableType type, final Locale translationLocale, boolean translated,
				Iterable<String> translationBundleNames) {
			this.defaultName = defaultName;
			this.attrId = attrId;
			this.sourceTypeId = sourceTypeId;
			this.type = type;
			this.translationLocale = translationLocale;
			this.translated = translated;
			this.translationBundleNames = translationBundleNames;
		}

		/**
		 * Builds a select from an existing Selectable. A null attribute or a null source type
		 * yields a null attribute id or source type id.
		 */
		public ObjectSelect(final Selectable sel) {
			this(sel.getName(), sel.getAttribute() == null ? null : sel.getAttribute().getId(), sel
					.getSourceType() == null ? null : sel.getSourceType().getId(), sel.getType(), sel
					.getTranslationLocale(), sel.isTranslated(), sel.getTranslationBundleNames());
		}

		public String getName() {
			return defaultName;
		}

		public String getAttributeId() {
			return attrId;
		}

		public String getSourceTypeId() {
			return sourceTypeId;
		}

		public SelectableType getType() {
			return type;
		}

		public Locale getTranslationLocale() {
			return translationLocale;
		}

		public boolean isTranslated() {
			return translated;
		}

		public Iterable<String> getTranslationBundleNames() {
			return translationBundleNames;
		}

		@Override
		public int hashCode() {
			return Boolean.hashCode(translated)
					^ Objects.hashCode(defaultName, attrId, translationLocale, type);
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == null || !(obj instanceof ObjectSelect)) {
				return false;
			}
			if (obj == this) {
				return true;
			}
			final ObjectSelect other = ObjectSelect.class.cast(obj);
			return this.translated == other.translated && Objects.equal(this.defaultName, other.defaultName)
					&& Objects.equal(this.attrId, other.attrId)
					&& Objects.equal(this.translationLocale, other.translationLocale)
					&& Objects.equal(this.type, other.type);
		}
	}

	/**
	 * One piece of code with the name of the target it fills. The collection it is placed in on
	 * ObjectQueryRef decides whether it becomes an MQL or a Java code field.
	 */
	public static class ObjectProgram implements Serializable {
		/** Class unique ID. **/
		private static final long serialVersionUID = 1L;
		private final String targetName;
		private final String code;

		public ObjectProgram(final String targetName, final String code) {
			this.targetName = targetName;
			this.code = code;
		}

		public String getTargetName() {
			return targetName;
		}

		public String getCode() {
			return code;
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares.
			return Objects.hashCode(this.code, this.targetName);
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == null || !(obj instanceof ObjectProgram)) {
				return false;
			}
			if (obj == this) {
				return true;
			}
			final ObjectProgram other = ObjectProgram.class.cast(obj);
			return Objects.equal(this.code, other.code) && Objects.equal(this.targetName, other.targetName);
		}
	}

	/**
	 * Shared state of path and link sub-queries: the path or link type id, the selects, the
	 * preserve-empty-values flag and the identifier field name. The identifier field name is not
	 * part of equality or hash.
	 */
	private static class ObjectSubQuery implements Serializable {
		/** Class unique ID. **/
		private static final long serialVersionUID = 1L;
		private final String typeId;
		private final Collection<ObjectSelect> selects;
		private final boolean isPreserveEmptyValues;
		private final IdFieldName idFieldName;

		public ObjectSubQuery(final String typeId, final Collection<ObjectSelect> selects,
				final boolean isPreserveEmptyValues, final IdFieldName idFieldName) {
			this.typeId = typeId;
			this.selects = selects;
			this.isPreserveEmptyValues = isPreserveEmptyValues;
			this.idFieldName = idFieldName;
		}

		public String getTypeId() {
			return typeId;
		}

		public Collection<ObjectSelect> getSelects() {
			return selects;
		}

		public boolean isPreserveEmptyValues() {
			return isPreserveEmptyValues;
		}

		public IdFieldName getIdentifier() {
			return idFieldName;
		}

		@Override
		public int hashCode() {
			// Expects a non-null type id, since it calls hashCode on it directly, while equals
			// tolerates null through Objects.equal.
			return typeId.hashCode() ^ Boolean.hashCode(isPreserveEmptyValues)
					^ HashUtils.hashCode(selects);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			// Accepts any subclass. The subclasses tighten this with their own type checks.
			if (obj instanceof ObjectSubQuery) {
				ObjectSubQuery other = (ObjectSubQuery) obj;
				return Objects.equal(this.typeId, other.typeId)
						&& this.isPreserveEmptyValues == other.isPreserveEmptyValues
						&& Iterables.elementsEqual(this.selects, other.selects);
			}
			return false;
		}
	}

	public static class ObjectPathSubQuery extends ObjectSubQuery {
		/** Class unique ID. **/
		private static final long serialVersionUID = 1L;

		public ObjectPathSubQuery(final String typeId, final Collection<ObjectSelect> selects,
				final boolean isPreserveEmptyValues, final IdFieldName idFieldName) {
			super(typeId, selects, isPreserveEmptyValues, idFieldName);
		}

		@Override
		public boolean equals(Object obj) {
			// Also requires the other object to be a path sub-query, so a path and a link
			// sub-query with identical fields are unequal when compared from this side.
			return super.equals(obj) && obj instanceof ObjectPathSubQuery;
		}
	}

	public static class ObjectLinkSubQuery extends ObjectSubQuery {
		/** Class unique ID. **/
		private static final long serialVersionUID = 1L;

		public ObjectLinkSubQuery(final String typeId, final Collection<ObjectSelect> selects,
				final boolean isPreserveEmptyValues, final IdFieldName idFieldName) {
			super(typeId, selects, isPreserveEmptyValues, idFieldName);
		}

		@Override
		public boolean equals(Object obj) {
			// Also requires the other object to be a link sub-query, so a link sub-query never
			// equals a path sub-query with identical fields.
			return super.equals(obj) && obj instanceof ObjectLinkSubQuery;
		}
	}

	/**
	 * Lists the names of the non-null types in each non-empty category, in the fixed order
	 * business objects, relationships, interfaces, paths, links. Every category begins with ", ",
	 * so a request with business object types A and B gives "FetchObjectRequest: {,
	 * businessObjects: [A,B]}".
	 */
	@Override
	public String getShortDescription() {
		final StringBuilder builder = new StringBuilder();
		builder.append("FetchObjectRequest: {");
		final List<Pair<String, Collection<? extends Type>>> types = Arrays.asList(
				Pair.of("businessObjects", CollectionUtils.orEmptyMap(businessObjectTypesById).values()), //
				Pair.of("relationships", CollectionUtils.orEmptyMap(relationshipTypesById).values()), //
				Pair.of("interfaces", CollectionUtils.orEmptyMap(interfaceTypesById).values()), //
				Pair.of("paths", CollectionUtils.orEmptyMap(pathTypesById).values()), //
				Pair.of("links", CollectionUtils.orEmptyMap(linkTypesById).values()));
		for (Pair<String, Collection<? extends Type>> pair : types) {
			// Empty categories are left out entirely, so a request with no types gives
			// "FetchObjectRequest: {}".
			if (CollectionUtils.isNotEmpty(pair.getValue1())) {
				builder.append(", ").append(pair.getValue0()).append(": [");
				Joiner.on(',').appendTo(
						builder,
						Iterables.transform(
								Iterables.filter(pair.getValue1(), Predicates.<Type> notNull()),
								HasNameUtils.GetName));
				builder.append(']');
			}
		}
		builder.append('}');
		return builder.toString();
	}
}
