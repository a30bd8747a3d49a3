/*
 * Works out which business objects and relationships the connected session can see, and for
 * visible business objects whether checkout is allowed. getCommandResult groups the command's ids
 * and physical ids by object type and cuts each group into pages of the command's page size. It
 * hands each page to handleBusinessObjects or handleRelationships, which run one where-clause
 * query per page and push one Payload per requested id, or a single error Payload when the query
 * fails, onto a shared queue. Every query runs before the result is returned, so the returned
 * CommandResult only drains that queue and its total count is fixed when it is created.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetSecurityStatusCommand;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.helper.MQLCommands;
import com.dalvaza.enovia.api.container.helper.MatrixObjectHelper;
import com.dalvaza.enovia.api.container.impl.MatrixObjectSecurityStatusImpl;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.enovia.commons.utils.Quintuplet;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Shorts;

import java.io.Reader;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class EnoviaV6R2012xOrHigherGetSecurityStatusesCommandResult {

	/**
	 * A match needs the whole string to be four dot-separated digit groups, as in
	 * "6568.15362.63484.33496"; find() would also accept such a group inside a longer string.
	 */
	private final static Pattern ID_VALIDATION_PATTERN = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
	/**
	 * Needs exactly 32 characters of digits or uppercase letters, so a lowercase hex physical id
	 * does not match.
	 */
	private final static Pattern PHYSICAL_ID_VALIDATION_PATTERN = Pattern.compile("[0-9A-Z]{32}");
	private final static LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnoviaV6R2012xOrHigherGetSecurityStatusesCommandResult.class);

	/**
	 * Holds either one id's status or the error from a failed query, so that a failure reaches the
	 * consumer only when it takes that entry from the queue.
	 */
	private static final class Payload {

		private final IdType idType;
		private final String id;
		private final boolean visible;
		private final boolean checkout;
		private final ObjectType objectType;
		private final Throwable error;

		public Payload(
				final IdType idType,
				final String id,
				final boolean visible,
				final boolean checkout,
				final ObjectType objectType) {
			this.idType = idType;
			this.id = id;
			this.visible = visible;
			this.checkout = checkout;
			this.objectType = objectType;
			this.error = null;
		}

		public Payload(final Throwable e) {
			this.error = e;
			this.idType = null;
			this.id = null;
			this.visible = false;
			this.checkout = false;
			this.objectType = null;
		}

		/**
		 * An error payload throws here, which makes the consuming next() call fail instead of
		 * returning a status.
		 */
		public Quintuplet<ObjectType, IdType, String, Boolean, Boolean> getStatus() {
			if (this.error != null) {
				throw new IllegalStateException("Failed to get id statuses", this.error);
			}
			return Quintuplet.of(this.objectType, this.idType, this.id, this.visible, this.checkout);
		}

	}

	/**
	 * whereClauseName is used both as the attribute in the where clause and as the select key, so
	 * the query returns the values that are later matched against the requested ids.
	 */
	private static enum IdType {
		ID("id"), PHYSICALID("physicalid");

		public final String whereClauseName;

		private IdType(final String whereClauseName) {
			this.whereClauseName = whereClauseName;
		}
	}

	/**
	 * Null values never pass. The handlers use this test to decide whether to query at all, and
	 * createWhereClause uses it to drop malformed ids from the clause.
	 */
	private static final Predicate<Pair<IdType, String>> WELL_FORMED_ID = new Predicate<Pair<IdType, String>>() {

		@Override
		public boolean apply(final Pair<IdType, String> input) {
			final String value = input.getValue1();
			if ( value == null ) {
				return false;
			}
			switch ( input.getValue0() ) {
				case ID:
					return ID_VALIDATION_PATTERN.matcher(value).matches();
				case PHYSICALID:
					return PHYSICAL_ID_VALIDATION_PATTERN.matcher(value).matches();
				default:
					return false;
			}
		}
	};

	private final SafeContext enoviaConnection;
	private final GetSecurityStatusCommand getSecurityStatusCommand;

	/**
	 * Only the connection and the command are kept; the server version and executor arguments are
	 * not stored.
	 */
	protected EnoviaV6R2012xOrHigherGetSecurityStatusesCommandResult(
			final SafeContext enoviaConnection,
			final EnoviaServerVersion enoviaServerVersion,
			final GetSecurityStatusCommand getSecurityStatusCommand,
			final ExecutorService executor) {
		this.enoviaConnection = enoviaConnection;
		this.getSecurityStatusCommand = getSecurityStatusCommand;
	}

	public CommandResult<MatrixObjectSecurityStatus> getCommandResult() throws Exception {

		if ( logger.isVerboseEnabled() ) {
			logger.verbose("Checking security status for {} objects ids and {} physicalIds", Iterables.size(getSecurityStatusCommand.getIds()), Iterables.size(getSecurityStatusCommand.getPhysicalIds()));
		}

		final Map<ObjectType, Iterable<Pair<IdType, String>>> objectTypeToIdMap = Maps.newHashMap();

		for ( final Pair<ObjectType, String> id : getSecurityStatusCommand.getIds() ) {
			// A mismatch only logs a warning and the id is still queued. It is later left out of
			// the where clause and reported as not visible.
			if ( !ID_VALIDATION_PATTERN.matcher(id.getValue1()).matches() ) {
				if ( PHYSICAL_ID_VALIDATION_PATTERN.matcher(id.getValue1()).matches() ) {
					logger.warn("You are trying to filter an ID[{}] that seems to be a PHYSICAL_ID, please change your command from ID to PHYSICAL_ID", id.getValue1());
				} else {
					logger.warn("ID[{}] does not seem to be valid", id.getValue1());
				}
			}
			MapHelper.appendIterable(objectTypeToIdMap, id.getValue0(), Pair.of(IdType.ID, id.getValue1()));
		}

		for ( final Pair<ObjectType, String> physicalId : getSecurityStatusCommand.getPhysicalIds() ) {
			if ( !PHYSICAL_ID_VALIDATION_PATTERN.matcher(physicalId.getValue1()).matches() ) {
				if ( ID_VALIDATION_PATTERN.matcher(physicalId.getValue1()).matches() ) {
					logger.warn("You are trying to filter a PHYSICAL_ID[{}] that seems to be an ID, please change your command from PHYSICAL_ID to ID", physicalId.getValue1());
				} else {
					logger.warn("PHYSICAL_ID[{}] does not seem to be valid", physicalId.getValue1());
				}
			}
			MapHelper.appendIterable(objectTypeToIdMap, physicalId.getValue0(), Pair.of(IdType.PHYSICALID, physicalId.getValue1()));
		}

		// Both handlers append to this queue, and the returned result polls from it.
		final Queue<Payload> resultQueue = new ConcurrentLinkedQueue<Payload>();

		for ( final ObjectType objectType : objectTypeToIdMap.keySet() ) {
			// Guava requires a positive page size here. For example, 250 ids with a page size of
			// 100 give pages of 100, 100 and 50.
			final Iterable<List<Pair<IdType, String>>> pages = Iterables.partition(objectTypeToIdMap.get(objectType),
					getSecurityStatusCommand.getPageSize());

			if ( logger.isVerboseEnabled() ) {
				logger.verbose("Handling {} pages", Iterables.size(pages));
			}

			for ( final List<Pair<IdType, String>> page : pages ) {
				switch ( objectType ) {
					case BUSINESS_OBJECT:
						handleBusinessObjects(page, resultQueue);
						break;
					case RELATIONSHIP:
						handleRelationships(page, resultQueue);
						break;
					default:
						// Ids of any other type get no payload at all, so they are missing from
						// both the results and the count.
						logger.error("Object type '{}' is not supported", objectType);
						break;
				}
			}
		}

		// Taken after all pages are handled and before any entry is consumed, so it counts error
		// payloads as well as statuses.
		final int totalCount = resultQueue.size();
		return new CommandResult<MatrixObjectSecurityStatus>() {

			private final AtomicInteger count = new AtomicInteger(0);

			@Override
			public boolean hasNext() {
				return !resultQueue.isEmpty();
			}

			@Override
			public boolean hasNext(final long timeout, final TimeUnit unit) throws InterruptedException {
				return hasNext();
			}

			@Override
			public MatrixObjectSecurityStatus next() {
				// poll returns null on an empty queue, which here means next was called with no
				// entries left.
				final Payload payload = resultQueue.poll();
				if ( payload == null ) {
					throw new IllegalStateException("Next called without calling hasNext()");
				}
				final Quintuplet<ObjectType, IdType, String, Boolean, Boolean> status = payload.getStatus();
				this.count.incrementAndGet();
				// The id type decides which slot gets the value. An ID fills the first pair of
				// arguments and leaves the physical id null with its flag false, and a PHYSICALID
				// does the reverse.
				return new MatrixObjectSecurityStatusImpl(
						status.getValue1() == IdType.ID ? status.getValue2() : null,
								status.getValue1() == IdType.ID,
								status.getValue1() == IdType.PHYSICALID ? status.getValue2() : null,
										status.getValue1() == IdType.PHYSICALID,
										status.getValue3(),
										status.getValue4());
			}

			@Override
			public String getStatus() {
				// For example, after 3 of 10 entries have been taken this returns "3/10".
				return this.count.get() + "/" + totalCount;
			}

			@Override
			public void close() throws Exception {
				// Nothing to close
			}

			@Override
			public void cancel() throws Exception {
				// Nothing to cancel
			}

			@Override
			public boolean isStored() {
				return false;
			}

			@Override
			public int getCount() {
				return totalCount;
			}
		};
	}

	/**
	 * Runs a single business object query for one page and queues one visibility and checkout
	 * payload per id, or a single error payload if the query fails.
	 */
	private void handleBusinessObjects(final List<Pair<IdType, String>> page, final Queue<Payload> resultQueue) {
		// If no id in the page is well formed, the query is skipped and every id is reported as
		// not visible, which also keeps createWhereClause from building an empty "()".
		if ( !Iterables.any(page, WELL_FORMED_ID) ) {
			addNotVisible(page, resultQueue, ObjectType.BUSINESS_OBJECT);
			return;
		}
		final String whereClause = createWhereClause(page);
		if ( logger.isVerboseEnabled() ) {
			logger.verbose("Making a business object security query with where clause '{}' and selects '{}'", whereClause, Joiner.on("', '").join(this.getSelectables(page)));
		}

		final Query query = new Query();
		// The vault restriction is set only when the command names vaults; otherwise it is left at
		// the Query default.
		if ( !Iterables.isEmpty(this.getSecurityStatusCommand.getVaults()) ) {
			query.setVaultPattern(Joiner.on(", ").join(this.getSecurityStatusCommand.getVaults()));
		}
		query.setWhereExpression(createWhereClause(page));

		final List<String> selectables = Lists.newArrayList(getSelectables(page));
		QueryIterator queryIterator;
		try {
			// The fetch size equals the number of ids in the page. Shorts.checkedCast throws
			// IllegalArgumentException for a page of more than 32767 ids.
			queryIterator = query.getIterator(this.enoviaConnection.getContext(), new StringList(selectables.toArray(new String[0])), Shorts.checkedCast(page.size()));
			this.enoviaConnection.clearClientTasks(logger);
		} catch (final matrix.util.MatrixException e) {
			resultQueue.add(new Payload(e));
			return;
		}

		final Set<String> visiblePhysicalIds = Sets.newHashSet();

		// Only one page is drained from the iterator.
		if ( queryIterator.hasNext() ) {

			final BusinessObjectWithSelectList businessObjectWithSelectList;
			try {
				businessObjectWithSelectList = queryIterator.drainPage();
			} catch (final matrix.util.MatrixException e) {
				queryIterator.close();
				resultQueue.add(new Payload(e));
				return;
			}

			for ( final Iterator<BusinessObjectWithSelect> businessObjectWithSelectIterator = businessObjectWithSelectList.iterator(); businessObjectWithSelectIterator
					.hasNext();) {
				final BusinessObjectWithSelect businessObjectWithSelect = businessObjectWithSelectIterator.next();
				final Map<String, ? extends Iterable<String>> moMetas = MatrixObjectHelper.index(businessObjectWithSelect.getSelectKeys(), businessObjectWithSelect.getSelectValues(),
						false, MatrixObjectHelper.MATRIX_KEY_2_CV_KEY);
				if ( logger.isVerboseEnabled() ) {
					logger.verbose("Found the following mo meta names '{}'", Joiner.on("', '").join(moMetas.keySet()));
				}

				// Every selected value of each row goes into one set, whether it is an id or a
				// physical id. Visibility is then decided by plain string membership.
				for ( final Iterable<String> physicalIds : moMetas.values() ) {
					if ( !Iterables.isEmpty(physicalIds) ) {
						Iterables.addAll(visiblePhysicalIds, physicalIds);
					}
				}
			}

			try {
				queryIterator.nextPage();
			} catch (final matrix.util.MatrixException e) {
				queryIterator.close();
				resultQueue.add(new Payload(e));
				return;
			}
		}

		queryIterator.close();

		// Payloads follow page order, and a repeated id gets a repeated payload.
		for ( final Pair<IdType, String> physicalId : page ) {
			if ( visiblePhysicalIds.contains(physicalId.getValue1()) ) {
				// The checkout check runs only for visible objects; an object that is not visible
				// is reported with checkout false.
				resultQueue.add(new Payload(physicalId.getValue0(), physicalId.getValue1(), true,
						isCheckoutAuthorized(physicalId.getValue0(), physicalId.getValue1()),
						ObjectType.BUSINESS_OBJECT));
			} else {
				resultQueue.add(new Payload(physicalId.getValue0(), physicalId.getValue1(), false, false,
						ObjectType.BUSINESS_OBJECT));
			}
		}

	}


	/**
	 * Returns true without asking the server when checkout verification is off. Otherwise it runs
	 * one MQL command per id and returns false only when the output holds "{FALSE}" in any letter
	 * case, so empty output counts as allowed. A failure throws IllegalStateException, which is
	 * not queued and escapes from getCommandResult.
	 */
	private boolean isCheckoutAuthorized(final IdType type, final String id) {
		if (!this.getSecurityStatusCommand.isVerifyCheckouts() ) {
			return true;
		}

		final String result;
		switch(type) {
			case ID:
				// The $1 and $2 placeholders are filled in order from the argument list, with the
				// id as the object and the checkout access as the select.
				try ( final Reader reader = MQLCommands.getCommandRunner(this.enoviaConnection).run(
						new RunMQLCommand("print bus $1 select $2 dump tcl",Lists.newArrayList(id, "current.access[checkout]") )
						) ) {
					result = IOUtils.toString(reader);
				} catch (final Exception e) {
					throw new IllegalStateException("Cannot verify the checkout status of bus '" + type + "[" + id + "]'");
				}
				break;
			case PHYSICALID:
				// The three "*" arguments match any type, name and revision, so only the
				// physicalId condition narrows the result.
				try ( final Reader reader = MQLCommands.getCommandRunner(this.enoviaConnection).run(
						new RunMQLCommand("temp query bus $1 $2 $3 where physicalId==$4 select $5 dump tcl",Lists.newArrayList("*", "*", "*", id, "current.access[checkout]") )
						) ) {
					result = IOUtils.toString(reader);
				} catch (final Exception e) {
					throw new IllegalStateException("Cannot verify the checkout status of bus '" + type + "[" + id + "]'");
				}
				break;
			default :
				// An empty result contains no "{FALSE}", so this branch would report checkout as
				// allowed.
				result = "";
				break;
		}
		return !StringUtils.containsIgnoreCase(result, "{FALSE}");
	}

	/**
	 * Mirrors handleBusinessObjects with a relationship query. Visible relationships are never
	 * given a checkout check and are always reported with checkout false.
	 */
	private void handleRelationships(final List<Pair<IdType, String>> page, final Queue<Payload> resultQueue) {
		if ( !Iterables.any(page, WELL_FORMED_ID) ) {
			addNotVisible(page, resultQueue, ObjectType.RELATIONSHIP);
			return;
		}
		final String whereClause = createWhereClause(page);

		if ( logger.isVerboseEnabled() ) {
			logger.verbose("Making a relationship security query with where clause '{}' and selects '{}'", whereClause, Joiner.on("', '").join(this.getSelectables(page)));
		}

		final RelationshipQuery query = new RelationshipQuery();
		if ( !Iterables.isEmpty(this.getSecurityStatusCommand.getVaults()) ) {
			query.setVaultPattern(Joiner.on(", ").join(this.getSecurityStatusCommand.getVaults()));
		}
		query.setWhereExpression(createWhereClause(page));

		final List<String> selectables = Lists.newArrayList(getSelectables(page));
		RelationshipQueryIterator queryIterator;
		try {
			queryIterator = query.getIterator(this.enoviaConnection.getContext(), new StringList(selectables.toArray(new String[0])), Shorts.checkedCast(page.size()));
			this.enoviaConnection.clearClientTasks(logger);
		} catch (final matrix.util.MatrixException e) {
			resultQueue.add(new Payload(e));
			return;
		}

		final Set<String> visiblePhysicalIds = Sets.newHashSet();

		if ( queryIterator.hasNext() ) {
			final RelationshipWithSelectList relationshipWithSelectList;

			try {
				relationshipWithSelectList = queryIterator.drainPage();
			} catch (final matrix.util.MatrixException e) {
				queryIterator.close();
				resultQueue.add(new Payload(e));
				return;
			}

			for ( final Iterator<RelationshipWithSelect> relationshipWithSelectIterator = relationshipWithSelectList.iterator(); relationshipWithSelectIterator
					.hasNext();) {
				final RelationshipWithSelect relationshipWithSelect = relationshipWithSelectIterator.next();
				final Map<String, ? extends Iterable<String>> moMetas = MatrixObjectHelper.index(relationshipWithSelect.getSelectKeys(), relationshipWithSelect.getSelectValues(),
						false,
						MatrixObjectHelper.MATRIX_KEY_2_CV_KEY);
				if ( logger.isVerboseEnabled() ) {
					logger.verbose("Found the following mo meta names '{}'", Joiner.on("', '").join(moMetas.keySet()));
				}

				for ( final Iterable<String> physicalIds : moMetas.values() ) {
					if ( !Iterables.isEmpty(physicalIds) ) {
						Iterables.addAll(visiblePhysicalIds, physicalIds);
					}
				}
			}

			try {
				queryIterator.nextPage();
			} catch (final matrix.util.MatrixException e) {
				queryIterator.close();
				resultQueue.add(new Payload(e));
				return;
			}
		}

		queryIterator.close();

		for ( final Pair<IdType, String> physicalId : page ) {
			if ( visiblePhysicalIds.contains(physicalId.getValue1()) ) {
				resultQueue.add(new Payload(physicalId.getValue0(), physicalId.getValue1(), true, false,
						ObjectType.RELATIONSHIP));
			} else {
				resultQueue.add(new Payload(physicalId.getValue0(), physicalId.getValue1(), false, false,
						ObjectType.RELATIONSHIP));
			}
		}
	}

	/**
	 * Collects the distinct where-clause names used in the page and stops early once every IdType
	 * has been seen. A page holding only ids gives {"id"}, and a mixed page gives {"id",
	 * "physicalid"}.
	 */
	private Collection<String> getSelectables(final Iterable<Pair<IdType, String>> page) {
		final Set<String> selectables = Sets.newHashSet();

		for ( final Pair<IdType, String> pair : page ) {
			if ( !selectables.contains(pair.getValue0().whereClauseName) ) {
				selectables.add(pair.getValue0().whereClauseName);
			}
			if ( selectables.size() == IdType.values().length ) {
				break;
			}
		}

		return selectables;
	}

	/**
	 * Queues a not-visible, no-checkout status for every id without touching the server.
	 */
	private static void addNotVisible(final List<Pair<IdType, String>> page, final Queue<Payload> resultQueue, final ObjectType objectType) {
		for ( final Pair<IdType, String> id : page ) {
			resultQueue.add(new Payload(id.getValue0(), id.getValue1(), false, false, objectType));
		}
	}

	private String createWhereClause(final Iterable<Pair<IdType, String>> page) {
		final StringBuilder whereClause = new StringBuilder();
		whereClause.append("(").append(Joiner.on(" OR ").join(
				Iterables.transform(Iterables.filter(page, WELL_FORMED_ID), new Function<Pair<IdType, String>, String>() {

					@Override
					public String apply(final Pair<IdType, String> input) {
						return new StringBuilder(input.getValue0().whereClauseName).append("==")
								.append(input.getValue1())
								.toString();
					}
				}))).append(")");

		return whereClause.toString();
	}

	/**
	 * Prints the pattern and "{FALSE}" checks on sample values. Traced through the code, it prints
	 * ID MATCH, ID FOUND, PHYSICAL_ID MATCH, PHYSICAL_ID FOUND, then false and true.
	 */
	public static void main(final String[] args) {
		if ( ID_VALIDATION_PATTERN.matcher("6568.15362.63484.33496").matches() ) {
			System.out.println("ID MATCH");
		}
		if ( ID_VALIDATION_PATTERN.matcher("6568.15362.63484.33496").find() ) {
			System.out.println("ID FOUND");
		}

		if ( PHYSICAL_ID_VALIDATION_PATTERN.matcher("4C4F4F5000000DB85448BE1C000010D1").matches() ) {
			System.out.println("PHYSICAL_ID MATCH");
		}
		if ( PHYSICAL_ID_VALIDATION_PATTERN.matcher("4C4F4F5000000DB85448BE1C000010D1").find() ) {
			System.out.println("PHYSICAL_ID FOUND");
		}

		System.out.println(StringUtils.containsIgnoreCase("{{{TRUE}}}", "{FALSE}"));
		System.out.println(StringUtils.containsIgnoreCase("{{{FALSE}}}", "{FALSE}"));

	}

}
