/*
 * Serves authenticated POST requests that fetch business objects, relationships or paths from the
 * data model and returns them one page at a time. process picks a QueryProcessor subclass by the
 * requested object type. That processor's constructor either resumes a stored command result by
 * page id or runs a newly built command through the session. process then drains up to pageSize
 * items within a time budget, wraps each in an EnoviaObjectResponse and returns the command result
 * id so the client can ask for the next page. Static factory functions turn request selects and
 * path or link sub-queries into data-model query objects.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.impl.GetBusinessObjectCommand;
import com.dalvaza.enovia.api.client.command.impl.GetPathCommand;
import com.dalvaza.enovia.api.client.command.impl.GetRelationshipCommand;
import com.dalvaza.enovia.api.client.impl.DMPClientFactory;
import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.container.indexation.impl.BasicSelectableImpl;
import com.dalvaza.enovia.api.container.indexation.impl.BusinessObjectTypeQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.api.container.indexation.impl.LinkQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.PathQueryImpl;
import com.dalvaza.enovia.api.container.indexation.impl.RelationshipTypeQueryImpl;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaLinkSubQuery;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaObjectSelect;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaPathSubQuery;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.ResourceToCleanJsonServlet;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

/**
 * Request bodies are mapped to GetEnoviaObjectRequest and answers are GetEnoviaObjectResponse,
 * serialised by the ResourceToCleanJsonServlet base.
 */
@SuppressWarnings("serial")
@WebServlet("/enovia-agent/getobjects")
public class GetEnoviaObjectServlet extends ResourceToCleanJsonServlet<GetEnoviaObjectRequest, GetEnoviaObjectResponse> {

	private static final long serialVersionUID = 1L;
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(GetEnoviaObjectServlet.class);

	/**
	 * Number of items returned per page; stays at 50 when init cannot read the client factory
	 * configuration.
	 */
	private int pageSize = 50;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// A failure here is logged and swallowed, so the servlet still starts and keeps the
			// default page size.
			this.pageSize = DMPClientFactory.getDmpClientFactoryConfig().getIteratorPageSize();
		} catch (Exception e) {
			logger.error("Failed to load ClientFactory, iterator page size defaults to " + this.pageSize, e);
		}
	}

	@Override
	protected Class<?> getInputClassMapping() {
		return GetEnoviaObjectRequest.class;
	}

	@Override
	protected boolean isGet() {
		// Together with isPost, this makes the endpoint accept only POST requests.
		return false;
	}

	@Override
	protected boolean isPost() {
		return true;
	}

	@Override
	protected boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	protected ApiResponse<GetEnoviaObjectResponse> process(GetEnoviaObjectRequest request, SessionManager sessionManager) {

		// Without a session no query is built or resumed; the client gets an
		// authentication-required response.
		if (!sessionManager.getSession().isPresent()) {
			return ApiResponse.authenticationRequired();
		}

		final ApiSession session = sessionManager.getSession().get();

		// Any exception thrown while building, resuming or draining a query is turned into an
		// error response here, including an unknown type id or an unknown attribute in a select.
		try {
			if (ObjectType.BUSINESS_OBJECT == request.getObjectType()) {
				return new BusinessObjectQueryProcessor(session, request, sessionManager).process(this.pageSize);
			} else if (ObjectType.RELATIONSHIP == request.getObjectType()) {
				return new RelationshipQueryProcessor(session, request, sessionManager).process(this.pageSize);
			} else if (ObjectType.PATH == request.getObjectType()) {
				return new PathQueryProcessor(session, request, sessionManager).process(this.pageSize);
			} else {
				// Object types other than business object, relationship and path are reported with
				// both the type and the queried type id.
				return ApiResponse.error("Object type '" + request.getObjectType() + "' is not supported (id=" + request.getQueriedTypeId() + ")");
			}
		} catch (Exception error) {
			return ApiResponse.error(error);
		}
	}

	private static abstract class QueryProcessor<T extends Type, I extends TypeQuery<T>, R extends MatrixObject<T, I>> {

		protected final GetEnoviaObjectRequest input;
		protected final ApiSession session;
		protected final EnoviaServerVersion version;
		protected final CVGraphManager<?> cvGraphManager;

		protected final SessionCommandResult<R> sessionCommandResult;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected QueryProcessor(ApiSession session, GetEnoviaObjectRequest input, SessionManager sessionManager) throws Exception {
			this.input = input;
			// The field is filled from sessionManager, the same source process used for the
			// session argument.
			this.session = sessionManager.getSession().get();
			this.version = session.getServerVersion();
			// The CV graph manager gets its context (server version, request source, vault,
			// tenant) before createInitalCommand runs below, since the subclasses pass it into
			// their queries.
			this.cvGraphManager = DefaultCVGraphManager.defaultAvailableConfig();
			this.cvGraphManager.setContext(this.version, this.input.getSource(), session.getSessionInfos().getVault(), session.getSessionInfos().getTenant());

			// A non-empty page id means the client is continuing an earlier query, so the stored
			// result is reused and no new command is built. createInitalCommand is called from
			// this superclass constructor, so implementations may only use the fields assigned
			// above.
			if (StringUtils.isNotEmpty(this.input.getPageId()))
				sessionCommandResult = session.getExistingCommandResult(this.input.getPageId());
			else
				sessionCommandResult = session.run(createInitalCommand());
		}

		/**
		 * Builds the query command for a first page; throws when the queried type id is unknown to
		 * the data model.
		 */
		protected abstract Command<R> createInitalCommand() throws Exception;

		/**
		 * Wraps one result item in the JSON response element.
		 */
		protected abstract EnoviaObjectResponse newEnoviaObjectResponse(R result);

		public ApiResponse<GetEnoviaObjectResponse> process(int pageSize) throws Exception {

			// RUN THE QUERY
			final Collection<R> results = Lists.newArrayListWithExpectedSize(pageSize);
			// Starts true so the loop polls at least once; with a page size of zero the loop never
			// runs and the response still reports more results.
			boolean hasMore = true;
			// Wait budget in seconds for the whole page, read from the environment with a default
			// of 60 and clamped so it is never negative.
			@SuppressWarnings("UnstableApiUsage") long waitSeconds = Math.max(0, ConnectorsEnvironment.getInstance().getEnvironmentProperty("agent.http.producer.consumer.query.wait_duration", 60));
			try {
				// One stopwatch covers the whole page, so the budget is shared across items rather
				// than reset for each one.
				final Stopwatch queryExpirationWatch = Stopwatch.createStarted();
				// Stops when the command result reports no further item or the page is full.
				while (hasMore & results.size() < pageSize) {
					// The remaining wait is the budget minus the elapsed time; for example, with
					// 60 s and 45,000 ms already spent, hasNext may wait up to 15,000 ms for the
					// next item.
					hasMore = sessionCommandResult.getCommandResult().hasNext(TimeUnit.SECONDS.toMillis(waitSeconds) - queryExpirationWatch.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
					if (hasMore)
						results.add(sessionCommandResult.getCommandResult().next());
				}
			} catch (TimeoutException t) {
				// A timeout ends the page early but counts as more data pending, so the items
				// collected so far are returned with an id the client can use to continue.
				hasMore = true;
			}

			// FORMAT RESPONSES
			Collection<EnoviaObjectResponse> responses = Lists.newArrayListWithCapacity(results.size());
			// Items are converted only after polling ends, so formatting time does not eat into
			// the wait budget.
			for (R result : results)
				responses.add(newEnoviaObjectResponse(result));

			// BUILD RESPONSE
			GetEnoviaObjectResponse response = new GetEnoviaObjectResponse(sessionCommandResult.getId(),
					hasMore,
					sessionCommandResult.getCommandResult().getStatus(),
					sessionCommandResult.getCommandResult().getCount(),
					input.startTime());
			response.getEnoviaObjects().addAll(responses);
			// The next-page id is passed only while more data remains (null once exhausted), while
			// the command result id is always passed as the last argument.
			return ApiResponse.ok(response, hasMore ? sessionCommandResult.getId() : null, sessionCommandResult.getId());
		}
	}

	/**
	 * Builds business-object queries; compared with the relationship processor it also passes the
	 * all-CV-type-names mapping, file indexation settings and the children-types flag.
	 */
	private static final class BusinessObjectQueryProcessor extends QueryProcessor<BusinessObjectType, BusinessObjectTypeQuery, BusinessObject> {

		protected BusinessObjectQueryProcessor(ApiSession session, GetEnoviaObjectRequest input, SessionManager sessionManager) throws Exception {
			super(session, input, sessionManager);
		}

		@Override
		protected Command<BusinessObject> createInitalCommand() throws Exception {
			// The data model is taken as of the request start time, so type ids and attributes are
			// resolved against that snapshot.
			final DataModel dataModel = this.session.getDataModel(this.input.startTime());
			final BusinessObjectType mainType = dataModel.getTypeById(this.input.getQueriedTypeId());
			// An unknown type id aborts command creation; process reports the message as an error.
			if (mainType == null)
				throw new Exception("No businessobject types are matching type id '" + this.input.getQueriedTypeId() + "'");
			logger.verbose("Building a new businessobject query on type '{}' with where clause '{}'", new Object[] { mainType.getName(), this.input.getWhereClause() });
			final Collection<Selectable> selectables = Lists.newArrayListWithCapacity(this.input.getSelectables().size());
			// Iterables.addAll forces every select through the mapping now, so an unknown
			// attribute fails here. Programs and sub-queries below are lazy Guava views, converted
			// only when the query reads them.
			Iterables.addAll(selectables, Iterables.transform(this.input.getSelectables(), EnoviaObject2IndexedSelectable(this.version, mainType, dataModel)));
			// Ordering is enabled exactly when the request carries a non-empty order-by value,
			// which is also handed to the command below.
			final BusinessObjectTypeQueryImpl iQuery = new BusinessObjectTypeQueryImpl(
					Collections.singleton(this.input.getQueriedTypeId()),
					mainType.getName(),
					Collections.singleton(mainType.getName()),
					BusinessObjectTypeQueryImpl.AllCVTypeNamesById,
					Collections.<BusinessObjectType> singleton(mainType),
					selectables,
					Collections2.transform(this.input.getPrograms(), GetEnoviaObjectRequest.EnoviaCodeField.TO_CODE_FIELD),
					Collections2.transform(this.input.getPathSubQueries(), EnoviaPathSubQuery2PathSubQuery(this.version, dataModel)),
					Collections2.transform(this.input.getLinkSubQueries(), EnoviaLinkSubQuery2LinkSubQuery(this.version, dataModel)),
					mainType, this.input.getWhereClause(),
					this.input.getTimestamp(),
					this.cvGraphManager,
					dataModel.getENOVIADateTimeParser(),
					StringUtils.isNotEmpty(this.input.getOrderBy()),
					this.input.isPreserveEmptyValues(),
					this.input.isIndexAllAttributes(),
					this.input.getFileIndexationMode(),
					this.input.getFileFilter(),
					this.input.isGetChildrenTypes());
			// The same order-by string that switched ordering on is passed here, along with the
			// request source and start time.
			return new GetBusinessObjectCommand(iQuery, this.input.getOrderBy(), this.input.getSource(), null, this.input.startTime());
		}

		@Override
		protected EnoviaObjectResponse newEnoviaObjectResponse(BusinessObject result) {
			return new EnoviaObjectResponse(result);
		}
	}

	/**
	 * Builds relationship queries from the same request fields as business objects, minus the
	 * CV-type-name mapping, file indexation and children-type options.
	 */
	private static final class RelationshipQueryProcessor extends QueryProcessor<RelationshipType, RelationshipTypeQuery, Relationship> {

		protected RelationshipQueryProcessor(ApiSession session, GetEnoviaObjectRequest input, SessionManager sessionManager) throws Exception {
			super(session, input, sessionManager);
		}

		@Override
		protected Command<Relationship> createInitalCommand() throws Exception {
			final DataModel dataModel = this.session.getDataModel(this.input.startTime());
			final RelationshipType mainType = dataModel.getRelationshipById(this.input.getQueriedTypeId());
			if (mainType == null)
				throw new Exception("No relationships types are matching ids '" + this.input.getQueriedTypeId() + "'");
			logger.verbose("Building a new relationship query on type '{}' with where clause '{}'", new Object[] { mainType.getName(), this.input.getWhereClause() });
			final Collection<Selectable> selectables = Lists.newArrayListWithCapacity(this.input.getSelectables().size());
			Iterables.addAll(selectables, Iterables.transform(this.input.getSelectables(), EnoviaObject2IndexedSelectable(this.version, mainType, dataModel)));
			final RelationshipTypeQueryImpl iQuery = new RelationshipTypeQueryImpl(
					Collections.singleton(this.input.getQueriedTypeId()),
					mainType.getName(),
					Collections.singleton(mainType.getName()),
					Collections.<RelationshipType> singleton(mainType),
					selectables,
					Collections2.transform(this.input.getPrograms(), GetEnoviaObjectRequest.EnoviaCodeField.TO_CODE_FIELD),
					Collections2.transform(this.input.getPathSubQueries(), EnoviaPathSubQuery2PathSubQuery(this.version, dataModel)),
					Collections2.transform(this.input.getLinkSubQueries(), EnoviaLinkSubQuery2LinkSubQuery(this.version, dataModel)),
					mainType, this.input.getWhereClause(),
					this.input.getTimestamp(),
					this.cvGraphManager,
					dataModel.getENOVIADateTimeParser(),
					StringUtils.isNotEmpty(this.input.getOrderBy()),
					this.input.isPreserveEmptyValues(),
					this.input.isIndexAllAttributes());
			// Relationship results are produced by GetRelationshipCommand, which receives the
			// order-by value, source and start time like the business-object command.
			return new GetRelationshipCommand(iQuery, this.input.getOrderBy(), this.input.getSource(), null, this.input.startTime());
		}

		@Override
		protected EnoviaObjectResponse newEnoviaObjectResponse(Relationship result) {
			return new EnoviaObjectResponse(result);
		}
	}

	/**
	 * Builds path queries; unlike the other processors it passes no path or link sub-queries and
	 * no order-by, but does pass the request identifier.
	 */
	private static final class PathQueryProcessor extends QueryProcessor<PathType, PathQuery, Path> {

		protected PathQueryProcessor(ApiSession session, GetEnoviaObjectRequest input, SessionManager sessionManager) throws Exception {
			super(session, input, sessionManager);
		}

		@Override
		protected Command<Path> createInitalCommand() throws Exception {
			final DataModel dataModel = this.session.getDataModel(this.input.startTime());
			final PathType mainType = dataModel.getPathTypeById(this.input.getQueriedTypeId());
			if (mainType == null)
				throw new Exception("No path types are matching ids '" + this.input.getQueriedTypeId() + "'");
			// The guard skips building the argument array when verbose logging is off.
			if (logger.isVerboseEnabled()) {
				logger.verbose("Building a new path query on type '{}' with where clause '{}'", new Object[] { mainType.getName(), this.input.getWhereClause() });
			}
			final Collection<Selectable> selectables = Lists.newArrayListWithCapacity(this.input.getSelectables().size());
			Iterables.addAll(selectables, Iterables.transform(this.input.getSelectables(), EnoviaObject2IndexedSelectable(this.version, mainType, dataModel)));
			final PathQuery iQuery = new PathQueryImpl(
					Collections.singleton(this.input.getQueriedTypeId()),
					mainType.getName(),
					Collections.singletonList(mainType.getName()),
					Collections.<PathType> singletonList(mainType),
					selectables,
					Collections2.transform(this.input.getPrograms(), GetEnoviaObjectRequest.EnoviaCodeField.TO_CODE_FIELD),
					mainType, this.input.getWhereClause(),
					this.input.getTimestamp(),
					this.cvGraphManager,
					dataModel.getENOVIADateTimeParser(),
					this.input.isPreserveEmptyValues(),
					this.input.getIdentifier(),
					Collections.emptyList());
			// The where clause is read back from the built query, and the standard id field name
			// comes from the contextualised CV graph manager.
			return new GetPathCommand(iQuery, this.input.getSource(), null, iQuery.getWhereClause(), this.cvGraphManager.getStandardIdFieldName(), this.input.startTime());
		}

		@Override
		protected EnoviaObjectResponse newEnoviaObjectResponse(Path result) {
			return new EnoviaObjectResponse(result);
		}
	}

	/**
	 * Maps one request select to a Selectable on sourceType in three cases: an attribute given by
	 * id, an attribute given by name, or any other select type, which becomes a plain property
	 * selectable with no attribute and no value type.
	 */
	private static final <T extends Type> Function<EnoviaObjectSelect, Selectable> EnoviaObject2IndexedSelectable(final EnoviaServerVersion version, final T sourceType, final DataModel dataModel) {
		return new Function<EnoviaObjectSelect, Selectable>() {
			@Override
			public Selectable apply(EnoviaObjectSelect select) {
				// An id lookup is exact; a missing attribute throws instead of falling back to a
				// name search.
				if (select.getType() == SelectableType.ATTRIBUTE && !Strings.isNullOrEmpty(select.getAttributeId())) {
					// If we have an attributeId, we can match this select with an attribute in datamodel by this id
					Attribute attribute = dataModel.getAttributes().get(select.getAttributeId());
					if (attribute == null)
						throw new IllegalArgumentException("Select '" + select.getDefaultName() + "' of " + sourceType.getObjectType() + ":'" + sourceType.getName()
								+ "' references attribute of id '" + select.getAttributeId() + "' which current datamodel does not know of");
					return new BasicSelectableImpl(select.getDefaultName(), SelectableType.ATTRIBUTE,
							attribute, null, attribute.getType(), sourceType, true, Collections.emptyList(),
							dataModel.getENOVIADateTimeParser(),
							select.getTranslationLocale(),
							select.isTranslated(), select.getTranslationBundleNames());
				} else if (select.getType() == SelectableType.ATTRIBUTE) {
					// If we have an attribute but no attributeId, default name of the select will be used
					// If found, build a Attribute Selectable object
					Attribute attribute = null;
					// Linear scan that accepts either the bare attribute name or "owner.name"; for
					// example a select named "Part.Weight" matches an attribute Weight whose owner
					// is named Part. The first match in the map's iteration order wins.
					for (Attribute candidateAttribute : dataModel.getAttributes().values()) {
						if (candidateAttribute.getName().equals(select.getDefaultName()) ||
								(candidateAttribute.getOwner() != null && (candidateAttribute.getOwner().getName() + '.' + candidateAttribute.getName()).equals(select.getDefaultName())))  {
							attribute = candidateAttribute;
							break;
						}
					}
					// Callers are expected to drop selects that match no attribute, so reaching
					// this point throws.
					if (attribute == null) {
						throw new IllegalArgumentException("Select '" + select.getDefaultName() + "' of " + sourceType.getObjectType() + ":'" + sourceType.getName()
								+ "' references no known attribute in the entire data-model, it should have been discarded by the caller");
					}
					// Built like the id case, but from the attribute found by name.
					return new BasicSelectableImpl(select.getDefaultName(), SelectableType.ATTRIBUTE,
							attribute, null, attribute.getType(), sourceType, true, Collections.emptyList(),
							dataModel.getENOVIADateTimeParser(),
							select.getTranslationLocale(),
							select.isTranslated(), select.getTranslationBundleNames());
				} else {
					// Otherwise, select a basic property of the main type, with the name filled-in by the user
					return new BasicSelectableImpl(select.getDefaultName(), select.getType(), null, null, null, sourceType, true, Collections.emptyList(),
							dataModel.getENOVIADateTimeParser(),
							select.getTranslationLocale(),
							select.isTranslated(), select.getTranslationBundleNames());
				}
			}
		};
	}

	/**
	 * Builds the id-to-path-type map once per call; the returned function reuses it for every
	 * sub-query.
	 */
	private static final <T extends Type> Function<EnoviaPathSubQuery, PathQuery> EnoviaPathSubQuery2PathSubQuery(final EnoviaServerVersion version, final DataModel dataModel) {
		final Map<String, PathType> idXpathType = Maps.newHashMapWithExpectedSize(dataModel.getPathTypes().size());
		for (PathType pathType : dataModel.getPathTypes()) {
			idXpathType.put(pathType.getId(), pathType);
		}
		return new Function<EnoviaPathSubQuery, PathQuery>() {

			@Override
			public PathQuery apply(EnoviaPathSubQuery input) {
				// A sub-query whose type id is unknown maps to null rather than throwing.
				PathType pathType = idXpathType.get(input.getTypeId());
				if (pathType == null)
					return null;
				// Nested selects are resolved against the path type of the sub-query, not the main
				// queried type.
				Function<EnoviaObjectSelect, Selectable> selectableFunction = EnoviaObject2IndexedSelectable(version, pathType, dataModel);
				// This is a lazy view, so an unknown attribute in a nested select throws only when
				// the query iterates it.
				Collection<Selectable> selecables = Collections2.transform(input.getSelectables(), selectableFunction);
				// Each sub-query gets its own default CV graph manager, separate from the
				// processor's contextualised one, and an empty timestamp set.
				return new PathQueryImpl(pathType,
						Collections.singleton(pathType.getName()),
						selecables,
						null, // Programs
						Collections.emptySet(), // timestamps
						DefaultCVGraphManager.defaultAvailableConfig(),
						dataModel.getENOVIADateTimeParser(),
						input.isPreserveEmptyValue(),
						input.getIdentifierKind());
			}
		};
	}

	/**
	 * Link sub-queries are converted the same way as path sub-queries, using an id-to-link-type
	 * map built once per call.
	 */
	private static final <T extends Type> Function<EnoviaLinkSubQuery, LinkQuery> EnoviaLinkSubQuery2LinkSubQuery(final EnoviaServerVersion version, final DataModel dataModel) {
		final Map<String, LinkType> idXLinkType = Maps.newHashMapWithExpectedSize(dataModel.getLinkTypes().size());
		for (LinkType linkType : dataModel.getLinkTypes()) {
			idXLinkType.put(linkType.getId(), linkType);
		}
		return new Function<EnoviaLinkSubQuery, LinkQuery>() {

			@Override
			public LinkQuery apply(EnoviaLinkSubQuery input) {
				// An unknown link type id yields null instead of an error.
				LinkType linkType = idXLinkType.get(input.getTypeId());
				if (linkType == null)
					return null;
				// Nested selects are resolved against the link type of the sub-query.
				Function<EnoviaObjectSelect, Selectable> selectableFunction = EnoviaObject2IndexedSelectable(version, linkType, dataModel);
				Collection<Selectable> selecables = Collections2.transform(input.getSelectables(), selectableFunction);
				// The link query takes no programs, an empty timestamp set and a fresh default CV
				// graph manager.
				return new LinkQueryImpl(linkType, Collections.singleton(linkType.getName()), selecables,
						null, // Programs
						Collections.emptySet(),
						DefaultCVGraphManager.defaultAvailableConfig(),
						dataModel.getENOVIADateTimeParser(),
						input.isPreserveEmptyValue(),
						input.getIdentifierKind());
			}
		};
	}
}
