/*
 * Streams Enovia business objects and relationships from server-side queries on a thread pool, one
 * producer command result per query. Each get call builds a producer, hands it to the executor,
 * prunes producers that have ended from the matching set and then registers the new one. A
 * producer opens its query iterator in onStart, drains one page per produce call, and converts
 * each raw select row into a domain object with a loader in transform; closeConnection releases
 * the loader, iterator and, for business objects, the FCS helper. markAsClosed and cancel work on
 * the same two sets that registration fills.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.Cancelable;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.error.EnoviaErrorCodes;
import com.dalvaza.enovia.api.error.EnoviaException;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;

public class EnoviaV6R2012xOrHigherCommandResultFactory extends AbstractMatrixObjectCommandResultFactory implements Cancelable {

	/**
	 * Static, so all factories and both producer kinds share this one logger.
	 */
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnoviaV6R2012xOrHigherCommandResultFactory.class);

	/**
	 * Runs the business object and relationship queries in each producer's onStart; the file
	 * factory is handed to the FCS helper and to the relationship loader instead.
	 */
	private final AbstractEnoviaConnectionFactory metaDataConnectionFactory;
	private final AbstractEnoviaConnectionFactory fileConnectionFactory;
	private final EnoviaServerVersion enoviaServerVersion;
	private final FcsConfiguration fcsConfiguration;
	private final Executor threadPool;
	/**
	 * Hash sets rely on the producers' equals and hashCode, which use only the outer factory and
	 * the thread key. Registration prunes them and cancel reads them.
	 */
	private final Collection<AbstractProducerCommandResult<BusinessObject, BusinessObjectWithSelect>> businessObjectProducers = Sets.newHashSet();
	private final Collection<AbstractProducerCommandResult<Relationship, RelationshipWithSelect>> relationshipProducers = Sets.newHashSet();
	/**
	 * Incremented atomically in each producer constructor and appended to its thread key, so no
	 * two producers of one factory get the same key.
	 */
	private final AtomicInteger producerSequence = new AtomicInteger(0);
	private final String vault;

	public EnoviaV6R2012xOrHigherCommandResultFactory(AbstractEnoviaConnectionFactory metaDataConnectionFactory, 
			AbstractEnoviaConnectionFactory fileConnectionFactory, 
			EnoviaServerVersion enoviaServerVersion,
			FcsConfiguration fcsConfiguration,
			Executor threadPool, 
			String metaDataName, 
			String vault, 
			String fileName) {
		super();
		this.metaDataConnectionFactory = metaDataConnectionFactory;
		this.fileConnectionFactory = fileConnectionFactory;
		this.enoviaServerVersion = enoviaServerVersion;
		this.fcsConfiguration = fcsConfiguration;
		this.threadPool = threadPool;
		this.vault = vault;
	}

	/**
	 * The try covers only building the producer and submitting it to the executor, because reading
	 * happens later on a pool thread. The message joins the query's selectables with "', '", so
	 * selectables a and b are shown as 'a', 'b'.
	 */
	@Override
	public CommandResult<BusinessObject> getBusinessObjects(BusinessObjectTypeQuery query, String source, String name, String orderBy, int pageSize) {
		try {
			return getBusinessObjectCommandResult(query, source, name, orderBy, pageSize);
		} catch (Throwable e) {
			throw new EnoviaException("An error has occured while execting business object query on type '" + query.getName() + 
					"' with selectables '" + Joiner.on("', '").join(Iterables.transform(query.getSelectables(), Selectables.TO_QUERY_STRING)) + "'", 
					EnoviaErrorCodes.FailedToGetBusinessObjects(query, orderBy), e); 
		} 

	}

	@Override
	public CommandResult<Relationship> getRelationships(RelationshipTypeQuery query, String source, String orderBy, int pageSize) {
		try {
			return getRelationshipCommandResult(query, source, orderBy, pageSize);
		} catch (Throwable e) {
			throw new EnoviaException("An error has occured while execting relationship query on type '" + query.getName() + 
					"' with selectables '" + Joiner.on("', '").join(Iterables.transform(query.getSelectables(), Selectables.TO_QUERY_STRING)) + "'", 
					EnoviaErrorCodes.FailedToGetRelationships(query, orderBy), e); 
		}
	}

	/**
	 * The producer starts running as soon as it is registered, so the caller gets a result that
	 * may already be filling.
	 */
	private CommandResult<BusinessObject> getBusinessObjectCommandResult(BusinessObjectTypeQuery query, String source, String name, String orderBy, int pageSize) {		
		EnoviaBusinessObjectProducerCommandResult result = new EnoviaBusinessObjectProducerCommandResult(this, query, source, name, vault, orderBy, pageSize);
		registerProducer(result);
		return result;
	}

	private CommandResult<Relationship> getRelationshipCommandResult(RelationshipTypeQuery query, String source, String orderBy, int pageSize) {		
		EnoviaRelationshipProducerCommandResult result = new EnoviaRelationshipProducerCommandResult(this, query, source, vault, orderBy, pageSize);
		registerProducer(result);
		return result;
	}

	/**
	 * Removal goes through equals, so only the producer with the same thread key is dropped;
	 * results of any other type are ignored.
	 */
	@Override
	public <R extends Serializable> void markAsClosed(CommandResult<R> result) {
		if (result instanceof EnoviaBusinessObjectProducerCommandResult) {
			businessObjectProducers.remove(result);
		} else if (result instanceof EnoviaRelationshipProducerCommandResult) {
			relationshipProducers.remove(result);
		}
	}

	/**
	 * Submission comes first, so even if pruning below failed the query would already be running.
	 * Ended producers are gathered into separate lists and removed afterwards, because removing
	 * from a HashSet while iterating over it would throw ConcurrentModificationException.
	 */
	private void registerProducer(AbstractProducerCommandResult<?, ?> result) {
		threadPool.execute(result);  

		Collection<AbstractProducerCommandResult<?,?>> endedBusinessObjects = Lists.newArrayList();
		Collection<AbstractProducerCommandResult<?,?>> endedRelationships = Lists.newArrayList();

		for (AbstractProducerCommandResult<?,?> producer : businessObjectProducers) {
			if (producer.isEnded()) {
				endedBusinessObjects.add(producer);
			}
		}

		for (AbstractProducerCommandResult<?,?> producer : relationshipProducers) {
			if (producer.isEnded()) {
				endedRelationships.add(producer);
			}
		}


		businessObjectProducers.removeAll(endedBusinessObjects);
		relationshipProducers.removeAll(endedRelationships);

		// The new producer is added only after pruning, so it stays registered even if it has
		// already ended on its pool thread.
		if (result instanceof EnoviaBusinessObjectProducerCommandResult)
			businessObjectProducers.add((EnoviaBusinessObjectProducerCommandResult) result);
		if (result instanceof EnoviaRelationshipProducerCommandResult)
			relationshipProducers.add((EnoviaRelationshipProducerCommandResult) result);

	}

	/**
	 * Asks every producer that has not ended to cancel, then waits in a loop until none of them
	 * reports running.
	 */
	@Override
	public void cancel() {

		// Producers that have already ended are skipped, so cancel is not sent to them again.
		for (AbstractProducerCommandResult<BusinessObject, BusinessObjectWithSelect> result : businessObjectProducers) {
			if (!result.isEnded()) {
				if (logger.isInfoEnabled()) logger.info("Canceling businessobject producer thread '{}'", result.getThreadName());
				result.cancel();
			}
		}

		for (AbstractProducerCommandResult<Relationship, RelationshipWithSelect> result : relationshipProducers) {
			if (!result.isEnded()) {
				if (logger.isInfoEnabled()) logger.info("Canceling relationship producer thread '{}'", result.getThreadName());
				result.cancel();
			}
		}

		List<String> runningBusinessObjects = Lists.newArrayList();
		List<String> runningRelationships = Lists.newArrayList();

		do {
			// Rebuild the running lists on every pass so the loop ends once all producers stopped
			runningBusinessObjects.clear();
			runningRelationships.clear();

			for (AbstractProducerCommandResult<BusinessObject, BusinessObjectWithSelect> result : businessObjectProducers) {
				if (result.isRunning()) {
					runningBusinessObjects.add(result.getThreadName());
				}
			}

			for (AbstractProducerCommandResult<Relationship, RelationshipWithSelect> result : relationshipProducers) {
				if (result.isRunning()) {
					runningRelationships.add(result.getThreadName());
				}
			}


			// Logged on every pass, and the loop has no pause, so while a producer keeps running
			// these lines repeat until it stops.
			if (CollectionUtils.isNotEmpty(runningBusinessObjects)) {
				logger.info("The following businessobject producers '{}' are still running", Joiner.on("', '").join(runningBusinessObjects));
			}


			if (CollectionUtils.isNotEmpty(runningRelationships)) {
				logger.info("The following relationship producers '{}' are still running", Joiner.on("', '").join(runningRelationships));
			}

		} while (CollectionUtils.isNotEmpty(runningBusinessObjects)  || CollectionUtils.isNotEmpty(runningRelationships));  
	}



	/**
	 * Reads one business object type query page by page and turns each row into a BusinessObject
	 * through a BusinessObjectLoader, tracking how many were converted for status reports.
	 */
	private class EnoviaBusinessObjectProducerCommandResult extends AbstractProducerCommandResult<BusinessObject, BusinessObjectWithSelect> {

		private final BusinessObjectTypeQuery indexedBusinessObjectType;

		private final BusinessObjectLoader businessObjectLoader;

		/**
		 * Set together with error when draining or advancing a page fails; checkError reads both
		 * during cancelProduction.
		 */
		private final AtomicBoolean onError = new AtomicBoolean(false);
		private final Collection<String> requiredBusinessObjectBasics = Sets.newHashSet(); 
		/**
		 * Counts only successful transforms; the status percentage is based on it.
		 */
		private final AtomicInteger pushCount = new AtomicInteger(0);
		private final String threadKey;
		private final String vault;
		private final String orderBy;
		private final int pageSize;

		/**
		 * Lets closeConnection do its work once. It is set only after everything has closed, so a
		 * close that throws leaves it false and a later call tries again.
		 */
		private final AtomicBoolean connectionReturned = new AtomicBoolean(false);

		/**
		 * Null when the query's file indexation mode is NONE; closeConnection then skips it.
		 */
		private FCSHelper fcsHelper;
		private Throwable error;
		/**
		 * Stays null until onStart runs, so getProducerStatus and produce require onStart to have
		 * run first.
		 */
		private SafeQueryIterator<BusinessObjectWithSelect, BusinessObjectWithSelectList> iterator = null;

		public EnoviaBusinessObjectProducerCommandResult(
				AbstractMatrixObjectCommandResultFactory factory,
				BusinessObjectTypeQuery indexedBusinessObjectType,
				String source,
				String name,
				String vault,
				String orderBy,
				int pageSize
				) {

			super(factory, pageSize);
			this.indexedBusinessObjectType = indexedBusinessObjectType;
			this.vault = vault;
			this.orderBy = orderBy;
			this.pageSize = pageSize;

			Iterables.addAll(requiredBusinessObjectBasics, Selectables.getBusinessObjectInstanceRequiredBasicNames(enoviaServerVersion));



			// equals and hashCode use only the outer factory and this key. The sequence number keeps
			// two producers for the same type created at the same displayed time apart.
			threadKey = indexedBusinessObjectType.getName()  + '-' + DateTimeWrapper.now().print(new DateTimeDisplay()) + '-' + producerSequence.incrementAndGet();

			// An FCS helper on the file connection factory is only built when files are indexed
			// for this type.
			if (indexedBusinessObjectType.getFileIndexationMode() != FileIndexationMode.NONE) {
				fcsHelper = new FCSHelper(fileConnectionFactory, this.getClass());
			} else {
				fcsHelper = null;
			}

			businessObjectLoader = new BusinessObjectLoader(source, this.indexedBusinessObjectType, name, enoviaServerVersion, fcsConfiguration, fcsHelper, metaDataConnectionFactory);

		}

		@Override
		public void onStart() throws Exception {
			// The page size given to the factory is also the size of each page that produce
			// drains.
			iterator = metaDataConnectionFactory.runBusinessObjectQuery(this.getClass(), indexedBusinessObjectType, vault, orderBy, pageSize);

		} 

		/**
		 * Each call returns one page of rows. It returns an empty list when the iterator is
		 * exhausted, after calling finish, and also when draining or advancing fails.
		 */
		@Override
		public Iterable<BusinessObjectWithSelect> produce() throws Exception {

			if (iterator.hasNext()) {
				BusinessObjectWithSelectList page;
				try {
					page = iterator.drainPage();
				} catch (MatrixException e) {
					// The failure is recorded and the connection closed, but finish is not called
					// here; the recorded error surfaces when cancelProduction calls checkError.
					error("Matrix Error while draining page",  e);
					onError.set(true);
					error = e;
					closeConnection();
					return Collections.emptyList();
				}

				List<BusinessObjectWithSelect> results = Lists.newArrayList();
				// isEnded is checked for each row, so a producer that ends while copying stops
				// adding the rest of the page.
				for (Object select : page) {
					if (!isEnded()) {
						results.add((BusinessObjectWithSelect) select);
					}
				}

				// Advancing after the copy makes the next produce call drain the following page.
				try {
					iterator.nextPage();
				} catch (MatrixException e) {
					error("An error has occured while calling nextPage on iterator", e);
					onError.set(true);
					error = e;
					closeConnection();
					return Collections.emptyList();
				}

				return results;

			} else {
				finish();
				if (isVerboseEnabled()) verbose("Iterator has ran to end");
			}					

			return Collections.emptyList();
		}

		/**
		 * Closing comes before checkError so resources are released even when a recorded failure
		 * is rethrown. The cause is attached only if an error object was kept.
		 */
		@Override
		protected void cancelProduction() throws Exception {
			closeConnection();
			checkError();
		}

		private void checkError() {
			if (onError.get()) {
				if (error != null)  throw new EnoviaException("Failed to get business objects", EnoviaErrorCodes.FailedToGetBusinessObjects(indexedBusinessObjectType, null), error);
				throw new EnoviaException("Failed to get business objects", EnoviaErrorCodes.FailedToGetBusinessObjects(indexedBusinessObjectType, null));
			}
		}

		/**
		 * The loader is closed after every single load, even a failed one; pushCount grows only
		 * when the load succeeds.
		 */
		@Override
		protected BusinessObject transform(BusinessObjectWithSelect select) throws Exception {
			BusinessObject obj;
			try {
				obj = businessObjectLoader.load(select);
				pushCount.incrementAndGet();
			} finally {
				businessObjectLoader.close();
			}

			return obj;
		}

		/**
		 * Closing order is loader, iterator, a short pause, then the FCS helper. A loader failure
		 * is only logged, while iterator or helper failures become IllegalStateException and leave
		 * connectionReturned false.
		 */
		private void closeConnection() {

			if (connectionReturned.get()) {
				return;
			}

			try { 
				businessObjectLoader.close();		
			} catch (MatrixException e) {
				logger.error("Failed to close business object loader", e);
			}

			if (iterator != null) {
				try {
					iterator.close();
				} catch(Throwable e) {
					throw new IllegalStateException("Failed to close iterator", e);
				}
			}

			// A 300 ms pause between closing the iterator and the FCS helper; an interrupt ends it
			// early and is otherwise ignored.
			try { TimeUnit.MILLISECONDS.sleep(300);} catch (InterruptedException e1) {}

			if (fcsHelper != null) {
				try { 
					fcsHelper.close();
				} catch (Exception e) {
					throw new IllegalStateException("Failed to close FCSHelper", e);
				}
			}

			connectionReturned.set(true);
		}

		/**
		 * The percentage is truncated by intValue. With 25 pushed out of 200 it is 12.5, shown as
		 * "[BusinessObject(T)] Status : 25/200 (12%)"; with a total of 0 the percentage is
		 * reported as 100.
		 */
		@Override
		protected String getProducerStatus() {
			String percent;
			if (iterator.getTotalCount() > 0) {
				percent = new Double(pushCount.get() * 100.0 / iterator.getTotalCount()).intValue() + "";
			} else {
				percent = "100";
			}

			return new StringBuilder("[")
					.append(getThreadName())
					.append("] Status : ")
					.append(pushCount.get())
					.append("/")
					.append(iterator.getTotalCount())
					.append(" (")
					.append(percent)
					.append("%)")
					.toString();
		}

		/**
		 * Built only from the type name, so two producers for the same type share a thread name;
		 * they are told apart by threadKey.
		 */
		@Override
		protected String getThreadName() {
			return new StringBuilder()
					.append("BusinessObject(")
					.append(indexedBusinessObjectType.getName())
					.append(")")
					.toString();
		}

		/**
		 * Uses the same two fields as equals, so equal producers always hash alike in the outer
		 * sets.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((threadKey == null) ? 0 : threadKey.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Exact class comparison keeps a business object producer from ever equalling a
			// relationship producer.
			if (getClass() != obj.getClass()) {
				return false;
			}
			EnoviaBusinessObjectProducerCommandResult other = (EnoviaBusinessObjectProducerCommandResult) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (threadKey == null) {
				if (other.threadKey != null) {
					return false;
				}
			} else if (!threadKey.equals(other.threadKey)) {
				return false;
			}
			return true;
		}

		private EnoviaV6R2012xOrHigherCommandResultFactory getOuterType() {
			return EnoviaV6R2012xOrHigherCommandResultFactory.this;
		}

		/**
		 * Safe to call after cancelProduction or an error close, because connectionReturned makes
		 * the second close return at once.
		 */
		@Override
		protected void onStop() throws Exception {
			closeConnection();
		}

		public String getResultType() {
			return BusinessObject.class.getName();
		}
	}

	/**
	 * Reads one relationship type query page by page and turns each row into a Relationship
	 * through a RelationshipLoader. It uses no FCS helper and, unlike the business object
	 * producer, calls finish right after a paging failure.
	 */
	private class EnoviaRelationshipProducerCommandResult extends AbstractProducerCommandResult<Relationship, RelationshipWithSelect> {

		private final RelationshipTypeQuery indexedRelationshipType;
		private final RelationshipLoader loader;
		private final String source;
		private final AtomicBoolean onError = new AtomicBoolean(false);
		private final Collection<String> requiredRelationshipBasics = Sets.newHashSet(); 
		private final AtomicInteger pushCount = new AtomicInteger(0);
		private final String threadKey;
		private final String vault;
		private final String orderBy;
		private final int pageSize;
		/**
		 * Same once-only close guard as the business object producer; it stays false if
		 * closeConnection returns early because the iterator was null.
		 */
		private final AtomicBoolean connectionReturned = new AtomicBoolean(false);

		private Throwable error;
		private SafeQueryIterator<RelationshipWithSelect, RelationshipWithSelectList> iterator = null;

		public EnoviaRelationshipProducerCommandResult(
				AbstractMatrixObjectCommandResultFactory factory,
				RelationshipTypeQuery indexedRelationshipType,
				String source,
				String vault,
				String orderBy,
				int pageSize
				) {

			super(factory, pageSize);
			this.indexedRelationshipType = indexedRelationshipType;
			this.source = source;
			this.vault = vault;
			this.orderBy = orderBy;
			this.pageSize = pageSize;

			Iterables.addAll(requiredRelationshipBasics, Selectables.getRelationshipInstanceRequiredBasicNames(enoviaServerVersion));

			// The "relationship" prefix and the shared sequence keep these keys apart from
			// business object keys in the same factory.
			threadKey = "relationship" + indexedRelationshipType.getName()  + "-" + DateTimeWrapper.now().print(new DateTimeDisplay()) + '-' + producerSequence.incrementAndGet();

			loader = new RelationshipLoader(this.indexedRelationshipType, this.source, enoviaServerVersion, fileConnectionFactory);
		}

		@Override
		public void onStart() throws Exception {
			iterator = metaDataConnectionFactory.runRelationshipQuery(this.getClass(), indexedRelationshipType, vault, orderBy, pageSize);
		} 

		@Override
		public Iterable<RelationshipWithSelect> produce() throws Exception {

			if (iterator.hasNext()) {
				RelationshipWithSelectList page;
				try {
					page = iterator.drainPage();
				} catch (MatrixException e) {
					error("Matrix Error while draining page",  e);
					onError.set(true);
					error = e;
					closeConnection();
					// finish ends this producer at once after the failure; the recorded error is
					// still rethrown by checkError on cancelProduction.
					finish();
					return Collections.emptyList();
				}

				List<RelationshipWithSelect> results = Lists.newArrayList();
				// As with business objects, rows stop being copied once the producer has ended.
				for (Object select : page) {
					if (!isEnded()) {
						results.add((RelationshipWithSelect) select);
					}
				}

				try {
					iterator.nextPage();
				} catch (MatrixException e) {
					error("An error has occured while calling nextPage on iterator", e);
					onError.set(true);
					error = e;
					closeConnection();
					finish();
					return Collections.emptyList();
				}

				return results;

			} else {
				finish();
				if (isVerboseEnabled()) verbose("Iterator has ran to end");
			}					

			return Collections.emptyList();


		}

		/**
		 * Closing first means the iterator and loader are released before a recorded failure is
		 * rethrown.
		 */
		@Override
		protected void cancelProduction() throws Exception {
			closeConnection();
			checkError();

		}

		private void checkError() {
			if (onError.get()) {
				if (error != null)  throw new EnoviaException("Failed to get business objects", EnoviaErrorCodes.FailedToGetRelationships(indexedRelationshipType, null), error);
				throw new EnoviaException("Failed to get business objects", EnoviaErrorCodes.FailedToGetRelationships(indexedRelationshipType, null));
			}
		}

		/**
		 * As with business objects, the loader is closed after every load and pushCount counts
		 * only successes.
		 */
		@Override
		protected Relationship transform(RelationshipWithSelect select) throws Exception {
			Relationship rel;
			try {
				rel = loader.load(select);
				pushCount.incrementAndGet();
			} finally {
				loader.close();
			}

			return rel;
		}

		/**
		 * Only loader failures are logged. A null iterator, meaning onStart never set one, is
		 * logged and ends the close without marking it done, so a later call repeats the loader
		 * close.
		 */
		private void closeConnection() {
			if (connectionReturned.get()) {
				return;
			}

			try { 
				loader.close();		
			} catch (MatrixException e) {
				logger.error("Failed to close relationsip loader", e);
			}		

			if (iterator == null) {
				error("Iterator is null !!!!!");
				return;
			}

			try {
				iterator.close();
			} catch(Exception e) {
				throw new IllegalStateException("Failed to close iterator", e);
			}

			connectionReturned.set(true);
		}

		/**
		 * The total and percentage are left out when the total is 0. For example, 5 pushed gives
		 * "[Relationship(T)] Status : 5", and 30 out of 120 gives "[Relationship(T)] Status :
		 * 30/120(25%)".
		 */
		@Override
		protected String getProducerStatus() {
			StringBuilder builder =  new StringBuilder("[")
			.append(getThreadName())
			.append("] Status : ")
			.append(pushCount.get());

			if (iterator.getTotalCount() > 0) {
				return builder.append("/")
						.append(iterator.getTotalCount())
						.append("(")
						.append(new Double(pushCount.get() * 100.0 / iterator.getTotalCount()).intValue())
						.append("%)")
						.toString();
			}

			return builder.toString();
		}

		@Override
		protected String getThreadName() {
			return new StringBuilder()
			.append("Relationship(")
			.append(indexedRelationshipType.getName())
			.append(")")
			.toString();
		}

		/**
		 * Matches equals on the outer factory and threadKey, like the business object producer.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((threadKey == null) ? 0 : threadKey.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			EnoviaRelationshipProducerCommandResult other = (EnoviaRelationshipProducerCommandResult) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (threadKey == null) {
				if (other.threadKey != null) {
					return false;
				}
			} else if (!threadKey.equals(other.threadKey)) {
				return false;
			}
			return true;
		}

		private EnoviaV6R2012xOrHigherCommandResultFactory getOuterType() {
			return EnoviaV6R2012xOrHigherCommandResultFactory.this;
		}

		/**
		 * Repeated calls are harmless once the connection has been returned.
		 */
		@Override
		protected void onStop() throws Exception {
			closeConnection();
		}

		/**
		 * Reports Relationship's class name, while the business object producer reports
		 * BusinessObject's.
		 */
		public String getResultType() {
			return Relationship.class.getName();
		}


	}



}
