/*
 * Builds a query container for indexing business objects, relationships and paths from an
 * indexation config and a data model. buildInternal makes three passes over the config's object
 * queries, one per object kind, and matches each query name against the model's types. For every
 * matched type, getBusinessObjectTypeQuery, getRelationshipTypeQuery or getPathQuery gathers
 * selectables through getSelectables and folds duplicate selectables with mergeSelectables. The
 * per-type queries then go to the getAllMergedQueries overloads. Queries whose types overlap in
 * one hierarchy are folded by mergeQueries, and path queries are folded by name. The static logger
 * is shared by mergeSelectables and PatternFilter.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.InterfacedType;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.MetaDefinitionImpl;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.helper.Types;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.InterfaceQuery;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.ProgramField;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.config.SubPathQueryField;
import com.dalvaza.enovia.api.container.indexation.config.TargetMetaDefinition;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.dalvaza.enovia.api.container.indexation.impl.BasicSelectableImpl;
import com.dalvaza.enovia.api.container.indexation.impl.BusinessObjectTypeQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.PathQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.QueryContainerImpl;
import com.dalvaza.enovia.api.container.indexation.impl.QueryDateRange;
import com.dalvaza.enovia.api.container.indexation.impl.RelationshipTypeQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.TypeQueryImpl;
import com.dalvaza.papi.enovia.commons.ctx.HasName;
import com.dalvaza.papi.enovia.commons.ctx.HasNameUtils;
import com.dalvaza.papi.enovia.commons.helpers.IterableHelper;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.papi.enovia.commons.utils.IdSet;
import com.dalvaza.papi.enovia.commons.utils.NameMap;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Specialises QueryContainerBuilder so that queries on related types in one hierarchy end up as
 * one merged query per hierarchy, not one query per type.
 */
public class ParentQueryContainerBuilder extends QueryContainerBuilder
{
	/**
	 * Shared by the static helpers mergeSelectables and PatternFilter, which cannot reach an
	 * instance logger.
	 */
	private final static LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ParentQueryContainerBuilder.class);

	public ParentQueryContainerBuilder(){
		super();
	}

	/**
	 * Returns one container that holds the merged business object, relationship and path queries.
	 * When a query name matches no model type, failIfNoMatch decides between throwing an Exception
	 * and logging an error and skipping that query, so a partial configuration can still build.
	 */
	@Override
	protected QueryContainer buildInternal(final DataModel model, final EnoviaIndexationConfig config, final EnoviaServerVersion version, final boolean failIfNoMatch) throws Exception{
		final ImmutableList.Builder<BusinessObjectTypeQuery> busMerger= ImmutableList.builder();
		final ImmutableList.Builder<RelationshipTypeQuery> relMerger = ImmutableList.builder();
		final ImmutableList.Builder<PathQuery> pathMerger = ImmutableList.builder();

		// A null or empty translation locale leaves locale null; getBusinessObjectTypeQuery then
		// does not add the extra "policy" selectable. Any Throwable raised while parsing is
		// rethrown as an Exception that names the configured tag.
		final Locale locale;
		if(StringUtils.isNotEmpty(config.getTranslationLocale())){
			try{
				locale = Locale.forLanguageTag(config.getTranslationLocale());
			}catch (final Throwable t){
				throw new Exception("Cannot parse translation locale '"+config.getTranslationLocale()+"'", t);
			}
		}else{
			locale = null;
		}
		//Default to no translation bundles
		final Collection<String> bundles;
		// Downstream builders iterate the bundle names, so a missing list becomes an empty one
		// rather than null.
		if(config.getTranslationBundleNames()!=null){
			bundles=config.getTranslationBundleNames();
		}else{
			bundles=Collections.emptyList();
		}
		// First pass: business object queries only; relationship and path queries are handled by
		// the two later loops over the same config list.
		for(final ObjectQuery query : config.getObjectQueries()) {
			if(query.getObjectType()!=ObjectType.BUSINESS_OBJECT){
				continue;
			}
			// Every business object type that passes the name predicate for query.getName()
			// produces its own query, so one config entry can yield several queries.
			final Iterable<BusinessObjectType> matchingTypes = Iterables.filter(model.getTypes(), HasNameUtils.isNamePredicate(query.getName()));
			// With no match the query is either fatal or logged and skipped; the continue means no
			// query and no subtype queries are built for it.
			if(Iterables.isEmpty(matchingTypes)){
				if(failIfNoMatch){
					throw new Exception("Cannot find businessobject type named '"+query.getName()+"'");
				}else{
					LoggerWrapper.getLogger(this.getClass()).error("\n***************************************************************\n"+
							"No businessobject type named '{}' found in data model. No businessobject of type '{}' will be indexed"
							+"\n***************************************************************",
							query.getName(),query.getName());
				}
				continue;
			}
			// Filled only when isGenerateAQueryBySubType is set; it holds every descendant of
			// every matched type, in level order.
			final List<BusinessObjectType> allChildrenTypes = Lists.newArrayList();
			for(final BusinessObjectType bot : matchingTypes) {
				// indexChildrenTypes is passed as !isGenerateAQueryBySubType: when separate
				// subtype queries are generated, the parent query does not also index its
				// children. indexBasics is on if either the query or the global business object
				// config asks for it.
				busMerger.add(getBusinessObjectTypeQuery(model, model.getENOVIADateTimeParser(), cvGraphManager, version, bot, 
						query.isSorted(), query.isPreserveEmptyValues(),
						query.getSelectables(), query.getMqlFields(), query.getProgramFields(),
						config.getAllTypesInterfaceQueries(), query.getSubPathQueries(), query.getCloudViewType(),
						query.isIndexBasics() || config.getGlobalBusinessObjectConfig().isIndexBasics(), 
						query.isIndexAllAttributes(), query.getWhereClause(),
						getFileIndexationMode(config, query),
						BasicFileFilter.merge(config.getGlobalFileFilter(), query.getFileFilter()),
						!query.isGenerateAQueryBySubType(), locale, config.isTranslateAllSelects(), bundles, config.isDatamodelMetanameConformant(), ImmutableList.copyOf(query.getStepInDateRange())));
				if(query.isGenerateAQueryBySubType()){
					Iterables.addAll(allChildrenTypes, getAllSubTypes(bot));
				}
			}
			// Subtype queries reuse the parent query's settings, but addAllAttributes comes from
			// the global config's isIndexAttributes, not from the query, and indexChildrenTypes is
			// always false.
			for(final BusinessObjectType bot : allChildrenTypes) {
				busMerger.add(getBusinessObjectTypeQuery(model, model.getENOVIADateTimeParser(), cvGraphManager, version,
						bot, query.isSorted(), query.isPreserveEmptyValues(), query.getSelectables(), query.getMqlFields(), query.getProgramFields(), config.getAllTypesInterfaceQueries(), query.getSubPathQueries(), query.getCloudViewType(),
						query.isIndexBasics() || config.getGlobalBusinessObjectConfig().isIndexBasics(),
						config.getGlobalBusinessObjectConfig().isIndexAttributes(), query.getWhereClause(),
						getFileIndexationMode(config, query),
						BasicFileFilter.merge(config.getGlobalFileFilter(), query.getFileFilter()),
						false, locale, config.isTranslateAllSelects(), bundles, config.isDatamodelMetanameConformant(), ImmutableList.copyOf(query.getStepInDateRange())));
			}

		}
		// Second pass: relationship queries, matched against model.getRelationships() in the same
		// way as the business object pass.
		for(final ObjectQuery query : config.getObjectQueries()) {
			if(query.getObjectType()!=ObjectType.RELATIONSHIP){
				continue;
			}
			final Iterable<RelationshipType> relItr = Iterables.filter(model.getRelationships(), HasNameUtils.isNamePredicate(query.getName()));
			if(Iterables.isEmpty(relItr)){
				if(failIfNoMatch){
					throw new Exception("Cannot find relationship type named '"+query.getName()+"'");
				}else{
					LoggerWrapper.getLogger(this.getClass()).error("\n***************************************************************\n"+
							"No relationship type named '{}' found in data model. No relationship of type '{}' will be indexed"
							+"\n***************************************************************",
							query.getName(),query.getName());
				}
				continue;
			}
			for(final RelationshipType relField : relItr) {
				// The indexDepartingTo argument is always true for relationship queries built
				// here.
				relMerger.add(getRelationshipTypeQuery(model, model.getENOVIADateTimeParser(), cvGraphManager, version, relField, query.isSorted(), query.isPreserveEmptyValues(),
						query.getSelectables(), query.getMqlFields(), query.getProgramFields(), config.getAllTypesInterfaceQueries(), query.getSubPathQueries(), query.getCloudViewType(),
						query.isIndexBasics() || config.getGlobalBusinessObjectConfig().isIndexBasics(), query.isIndexAllAttributes(), query.getWhereClause(), true, locale, config.isTranslateAllSelects(), bundles, config.isDatamodelMetanameConformant(), ImmutableList.copyOf(query.getStepInDateRange())));
			}
		}
		// Third pass: path queries. Unlike the other kinds they carry no sort flag, no sub-path
		// queries and no index-all-attributes flag.
		for(final ObjectQuery query : config.getObjectQueries()) {
			if(query.getObjectType()!=ObjectType.PATH){
				continue;
			}
			final Iterable<PathType> pathItr = Iterables.filter(model.getPathTypes(), HasNameUtils.isNamePredicate(query.getName()));
			if(Iterables.isEmpty(pathItr)){
				if(failIfNoMatch){
					throw new Exception("Cannot find path type named '"+query.getName()+"'");
				}else{
					LoggerWrapper.getLogger(this.getClass()).error("\n***************************************************************\n"+
							"No path type named '{}' found in data model. No relationship of type '{}' will be indexed"
							+"\n***************************************************************",
							query.getName(),query.getName());
				}
				continue;
			}
			for(final PathType pathField : pathItr) {
				pathMerger.add(getPathQuery(model, model.getENOVIADateTimeParser(), cvGraphManager, version, pathField, query.isPreserveEmptyValues(), query.getSelectables(), query.getMqlFields(), query.getProgramFields(), 
						config.getAllTypesInterfaceQueries(), query.getCloudViewType(),
						query.isIndexBasics() || config.getGlobalBusinessObjectConfig().isIndexBasics(), query.getWhereClause(), locale, config.isTranslateAllSelects(), bundles, config.isDatamodelMetanameConformant(), ImmutableList.copyOf(query.getStepInDateRange())));
			}
		}

		// Business object and relationship queries are merged by type hierarchy through the
		// generic overload; path queries only by name through the single-argument overload.
		// model.startTime() is handed to the container as is.
		return new QueryContainerImpl(model,
				getAllMergedQueries(busMerger.build(), BusinessObjectTypeQuery.class, BusinessObjectType.class),
				getAllMergedQueries(relMerger.build(), RelationshipTypeQuery.class, RelationshipType.class),
				getAllMergedQueries(pathMerger.build()),
				model.startTime());
	}

	/**
	 * Collects the immediate attributes of the type, of every ancestor reached through getParent,
	 * and of every descendant found by a children visitor. In this method includeParents decides
	 * only whether attributes of the types' interfaces, and of those interfaces' full lineage, are
	 * added; the parent chain is walked either way.
	 */
	@Override
	protected <T extends InterfacedType<T>> Iterable<Attribute> getAllPossibleParentAndChildrenAttributesOnType(final DataModel model, final T originalType, final boolean includeParents){
		final IdSet attributes=new IdSet();
		//Gather parents

		T current=originalType;
		// Starts at the type itself and climbs getParent until it returns null, so the original
		// type's own attributes are always included.
		while(true){
			if(current==null){
				break;
			}else{
				if(includeParents){
					for(final InterfaceType interf : current.getInterfaces()){
						for(final InterfaceType infLineage : getAllCompleteLineageInterfaces(interf)){
							attributes.addAll(infLineage.getImmediateAttributes());
						}
					}
				}
				attributes.addAll(current.getImmediateAttributes());
				current=current.getParent();
			}
		}
		//Gather children
		final Types.FinderVisitor fv;
		// The visitor is chosen by the concrete kind of type and accepts every child through
		// Predicates.alwaysTrue. Any other InterfacedType raises IllegalArgumentException.
		if(originalType instanceof BusinessObjectType){
			fv = Types.ChildrenVisitor(Predicates.alwaysTrue(), BusinessObjectType.class);
			fv.visitBusinessObjectType((BusinessObjectType)originalType);
		}else if(originalType instanceof RelationshipType){
			fv = Types.ChildrenVisitor(Predicates.alwaysTrue(), RelationshipType.class);
			fv.visitRelationshipType((RelationshipType)originalType);
		}else if(originalType instanceof PathType){
			fv = Types.ChildrenVisitor(Predicates.alwaysTrue(), PathType.class);
			fv.visitPathType((PathType)originalType);
		}else{
			throw new IllegalArgumentException(originalType.getClass().getSimpleName()+" is not supported");
		}

		// The unchecked cast relies on the visitor having been created for the same class as
		// originalType.
		for(final T any : (Iterable<T>)fv.getMatchingTypes()){
			if(includeParents){
				for(final InterfaceType interf : any.getInterfaces()){
					for(final InterfaceType infLineage : getAllCompleteLineageInterfaces(interf)){
						attributes.addAll(infLineage.getImmediateAttributes());
					}
				}
			}
			attributes.addAll(any.getImmediateAttributes());
		}
		// Ancestors and descendants that share attributes all add them to the one IdSet.
		return attributes;
	}

	/**
	 * Example: query A on type P and query B on subtype M, whose parent hierarchy contains P. A
	 * sorts first because of its smaller weight. P maps to [A], then M maps to [B], and B's walk
	 * up the hierarchy appends B under P, giving [A, B]. P's list triggers one merge group; M's
	 * single entry does not. The names A and B go into merged, so neither is added again on its
	 * own.
	 */
	protected static <T extends Type, Q extends TypeQuery<T>> Collection<Q> getAllMergedQueries(final Iterable<Q> queries, final Class<Q> querytype, final Class<T> typeClass){
		final ImmutableList.Builder<Q> allQueries = ImmutableList.builder();
		/* What this algorithm does:
		 * 1. Get Set of allTypeIds
		 * 		Allows to avoid dealing with unused parent queries
		 * 2. Iterate over the whole query set, associting each
		 * 		query to a type id in the Map "queriesByTypeId".
		 * 		Then associate all type ids parents to that same query.
		 * 3. Iterate over the map to detect if there's names conflicts on 
		 * 		the same hierarchy. If there is, then add the query to the
		 * 		list of query to be merged, unless its queries were already 
		 * 		added to merge.
		 * 4. Merge queries (see mergeQueries), then add the queries
		 * 		that were not merged.
		 */

		final Set<String> allTypeIds=Sets.newHashSet(IterableHelper.flatten(Iterables.transform(queries, 
						new Function<Q, Iterable<String>>() {
							@Override
							public Iterable<String> apply(final Q from) {
								return from.getTypeIds();
							}
						})));

		// A linked map keeps keys in the order of first insertion, which follows the weight sort,
		// so merge groups come out in a stable order.
		final Map<String, Iterable<Q>> queriesByTypeId=Maps.newLinkedHashMap();
		// Sorted by ascending weight, so in every per-type list the query on the type highest in
		// the hierarchy comes first.
		for(final Q q : Ordering.natural().onResultOf(GetQueryWeight(querytype)).sortedCopy(queries)){
			for(final T t: q.getSourceTypes()){
				//Generic parent types
				MapHelper.appendIterable(queriesByTypeId,t.getId(), q);
				//Inheriting types
				for(final T t2 : t.<T>getParentHierarchy()){
					// Skips the type's own id, which was appended just above, and ancestors that
					// no query targets; those would only create unused keys.
					if(!t2.getId().equals(t.getId())&&allTypeIds.contains(t2.getId())){
						MapHelper.appendIterable(queriesByTypeId,t2.getId(), q);
					}
				}
			}
		}
		// Tracks query names, not query objects; any query whose name appears here is left out of
		// the pass-through loop at the end.
		final Set<String> merged=Sets.newHashSet();
		final List<List<Q>> queriesToMerge=Lists.newArrayList();
		for(final String key : queriesByTypeId.keySet()){
			// A key with one query has no conflict; only shared keys start a merge group.
			if(Iterables.size(queriesByTypeId.get(key))>1){
				final Iterable<String> names = Iterables.transform(queriesByTypeId.get(key), HasNameUtils.GetName);
				// A group is skipped when all of its names were already put into an earlier group,
				// so the same set of queries is not merged twice.
				if(!IterableHelper.containsAll(merged, names)){
					queriesToMerge.add(Lists.newArrayList(queriesByTypeId.get(key)));
					Iterables.addAll(merged, names);
				}
			}
		}

		// Looked up again because this method is static; it resolves to the same class as the
		// shared logger.
		final LoggerWrapper log=FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ParentQueryContainerBuilder.class);
		for(final List<Q> mergeable : queriesToMerge){
			if(log.isVerboseEnabled()){
				log.verbose("[{}] The following queries need to by merged : '{}'", querytype.getSimpleName(), Joiner.on("', '").join(Iterables.transform(mergeable, HasNameUtils.GetName)));
			}
			allQueries.add(mergeQueries(mergeable, querytype, typeClass));
		}
		// Unmerged queries keep their input order and come after all merged ones.
		for(final Q q : queries){
			if(!merged.contains(q.getName())){
				allQueries.add(q);
			}
		}
		return allQueries.build();
	}
	
	/**
	 * Folds sub-path queries that share a ref. The first query for a ref is kept as it is. Each
	 * later one is combined with the stored query: selectables are concatenated and passed through
	 * mergeSelectables, CV type names are unioned, and the result has a null where clause and no
	 * timestamps. A third query with the same ref is combined with that merged result.
	 */
	protected static Collection<PathQuery>  mergePathSubQueries(final Collection<PathQuery> queries, final ENOVIADateTimeFactory factory){
		// Null or empty input yields an empty list.
		if(CollectionUtils.isEmpty(queries)) return Collections.emptyList();
		final NameMap<PathQuery> queriesByName = new NameMap<>();
		boolean emptyValues=false;
		for(final PathQuery p : queries){
			final PathQuery existing = queriesByName.get(p.getRef());
			if(existing == null){
				queriesByName.put(p.getRef(), p);
			}else{
				// The new query's selectables come before the stored query's, and that order
				// reaches mergeSelectables.
				final Collection<Selectable> allSelectables = Lists.newArrayListWithCapacity(p.getSelectables().size() + existing.getSelectables().size());
				allSelectables.addAll(p.getSelectables());
				allSelectables.addAll(existing.getSelectables());
				final Collection<Selectable> selectables = mergeSelectables(allSelectables, factory);
				final Set<String> cvTypes=Sets.newHashSetWithExpectedSize(p.getAllCVTypeNames().size()+existing.getAllCVTypeNames().size());
				cvTypes.addAll(p.getAllCVTypeNames());
				cvTypes.addAll(existing.getAllCVTypeNames());
				// The flag is ORed per ref, over the existing query and the new one.
				emptyValues=existing.isPreserveEmptyValues()||p.isPreserveEmptyValues();
				// Ref, graph manager, date-time parser and identifier are taken from the newer
				// query p.
				final PathQuery q = new PathQueryImpl(p.getRef(), cvTypes, selectables,
						null, Collections.emptyList(), p.getGraphManager(), p.getENOVIADateTimeParser(),
						emptyValues, p.getIdentifier());
				queriesByName.put(p.getRef(), q);
			}
		}
		// Returns one query per distinct ref.
		return queriesByName.values();
	}
	
	/**
	 * Groups path queries by name and builds one PathQueryImpl per name. The first query in a
	 * group supplies the ref, parser and graph manager. Selectables are concatenated and merged,
	 * and CV type names and timestamps are unioned. preserveEmptyValues is ORed, and the
	 * identifier is the graph manager's standard id field name. Groups live in a HashMap, so the
	 * output order is not the input order.
	 */
	protected static Collection<PathQuery> getAllMergedQueries(final Collection<PathQuery> queries){
		// Null or empty input yields an empty list.
		if(CollectionUtils.isEmpty(queries)) return Collections.emptyList();
		final Map<String, List<PathQuery>> queriesByName = Maps.newHashMap();
		for(final TypeQuery tq : queries){
			MapHelper.appendList(queriesByName, tq.getName(), (PathQuery)tq);
		}
		final Collection<PathQuery> allQueries=Lists.newArrayListWithCapacity(queriesByName.size());
		for(final Map.Entry<String, List<PathQuery>> e : queriesByName.entrySet()){
			final PathQuery first = Iterables.getFirst(e.getValue(), null);
			// The reduce adds up the selectable counts of the group to presize the list, e.g. 3 +
			// 2 selectables gives capacity 5.
			final ArrayList<Selectable> selectables = Lists.newArrayListWithCapacity(e.getValue().stream().reduce(0, (l, q)->l+q.getSelectables().size(), Integer::sum));
			e.getValue().forEach(pq->selectables.addAll(pq.getSelectables()));
			final Collection<Selectable> mergedSelectables = mergeSelectables(selectables, first.getENOVIADateTimeParser());
			final HashSet<String> cvTypeNames=Sets.newHashSetWithExpectedSize(e.getValue().stream().reduce(0, (l, tq)->l+tq.getAllCVTypeNames().size(), Integer::sum));
			e.getValue().stream().forEach(tq->cvTypeNames.addAll(tq.getAllCVTypeNames()));
			// Null where clauses are dropped and duplicates collapse, because the result is a set.
			final Collection<String> wcs = e.getValue().stream().map(TypeQuery::getWhereClause).filter(Objects::nonNull).collect(Collectors.toSet());
			final Collection<ManageTimestamp> timestamps = e.getValue().stream().map(tq->tq.getTimestamp()).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());
			// No clauses gives null, one is kept unchanged, several are joined: "x" and "y" become
			// "(x) OR (y)" or "(y) OR (x)", because set order is not fixed.
			final String whereClause = wcs.isEmpty()?null:wcs.size()==1?Iterables.getOnlyElement(wcs):'('+Joiner.on(") OR (").join(wcs)+')';
			// Starts from false and ORs in each query's flag, so one query that preserves empty
			// values is enough.
			final boolean preserveEmptyValue = e.getValue().stream().reduce(false,  (b, tq)->b|tq.isPreserveEmptyValues(), Boolean::logicalOr);
			allQueries.add(new PathQueryImpl(first.getRef(),
					cvTypeNames, mergedSelectables,
					whereClause,
					timestamps,
					first.getGraphManager(), first.getENOVIADateTimeParser(), preserveEmptyValue, first.getGraphManager().getStandardIdFieldName()));
		}
		return allQueries;
	}

	/**
	 * Folds queries into one query based on the lightest query, "main". Type ids, name, ref, graph
	 * manager and parser come from main. Source types, CV types and date ranges are unioned.
	 * Selectables and sub-path queries are merged, programs concatenated and where clauses ORed.
	 * sorted is ANDed and preserveEmptyValues and indexAllAttributes are ORed. Empty or null input
	 * fails the precondition.
	 */
	protected static <T extends Type, Q extends TypeQuery<T>> Q mergeQueries(final Collection<Q> queries, final Class<Q> querytype, final Class<T> typeClass){
		Preconditions.checkArgument(queries!=null&&!Iterables.isEmpty(queries), "Cannot merge empty query iterable");
		// The query whose source types sit highest in the hierarchy becomes main. sortedCopy is
		// stable, so on equal weights the first in input order wins.
		final Q main = Iterables.get(Ordering.natural().onResultOf(GetQueryWeight(querytype)).sortedCopy(queries), 0);


		final Collection<Selectable> allSelectables = Lists.newArrayList();
		for(final Q q : queries){
			allSelectables.addAll(q.getSelectables());
		}

		// Duplicate selectables gathered from all queries collapse by name in mergeSelectables.
		final Collection<Selectable> selectables=mergeSelectables(allSelectables, main.getENOVIADateTimeParser());

		//Collect all subpathQueries
		final Collection<PathQuery> allSubPathQueries = Lists.newArrayList();
		for(final Q q : queries){
			if(q instanceof BusinessObjectTypeQuery) {
				allSubPathQueries.addAll(BusinessObjectTypeQuery.class.cast(q).getPathSubQueries());
			} else if (q instanceof RelationshipTypeQuery){
				allSubPathQueries.addAll(RelationshipTypeQuery.class.cast(q).getPathSubQueries());
			}
		}
		
		// Sub-path queries with the same ref across the merged queries become one.
		final Collection<PathQuery> subPathQueries = mergePathSubQueries(allSubPathQueries, main.getENOVIADateTimeParser());

		// Program fields are concatenated in query order with no deduplication.
		final ImmutableList<CodeField> fields=ImmutableList.<CodeField>builder().addAll(IterableHelper.flatten(Iterables.transform(queries, new Function<TypeQuery, Iterable<CodeField>>() {
			@Override
			public Iterable<CodeField> apply(final TypeQuery from) {
				return from.getPrograms();
			}
		}))).build();

		// Empty or null clauses are filtered out. Example: "a" and "b" become "(a) OR (b)", a
		// single "a" becomes "(a)", and no clause at all gives null.
		final String whereClause=Joiner.on(") OR (").join(Iterables.transform(Iterables.filter(queries, new Predicate<Q>() {
			@Override
			public boolean apply(final Q input) {
				return StringUtils.isNotEmpty(input.getWhereClause());
			}
		}), new Function<Q, String>() {
			@Override
			public String apply(final Q input) {
				return input.getWhereClause();
			}
		}));
		final String newWhereClause;
		if(StringUtils.isNotEmpty(whereClause)){
			newWhereClause = '('+whereClause+')';
		} else{
			newWhereClause = null;
		}
		// Only main's type ids are kept, while source types below are taken from every query.
		final ImmutableList<String> unmodTypeIds=ImmutableList.<String>builder().addAll(main.getTypeIds()).build();
		// A list, so a source type shared by two queries appears twice.
		final Collection<T> mutableSource= Lists.newArrayListWithExpectedSize(queries.size());
		for(final Q q : queries){
			if(q.getSourceTypes()!=null&&!Iterables.isEmpty(q.getSourceTypes())){
				mutableSource.addAll(q.getSourceTypes());	
			}
		}

		//Handle special cases
		FileIndexationMode mode = FileIndexationMode.NONE;
		// sorted starts true because it is ANDed; the two flags below start false because they are
		// ORed.
		boolean sorted=true;
		boolean preserveEmptyValues=false;
		boolean indexAllAttributes = false;

		// Linked sets drop duplicates while keeping first-seen order.
		final Set<String> mutableCVTypes=Sets.newLinkedHashSet();
		final Set<StepInDateRange> mergedQueryDateRanges=Sets.newLinkedHashSet();
		// Maps each type id to the CV type names its source query declared for it.
		final Map<String, Iterable<String>> cvTypesOnTypes=Maps.newHashMap();

		for(final Q q : queries){
			sorted&=q.isSorted();
			preserveEmptyValues|=q.isPreserveEmptyValues();
			indexAllAttributes|=q.isIndexAllAttributes();
			mutableCVTypes.addAll(q.getAllCVTypeNames());
			mergedQueryDateRanges.addAll(q.getStepInDateRanges());
			if(q instanceof BusinessObjectTypeQuery){
				final FileIndexationMode typeFileIndexationMode = ((BusinessObjectTypeQuery)q).getFileIndexationMode();
				if(typeFileIndexationMode==FileIndexationMode.GET_CHECKOUT_INFOS&&mode==FileIndexationMode.NONE){
					mode = typeFileIndexationMode;
				}
				if(typeFileIndexationMode==FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS&&
						(mode==FileIndexationMode.NONE||mode==FileIndexationMode.GET_CHECKOUT_INFOS)){
					mode = typeFileIndexationMode;
				}
			}
			
			for(final String tid : q.getTypeIds()){
				for(final String cv : q.getCVTypeNames(tid)){
					MapHelper.appendIterable(cvTypesOnTypes, tid, cv);
				}
			}
		}
		//Children types without own CV types get the main query's ones
		for(final T type : main.getSourceTypes()){
			// Walks all descendants level by level. A descendant already in the map, from any
			// query or an earlier pass, keeps its own CV types.
			Iterable<T> children=type.getChildren();
			do{
				final ArrayList<T> nextLevel=Lists.newArrayList();
				for(final T t : children){
					if(!cvTypesOnTypes.containsKey(t.getId())){
						for(final String cvs : main.getAllCVTypeNames()){
							MapHelper.appendIterable(cvTypesOnTypes, t.getId(), cvs);
						}
					}
					for(final T t2: t.<T>getChildren()){
						nextLevel.add(t2);
					}
				}
				children=nextLevel;
			}while(!Iterables.isEmpty(children));
		}

		final ImmutableList<String> unmodCVTypes = ImmutableList.<String>builder().addAll(mutableCVTypes).build();
				
		// The union of all date ranges, without duplicates, is handed to QueryDateRange.rearrange.
		final List<StepInDateRange> queryDateRanges = QueryDateRange.rearrange(mergedQueryDateRanges);
		
		// The business object result also keeps main's timestamp, file filter and
		// indexChildrenTypes, plus the per-type CV map. The relationship result gets no timestamps
		// and no per-type CV map. Any other query kind raises IllegalArgumentException.
		if(main instanceof BusinessObjectTypeQuery){
			return (Q)new BusinessObjectTypeQueryImpl(unmodTypeIds,
					main.getName(),
					unmodCVTypes, new  TypeQueryImpl.MapOfCvTypeNamesById(cvTypesOnTypes), (Collection<BusinessObjectType>) mutableSource, 
					ImmutableList.copyOf(selectables), fields, subPathQueries, BusinessObjectType.class.cast(main.getRef()),
					newWhereClause, main.getTimestamp(), main.getGraphManager(), main.getENOVIADateTimeParser(),
					sorted, 
					preserveEmptyValues,
					indexAllAttributes,
					mode,
					((BusinessObjectTypeQuery)main).getFileFilter(),
					((BusinessObjectTypeQuery)main).isIndexChildrenTypes(),
					queryDateRanges
					);
		}else if(main instanceof RelationshipTypeQuery){
			return (Q)new RelationshipTypeQueryImpl(unmodTypeIds, main.getName(),
					unmodCVTypes, (Collection<RelationshipType>) mutableSource, ImmutableList.copyOf(selectables), fields, subPathQueries, RelationshipType.class.cast(main.getRef()),
					newWhereClause, Collections.emptyList(), main.getGraphManager(), main.getENOVIADateTimeParser(), sorted, preserveEmptyValues, indexAllAttributes, queryDateRanges);
		}else {
			throw new IllegalArgumentException("Queries of type '"+querytype.getName()+"' are not supported by this method");
		}
	}


	/**
	 * Builds one PathQueryImpl per sub-path field whose name matches a model path type; unknown
	 * names are skipped without a log. Each query gets the path's basic and required basic
	 * selectables plus those asked for, a null where clause, no timestamps, and the parent query's
	 * preserveEmptyValues.
	 */
	private Collection<PathQuery> getPathSubQueries(final Collection<SubPathQueryField> pathQueryFields, final DataModel dmodel, final ENOVIADateTimeFactory factory, final CVGraphManager<?> manager, final EnoviaServerVersion version, final Locale locale, final boolean translateAll, final Iterable<String> translationBundleNames, final boolean datamodelConformant, final boolean preserveEmptyValues){
		// Null or empty input yields an empty set.
		if(CollectionUtils.isEmpty(pathQueryFields)) return Collections.emptySet();
		final Collection<PathQuery> queries = Lists.newArrayListWithCapacity(pathQueryFields.size());
		// Collectors.toMap throws IllegalStateException if two path types in the model share a
		// name.
		final Map<String, PathType> relNameToIds=dmodel.getPathTypes().stream().collect(Collectors.toMap(HasName::getName, java.util.function.Function.identity()));
		for (final SubPathQueryField pathQueryField : pathQueryFields) {
			final PathType pt = relNameToIds.get(pathQueryField.getName());
			if(pt==null) continue;

			// No interface queries are applied, and addBasics and addAllAttributes are false, so
			// only requested, required and custom selectables are added.
			final Collection<Selectable> selectables = getSelectables(dmodel, manager, pt, pathQueryField.getSelectables(), Collections.emptyList(),
					Selectables.getPathBasics(pt, version, factory, false), Selectables.getPathQueryRequiredBasics(pt, version, factory, false), false, false, locale, 
					translateAll, translationBundleNames, datamodelConformant);
			final Collection<Selectable> merged=mergeSelectables(selectables, factory);


			final PathQueryImpl pq = new PathQueryImpl(pt, pathQueryField.getCloudViewType(), merged, null, Collections.emptyList(), 
					manager, factory, preserveEmptyValues, manager.getStandardIdFieldName());

			queries.add(pq);
		}
		return queries;
	}

	/**
	 * A query's weight is the smallest parent hierarchy size among its source types. Example:
	 * hierarchy sizes 3 and 1 give weight 1. A query with no source types weighs -1 and sorts
	 * before all others.
	 */
	private static final <T extends Type, Q extends TypeQuery<T>> Function<Q, Integer> GetQueryWeight(final Class<Q> queryType){
		return new Function<Q, Integer>(){

			@Override
			public Integer apply(final Q input) {
				int min_path=-1;
				for(final Type type : input.getSourceTypes()){
					if(min_path==-1){
						min_path=Iterables.size(type.getParentHierarchy());
					}else{
						min_path=Math.min(min_path, Iterables.size(type.getParentHierarchy()));
					}
				}
				return min_path;
			}

		};
	}

	/**
	 * Gathers the selectables of one query for a type, in the order the block comment below gives.
	 * A selectable can be added by more than one step, for example a basic matched by pattern and
	 * again by name; callers pass the result through mergeSelectables, which folds entries with
	 * the same name.
	 */
	private <T extends InterfacedType<T>>  Collection<Selectable> getSelectables(final DataModel model, final CVGraphManager<?> manager, final T type, final Iterable<SelectableQuery> selectablesToExtract,
			final Collection<InterfaceQuery>interfaceQueries, final Iterable<Selectable> inherentSelectables, final Iterable<Selectable> requiredSelectables, final boolean addBasics, final boolean addAllAttributes,
			final Locale locale, final boolean translateAll, final Iterable<String> translationBundleNames, final boolean datamodelConformant){
		final Collection<Selectable> selectables = Lists.newArrayList();
		// Maps the compiled pattern of each non-empty selectable query name to the first query
		// with that name.
		final Map<Pattern, SelectableQuery> selectableMapping = MapHelper.transformKeys(MapHelper.indexFirstValue(Iterables.filter(selectablesToExtract, HasNameUtils.isNotEmptyName()), HasNameUtils.getNameFun()), IterableHelper.TO_PATTERN);
		/*
		 * Selectables are gathered in this order:
		 * -basic selectables matching a selectable query, or all of them if addBasics
		 * -attributes matching a selectable query, or all of them if addAllAttributes
		 * -selectable queries matching a basic selectable or an attribute
		 * -attributes of matching interfaces
		 * -required selectables
		 * -custom selectables of the graph manager
		 * -selectable queries with an expression
		 */

		for(final Selectable mqldef : inherentSelectables){
			// With matchDirect, a pattern key accepts the name if its pattern text equals it or
			// the regex matches the whole name. Example: query name "modified" matches basic
			// "modified" directly, and "mod.*" matches it as a regex.
			if(MapHelper.containsKey(selectableMapping, PatternFilter(mqldef.getName(),true))){
				final SelectableQuery squery = MapHelper.get(selectableMapping, PatternFilter(mqldef.getName(),true));
				// A matched basic takes the query's data type, indexed flag and target metas. It
				// is translated if the global flag or the query asks for it.
				selectables.add(new BasicSelectableImpl(mqldef.getName(), SelectableType.BASIC, squery.getDataType(), mqldef.getSourceDataType(), 
						type, squery.isIndexed(), getTargetMetas(SelectableType.BASIC, mqldef.getName(), squery, datamodelConformant, true), model.getENOVIADateTimeParser(), locale, translateAll|(squery.isTranslated()), translationBundleNames));
			}else if(addBasics){
				// Without a matching query, addBasics keeps the basic as indexed with default
				// metas and its own translation settings.
				selectables.add(new BasicSelectableImpl(mqldef.getName(), SelectableType.BASIC, mqldef.getTargetDataType(), mqldef.getSourceDataType(), mqldef.getSourceType(), 
						true, getDefaultTargetMetas(mqldef.getType(), mqldef.getName(), datamodelConformant), model.getENOVIADateTimeParser(), mqldef.getTranslationLocale(), mqldef.isTranslated(), translationBundleNames));
			}
		}
		// Covers attributes of the type, its ancestors, its descendants and their interfaces.
		for(final Attribute attribute : getAllPossibleParentAndChildrenAttributesOnType(model, type, true)){
			if(MapHelper.containsKey(selectableMapping, PatternFilter(attribute.getName(), true))){
				final SelectableQuery query = MapHelper.get(selectableMapping, PatternFilter(attribute.getName(), true));
				selectables.add(new BasicSelectableImpl(attribute, query.getDataType(), type, query.isIndexed(), 
						getTargetMetas(SelectableType.ATTRIBUTE, attribute.getName(), query, datamodelConformant, true),
						model.getENOVIADateTimeParser(), locale, translateAll|(query.isTranslated()), translationBundleNames));
			}else if(addAllAttributes){
				selectables.add(new BasicSelectableImpl(attribute, attribute.getType(), type, true, 
						getDefaultTargetMetas(SelectableType.ATTRIBUTE, attribute.getName(), datamodelConformant),
						model.getENOVIADateTimeParser(), locale, translateAll, translationBundleNames));
			}
		}

		// Equivalent to !addAllAttributes or a non-empty query list. This step looks up each query
		// by exact name or pattern and passes false as the last getTargetMetas argument, where the
		// earlier steps pass true.
		if(!addAllAttributes||(addAllAttributes&&!Iterables.isEmpty(selectablesToExtract))){
			final Map<String, Selectable> remainingMqls = MapHelper.indexFirstValue(inherentSelectables, HasNameUtils.getNameFun());
			final Map<String, Attribute> remainingAttributes = MapHelper.indexAllFirstValue(getAllPossibleParentAndChildrenAttributesOnType(model, type, true), Types.AttributeToStrings());
			for(final SelectableQuery query : selectablesToExtract){
				// Basic selectables are checked first, so a name that is both a basic and an
				// attribute resolves to the basic.
				if(remainingMqls.containsKey(query.getName())||MapHelper.containsKey(remainingMqls, IterableHelper.PatternFilter(getPattern(query.getName())))){
					final Selectable sel = MapHelper.get(remainingMqls, (Predicates.or(IterableHelper.PatternFilter(getPattern(query.getName())), Predicates.equalTo(query.getName()))));				
					selectables.add(new BasicSelectableImpl(sel.getName(), SelectableType.BASIC, query.getDataType(), sel.getSourceDataType(), type, query.isIndexed(),
							getTargetMetas(SelectableType.BASIC, sel.getName(), query, datamodelConformant, false), model.getENOVIADateTimeParser(), locale, translateAll|(query.isTranslated()), translationBundleNames));
				}else if (remainingAttributes.containsKey(query.getName())||MapHelper.containsKey(remainingAttributes, IterableHelper.PatternFilter(getPattern(query.getName())))){
					final Attribute attr= MapHelper.get(remainingAttributes, Predicates.or(IterableHelper.PatternFilter(getPattern(query.getName())), Predicates.equalTo(query.getName())));
					selectables.add(new BasicSelectableImpl(query.getName(), SelectableType.ATTRIBUTE, attr, query.getDataType(), attr.getType(), type, query.isIndexed(),
							getTargetMetas(SelectableType.ATTRIBUTE, attr.getName(), query, datamodelConformant, false), model.getENOVIADateTimeParser(), locale, translateAll||(query.isTranslated()), translationBundleNames));
				}
			}
		}

		//Handle interfaces
		for(final InterfaceQuery interfQ : interfaceQueries){
			// Interface queries without a name pattern are ignored.
			if(StringUtils.isEmpty(interfQ.getNamePattern())){
				continue;
			}
			// getAllInterfaces covers own, ancestor and descendant interfaces and keeps
			// duplicates, so one interface can add its attributes more than once.
			for(final InterfaceType inter : getAllInterfaces(type)){
				// The pattern must match the whole interface name.
				if(!getPattern(interfQ.getNamePattern()).matcher(inter.getName()).matches()) continue;
				//If interface matches and selectables empty, add all attributes
				if(Iterables.isEmpty(interfQ.getSelectables())){
					for(final Attribute a : inter.getAttributes()){
						selectables.add(new BasicSelectableImpl(a, a.getType(), type, true,
								getDefaultTargetMetas(SelectableType.ATTRIBUTE, a.getName(), datamodelConformant),
								model.getENOVIADateTimeParser(), locale, translateAll|interfQ.isTranslated(), translationBundleNames));
					}
				}else{
					// Each selectable query is looked up among this interface's attributes by
					// pattern or exact name; queries that match nothing add nothing.
					final Map<String, Attribute> attributes = MapHelper.indexAllFirstValue(inter.getAttributes(), Types.AttributeToStrings());
					for(final SelectableQuery selQ : interfQ.getSelectables()){
						final Predicate<String> filter = Predicates.or(IterableHelper.PatternFilter(getPattern(selQ.getName())), Predicates.equalTo(selQ.getName()));
						if(MapHelper.containsKey(attributes, filter)){
							final Attribute attr = MapHelper.get(attributes, filter);
							selectables.add(new BasicSelectableImpl(attr, attr.getType(), type,
									selQ.isIndexed(),
									getTargetMetas(SelectableType.ATTRIBUTE, attr.getName(), selQ, datamodelConformant, true),
									model.getENOVIADateTimeParser(), locale, translateAll|selQ.isTranslated(), translationBundleNames));
						}
					}
				}
			}
		}
		// Required selectables are added whatever the queries say.
		for(final Selectable sel : requiredSelectables){
			selectables.add(sel);
		}


		// The graph manager may add its own selectables for the type.
		for(final Selectable sel : manager.getCustomSelectables(type)){
			selectables.add(sel);
		}
		//Handle all queries with an expression instead of a mapping to a selectable
		for(final SelectableQuery selQ : Iterables.filter(selectablesToExtract, SelectableQuery.EXPRESSION_FILTER)){
			selectables.add(new BasicSelectableImpl(type.getName(), SelectableType.CUSTOM, selQ.getDataType(), DataType.STRING, type, selQ.isIndexed(),
					Iterables.transform(selQ.getTargetMetaNames(), new Function<TargetMetaDefinition, MetaDefinition>(){

						@Override
						public MetaDefinition apply(final TargetMetaDefinition input) {
							// In data-model-conformant mode the meta name is rewritten by
							// toDataModelMetaDefName and the expression is kept; otherwise the
							// definition is copied as is.
							if(datamodelConformant){
								return new MetaDefinitionImpl(SelectableType.CUSTOM.toDataModelMetaDefName(input.getName()), input.getExpression());
							}else{
								return new MetaDefinitionImpl(input);
							}
						}
					}),
					model.getENOVIADateTimeParser(), locale, translateAll|selQ.isTranslated(), translationBundleNames));
		}
		return selectables;
	}

	/**
	 * Builds the query for one business object type. Selectables come from getSelectables, plus
	 * file basics when a file mode is set, and are then merged. Next come an optional "policy"
	 * basic, program fields, and model custom selects not yet present. CV types and sub-path
	 * queries complete it; type ids and source types are the root type alone.
	 */
	private BusinessObjectTypeQuery getBusinessObjectTypeQuery(final DataModel dmodel,final ENOVIADateTimeFactory factory, final CVGraphManager<?> cv, final EnoviaServerVersion version, final BusinessObjectType rootType, final boolean sorted, final boolean preserveEmptyValues,
			final Iterable<SelectableQuery> selectables, final Iterable<ProgramField> mqlFields, final Iterable<ProgramField> progFields, final Collection<InterfaceQuery> interfaceQueries,
			final Collection<SubPathQueryField> subPathQueries, final Collection<String> cvNames, final boolean addBasics, final boolean addAllAttributes, final String whereClause,
			final FileIndexationMode indexationMode, final BasicFileFilter filter, final boolean indexChildrenTypes, final Locale locale, final boolean translateAll, final Iterable<String> translationBundleNames,
			final boolean datamodelConformant, final List<StepInDateRange> dateRanges) throws Exception{
		final Iterable<Selectable> remaining = getSelectables(dmodel, cv, rootType, selectables, interfaceQueries,
				Selectables.getAllBusinessObjectBasics(rootType, version, factory, false), Selectables.getBusinessObjectQueryRequiredBasics(rootType, version, factory, false), addBasics, addAllAttributes, locale,
				translateAll, translationBundleNames, datamodelConformant);
		final Collection<Selectable> unmergedSelectables = Lists.newArrayList(remaining);
		// File basics are needed only when files are indexed in some mode.
		if(indexationMode!=FileIndexationMode.NONE){
			Iterables.addAll(unmergedSelectables, Selectables.getBusinessObjectFileBasics(rootType, version, factory, false));
		}
		final Collection<Selectable> mergedSelectables = mergeSelectables(unmergedSelectables, factory);
		final Iterable<Selectable> allSelectables;
		// With a translation locale, a non-indexed, untranslated "policy" basic is added unless a
		// selectable with that name is already present.
		if(locale!=null){
			if(!Iterables.contains(Iterables.transform(mergedSelectables, HasNameUtils.GetName), "policy")){
				allSelectables=ImmutableList.<Selectable>builder()
						.addAll(mergedSelectables)
						.add(new BasicSelectableImpl("policy", SelectableType.BASIC, DataType.STRING, DataType.STRING, rootType, false, Collections.emptyList(), factory, locale,
								false, Collections.emptyList())).build();
			}else{
				allSelectables = mergedSelectables;
			}

		}else{
			allSelectables = mergedSelectables;
		}

		// MQL fields become MQL code fields and program fields become Java code fields, MQL first.
		final ImmutableList<CodeField> allFields = ImmutableList.<CodeField>builder()
				.addAll(Iterables.transform(mqlFields, GetCodeField(CodeType.MQL)))
				.addAll(Iterables.transform(progFields, GetCodeField(CodeType.JAVA))).build();
		final ImmutableList.Builder<Selectable> mutableSelectables =  ImmutableList.<Selectable>builder();
		mutableSelectables.addAll(allSelectables);

		//Add global custom selectables 
		final Set<String> selectableIds=Sets.newHashSet();
		for(final Selectable alreadyAdded : allSelectables){
			selectableIds.add(alreadyAdded.getName());
		}

		// Each model custom select becomes an indexed, translated STRING selectable with one meta
		// definition built from the map value. It is skipped when a selectable of that name
		// already exists, so configured selectables take priority.
		for(final Map.Entry<Attribute, String> e : dmodel.getCustomSelectsForType(rootType).entrySet()){
			//Only when no selectable of that name was added yet
			if(!selectableIds.contains(e.getKey().getName())){
				final ImmutableList<MetaDefinition> metas = ImmutableList.<MetaDefinition>builder().add(new MetaDefinitionImpl(e.getValue(), null)).build();
				mutableSelectables.add(new BasicSelectableImpl(e.getKey(), DataType.STRING, rootType, true, metas, factory, locale, true, translationBundleNames));
			}
		}

		final ImmutableList<Selectable> mutAllSelectables = mutableSelectables.build();
		final Collection<String> mutCVTypes;
		// Null or empty CV names fall back to one CV type generated by the graph manager for the
		// root type.
		if(cvNames==null||Iterables.isEmpty(cvNames))
			mutCVTypes=Collections.singletonList(cv.generateCVType(rootType, datamodelConformant));
		else mutCVTypes = cvNames;
		// Sub-path queries inherit this query's preserveEmptyValues.
		final Collection<PathQuery> queries = getPathSubQueries(subPathQueries, dmodel, factory, cv, version, locale, translateAll, translationBundleNames, datamodelConformant, preserveEmptyValues);

		return new BusinessObjectTypeQueryImpl(Collections.singleton(rootType.getId()),
				rootType.getName(),
				mutCVTypes, BusinessObjectTypeQueryImpl.AllCVTypeNamesById,  
				Collections.singleton(rootType), mutAllSelectables,
				allFields, queries, rootType, whereClause, Collections.emptyList(), cv, factory, sorted, preserveEmptyValues, addAllAttributes, indexationMode, filter, indexChildrenTypes, QueryDateRange.rearrange(dateRanges));
	}



	/**
	 * Builds the query for one relationship type in the same way as the business object builder,
	 * but without file basics, the "policy" selectable or model custom selects. Here addBasics is
	 * also passed to getRelationshipBasics.
	 */
	private RelationshipTypeQuery getRelationshipTypeQuery(final DataModel dmodel,final ENOVIADateTimeFactory factory, final CVGraphManager<?> cv, final EnoviaServerVersion version, final RelationshipType rootType, final boolean sorted, final boolean preserveEmptyValues,
			final Iterable<SelectableQuery> selectables, final Iterable<ProgramField> mqlFields, final Iterable<ProgramField> progFields, final Collection<InterfaceQuery> interfaceQueries,
			final Collection<SubPathQueryField> subPathQueries, final Collection<String> cvNames, final boolean addBasics, final boolean addAllAttributes, final String whereClause,
			final boolean indexDepartingTo, final Locale locale, final boolean translateAll, final Iterable<String> translationBundleNames,
			final boolean datamodelConformant, final List<StepInDateRange> dateRanges) throws Exception{
		final Collection<Selectable> remaining = getSelectables(dmodel, cv, rootType, selectables, interfaceQueries,
				Selectables.getRelationshipBasics(rootType, version, factory, addBasics), Selectables.getRelationshipQueryRequiredBasics(rootType, version, factory, false), addBasics, addAllAttributes, locale, 
				translateAll, translationBundleNames, datamodelConformant);
		final Collection<Selectable> allSelectables = mergeSelectables(remaining, factory);

		final Collection<String> rootTypeIds = Collections.singleton(rootType.getId());
		final Collection<RelationshipType> sourceTypes = Collections.singleton(rootType);

		// Sub-path queries inherit this query's preserveEmptyValues.
		final Collection<PathQuery> queries = getPathSubQueries(subPathQueries, dmodel, factory, cv, version, locale, translateAll, translationBundleNames, datamodelConformant, preserveEmptyValues);


		final ImmutableList<CodeField> allFields = ImmutableList.<CodeField>builder()
				.addAll(Iterables.transform(mqlFields, GetCodeField(CodeType.MQL)))
				.addAll(Iterables.transform(progFields, GetCodeField(CodeType.JAVA))).build();
		// Null or empty CV names fall back to one generated CV type.
		final Collection<String> mutCVTypes = (cvNames==null||Iterables.isEmpty(cvNames))?Collections.singletonList(cv.generateCVType(rootType, datamodelConformant)):cvNames;

		return new RelationshipTypeQueryImpl(rootTypeIds, rootType.getName(),
				mutCVTypes, sourceTypes, allSelectables, allFields, queries, rootType, whereClause, Collections.emptyList(), cv, factory, sorted, preserveEmptyValues, addAllAttributes, QueryDateRange.rearrange(dateRanges));
	}

	/**
	 * Builds the query for one path type. addBasics reaches getPathBasics, but getSelectables gets
	 * false for both addBasics and addAllAttributes, so unmatched basics and attributes are not
	 * added. Path queries have no sub-path queries and use the graph manager's standard id field
	 * name.
	 */
	private PathQuery getPathQuery(final DataModel dmodel, final ENOVIADateTimeFactory factory, final CVGraphManager<?> cv,
			final EnoviaServerVersion version, final PathType rootType,
			final boolean preserveEmptyValues, final Iterable<SelectableQuery> selectables, final Iterable<ProgramField> mqlFields, final Iterable<ProgramField> progFields, final Collection<InterfaceQuery> interfaceQueries,
			final Collection<String> cvNames, final boolean addBasics, final String whereClause, final Locale locale, final boolean translateAll, final Iterable<String> translationBundleNames,
			final boolean datamodelConformant, final List<StepInDateRange> dateRanges) throws Exception{
		final Collection<Selectable> remaining = getSelectables(dmodel, cv, rootType, selectables, interfaceQueries,
				Selectables.getPathBasics(rootType, version, factory, addBasics), Selectables.getPathQueryRequiredBasics(rootType, version, factory, false), false, false, locale, translateAll, 
				translationBundleNames, datamodelConformant);
		final Collection<Selectable> allSelectables = mergeSelectables(remaining, factory);

		final Collection<String> rootTypeIds = Collections.singleton(rootType.getId());
		final Collection<PathType> sourceTypes = Collections.singleton(rootType);

		final ImmutableList<CodeField> allFields = ImmutableList.<CodeField>builder()
				.addAll(Iterables.transform(mqlFields, GetCodeField(CodeType.MQL)))
				.addAll(Iterables.transform(progFields, GetCodeField(CodeType.JAVA))).build();
		// Null or empty CV names fall back to one generated CV type.
		final Collection<String> mutCVTypes = (cvNames==null||Iterables.isEmpty(cvNames))?Collections.singletonList(cv.generateCVType(rootType, datamodelConformant)):cvNames;

		return new PathQueryImpl(rootTypeIds, rootType.getName(),
				mutCVTypes, sourceTypes, allSelectables, allFields, rootType, whereClause, Collections.emptyList(), cv, factory, preserveEmptyValues, cv.getStandardIdFieldName(), QueryDateRange.rearrange(dateRanges));
	}


	/**
	 * Selectables with an empty name pass through untouched. Named ones are grouped by attribute
	 * name, or by their own name when they have no attribute; a single entry is kept. A group
	 * becomes one selectable with ORed indexed and translated flags and name-deduplicated metas,
	 * first wins. Example: "current" [X] not indexed plus "current" [X, Y] indexed gives indexed
	 * "current" [X, Y].
	 */
	protected static <T extends Type> Collection<Selectable> mergeSelectables(final Collection<Selectable> allSelectables, final ENOVIADateTimeFactory factory){
		final Collection<Selectable> newList;
		final Collection<Selectable> nonNamedSelectables = Collections2.filter(allSelectables, Predicates.not(SelectFilter()));
		final Map<String, Collection<Selectable>> selectableById=MapHelper.indexCollection(
				Collections2.filter(allSelectables, SelectFilter()), new Function<Selectable, String>() {
					@Override
					public String apply(final Selectable input) {
						if(input.getAttribute()==null){
							return input.getName();
						}else{
							return input.getAttribute().getName();
						}
					}
				});

		// Unnamed selectables come first in the result, followed by one entry per name.
		final ImmutableList.Builder<Selectable> mutableList = ImmutableList.<Selectable>builder().addAll(nonNamedSelectables);
		for(final Map.Entry<String, Collection<Selectable>> mqls : selectableById.entrySet()){
			if(mqls.getValue().size()==1){
				mutableList.addAll(mqls.getValue());
			}else{
				final Set<String> addedNames=Sets.newHashSet();
				final ImmutableList.Builder<MetaDefinition> mutableMeta = ImmutableList.<MetaDefinition>builder();
				boolean addUri=false;
				boolean translate=false;
				Selectable basicUri=null;
				Selectable referenceUri=null;
				for(final Selectable sel : mqls.getValue()){
					addUri|=sel.isIndexed();
					translate|=(sel.isTranslated());
					// basicUri trails one step behind referenceUri, so only neighbouring entries
					// in a group are compared.
					basicUri=referenceUri;
					referenceUri=sel;
					for(final MetaDefinition def : sel.getTargetMetas()){
						if(!addedNames.contains(def.getName())){
							mutableMeta.add(def);
							addedNames.add(def.getName());
						}
					}
					// The comparison is skipped for the first entry of a group, when there is no
					// previous one.
					if(basicUri!=null&referenceUri!=null){
						if(basicUri.getType()!=referenceUri.getType()){
							logger.warn("On select '{}' there is differing kinds of select: one is '{}', the other is {}.",
									mqls.getKey(),basicUri.getType(),referenceUri.getType());
						}else{
							// Attributes are compared by reference, so two different objects for
							// the same attribute also trigger the warning.
							if(referenceUri.getType()==SelectableType.ATTRIBUTE & referenceUri.getAttribute()!=basicUri.getAttribute()){
								logger.warn("On select '{}' there is differing attributes: one has id '{}', the other's is '{}'. Both should be the same",
										mqls.getKey(), basicUri.getAttribute().getId(), referenceUri.getAttribute().getId());
							}
						}
					}
				}
				// Kind, attribute, data types, source type, locale and bundles come from the last
				// entry in the group; the name is the group key.
				mutableList.add(new BasicSelectableImpl(mqls.getKey(), referenceUri.getType(), referenceUri.getAttribute(), referenceUri.getTargetDataType(), referenceUri.getSourceDataType(), referenceUri.getSourceType(), 
						addUri, mutableMeta.build(), factory, referenceUri.getTranslationLocale(), translate, referenceUri.getTranslationBundleNames()));
			}
		}

		newList=mutableList.build();
		return newList;
	}

	/**
	 * Accepts selectables whose name is neither null nor empty.
	 */
	private static final <T extends Type> Predicate<Selectable> SelectFilter(){
		return new Predicate<Selectable>(){

			@Override
			public boolean apply(final Selectable input) {
				return StringUtils.isNotEmpty(input.getName());
			}

		};
	}

	/**
	 * The query's own file mode is used only when it sets an indexation scope; otherwise the
	 * global business object mode applies.
	 */
	private FileIndexationMode getFileIndexationMode(final EnoviaIndexationConfig config, final ObjectQuery query){
		if(query.getIndexationScope()!=null) return query.getFileIndexationMode();
		return config.getGlobalBusinessObjectConfig().getFileIndexationMode();
	}

	/**
	 * Lists the interfaces of the type, of every type in its parent hierarchy and of every
	 * descendant, level by level, with no deduplication.
	 */
	private <T extends InterfacedType<T>> Iterable<InterfaceType> getAllInterfaces(final T type){
		final List<InterfaceType> list = Lists.newArrayList();
		//Own and parents' interfaces
		Iterables.addAll(list, type.getInterfaces());
		for(final T parent : type.getParentHierarchy()){
			Iterables.addAll(list, parent.getInterfaces());
		}
		//Pile up children
		Iterable<T> allChildren = type.getChildren();
		do{
			final List<T> nextIteration=Lists.newArrayList();
			for(final T next : allChildren){
				Iterables.addAll(list, next.getInterfaces());
				Iterables.addAll(nextIteration, next.getChildren());
			}
			allChildren=nextIteration;
		}while(!Iterables.isEmpty(allChildren));

		return list;
	}

	/**
	 * Returns all descendants of rootType level by level, without the root. Example: root R with
	 * children A and B, where A has child C, gives [A, B, C].
	 */
	private final <T extends Type> Iterable<T> getAllSubTypes(final T rootType){
		final List<T> subTypes = Lists.newArrayList();
		//Retrieve children level by level
		Iterable<T> allChildren = rootType.getChildren();
		do{
			final ArrayList<T> nextLevel=Lists.newArrayList();
			for(final T next : allChildren){
				subTypes.add(next);
				for(final T next2 : next.<T>getChildren()){
					nextLevel.add(next2);
				}
			}
			allChildren=nextLevel;
		}while(!Iterables.isEmpty(allChildren));

		return subTypes;
	}

	/**
	 * Builds a predicate that accepts a pattern when the regex matches the whole string. With
	 * matchDirect it first accepts a pattern whose text equals the string, so the literal "a.c"
	 * matches the string "a.c" directly and also matches "abc" as a regex. Matches are logged at
	 * info level only when verbose logging is on.
	 */
	private final static Predicate<Pattern> PatternFilter(final String pattern, final boolean matchDirect){
		final Predicate<Pattern> regexFilter=new Predicate<Pattern>(){

			@Override
			public boolean apply(final Pattern input) {
				final boolean matches = input.matcher(pattern).matches();
				if(logger.isVerboseEnabled()&&matches){
					logger.info("Pattern '{}' matches with '{}'", input.pattern(), pattern);
				}
				return matches;
			}
		};
		if(!matchDirect){
			return regexFilter;
		}else{
			return Predicates.or(new Predicate<Pattern>(){

				@Override
				public boolean apply(final Pattern input) {
					final boolean matches = input.pattern().equals(pattern);
					if(logger.isVerboseEnabled()&&matches){
						logger.info("Pattern '{}' matches with '{}'", input.pattern(), pattern);
					}
					return matches;
				}

			}, regexFilter);
		}
	}
}
