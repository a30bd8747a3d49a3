/*
 * Streams ENOVIA business objects or relationships as command results. Each query method opens a
 * SafeQueryIterator through the metadata connection factory and pairs it with a loader that turns
 * each raw "with select" row into a container object. It wraps both in a private closable command
 * result. Callers pull items with hasNext()/next() and then pass the result to markAsClosed, which
 * closes the loader and then the iterator. The business-object path also fetches an FCS helper
 * from the file connection factory before running the query, and hands that helper to its loader.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.client.command.ClosableCommandResult;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FcsConfiguration;
import com.dalvaza.enovia.api.container.MatrixObject;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.Relationship;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Throwables;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

/**
 * Command result factory for synchro extractor
 */
public class EnoviaV6R2012xOrHigherSynchroCommandResultFactory
    extends AbstractMatrixObjectCommandResultFactory {

  private static final LoggerWrapper logger =
      FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnoviaV6R2012xOrHigherSynchroCommandResultFactory.class);

  /**
   * Runs both kinds of query and is also handed to each loader, so loaders read through the same
   * metadata connection source.
   */
  private final AbstractEnoviaConnectionFactory metaDataConnectionFactory;
  /**
   * Used here only to obtain the FCS helper for business-object loading; relationship queries
   * never touch it.
   */
  private final AbstractEnoviaConnectionFactory fileConnectionFactory;

  private final EnoviaServerVersion enoviaServerVersion;
  private final FcsConfiguration fcsConfiguration;
  private final String userDefaultSite;
  /**
   * Passed as the vault argument to both the business-object and relationship query calls.
   */
  private final String vault;
  private final String tenant;

  public EnoviaV6R2012xOrHigherSynchroCommandResultFactory(AbstractEnoviaConnectionFactory metaDataConnectionFactory,
      AbstractEnoviaConnectionFactory fileConnectionFactory,
      EnoviaServerVersion enoviaServerVersion, FcsConfiguration fcsConfiguration, String userDefaultSite,
      String vault, String tenant) {
    this.metaDataConnectionFactory = metaDataConnectionFactory;
    this.fileConnectionFactory = fileConnectionFactory;
    this.enoviaServerVersion = enoviaServerVersion;
    this.fcsConfiguration = fcsConfiguration;
    this.userDefaultSite = userDefaultSite;
    this.vault = vault;
    this.tenant = tenant;
  }

  @Override
  public CommandResult<BusinessObject> getBusinessObjects(BusinessObjectTypeQuery query, String namePattern,
      String revisionPattern, String currentPattern, int batchSize) {
    // The helper is fetched before the query runs, so a failure here leaves no query iterator open
    // that would need closing.
    FCSHelper fcsHelper;
    try {
      fcsHelper = fileConnectionFactory.getFCSHelper(getClass());
    } catch (Exception e) {
      logger.error("Failed to get FcsHelper for query '{}'", e, query.getName());
      // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones in a
      // RuntimeException, so callers only ever see an unchecked exception after the error is
      // logged.
      throw Throwables.propagate(e);
    }

    SafeQueryIterator iterator;
    try {
      iterator = metaDataConnectionFactory.runBusinessObjectQuery(getClass(), query, vault, currentPattern, batchSize);
    } catch (Exception e) {
      logger.error("Failed to get business object query iterator on type '{}'", e, query.getName());
      throw Throwables.propagate(e);
    }

    // This resolves to the BusinessObjectLoader constructor; the object type given must match the
    // loader, because next() chooses the loader by objectType.
    return new ENOVIAQueryIteratorCommandResult<>(ObjectType.BUSINESS_OBJECT,
            new BusinessObjectLoader(namePattern, query, revisionPattern, enoviaServerVersion, fcsConfiguration, fcsHelper,
                metaDataConnectionFactory),
                iterator, query);
  }

  @Override
  public CommandResult<Relationship> getRelationships(RelationshipTypeQuery query, String namePattern,
      String currentPattern, int batchSize) {
    SafeQueryIterator iterator;
    try {
      iterator = metaDataConnectionFactory.runRelationshipQuery(getClass(), query, vault, currentPattern, batchSize);
    } catch (Exception e) {
      logger.error("Failed to get business object query iterator on type '{}'", e, query.getName());
      throw Throwables.propagate(e);
    }

    // Resolves to the RelationshipLoader constructor; no FCS helper is needed on this path.
    return new ENOVIAQueryIteratorCommandResult<>(ObjectType.RELATIONSHIP,
            new RelationshipLoader(query, namePattern, enoviaServerVersion, metaDataConnectionFactory),
            iterator, query);
  }

  @Override
  public <R extends Serializable> void markAsClosed(CommandResult<R> commandResult) {
    // Results of other implementations are logged and left as they are rather than rejected with
    // an exception.
    if (!(commandResult instanceof ClosableCommandResult)) {
      logger.warn("Attempted to close a command result which is not closeable: " + commandResult.getClass().getSimpleName());
      return;
    }

    ClosableCommandResult closable = ClosableCommandResult.class.cast(commandResult);
    try {
      closable.close();
    } catch (Exception e) {
      logger.error("Cannot close command result : '{}'", e, commandResult);
      // A close failure, possibly carrying suppressed exceptions from several close steps, is
      // logged with the result's toString() and rethrown unchecked.
      throw com.google.common.base.Throwables.propagate(e);
    }
  }

  /**
   * Does nothing; query iterators are released only through markAsClosed.
   */
  @Override
  public void cancel() {

  }

  /**
   * CommandResult for ENOVIA iterator
   * @param <O> object with select type
   * @param <OL> Object with select List
   * @param <T> Type class
   * @param <Q> TypeQuery class
   * @param <MO> Matrix Object
   */
  private static class ENOVIAQueryIteratorCommandResult<O, OL, T extends Type<T>, Q extends TypeQuery<T, Q>, MO extends MatrixObject<T, Q>>
      implements ClosableCommandResult<MO> {
    private static final LoggerWrapper logger =
        FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ENOVIAQueryIteratorCommandResult.class);

    /**
     * Selects which loader next() uses and how rows are cast; exactly one of the two loader fields
     * is non-null, fixed by the constructor overload.
     */
    private final ObjectType objectType;
    private final BusinessObjectLoader businessObjectLoader;
    private final RelationshipLoader relationshipLoader;
    private final SafeQueryIterator<O, OL> iterator;
    /**
     * Incremented once per row whose loading fails in next(); iterator failures in hasNext() or
     * next() are not counted.
     */
    private final AtomicLong errorCount = new AtomicLong(0);
    private final Q query;
    /**
     * Once true, hasNext() reports no more items and next() throws, so no call reaches an iterator
     * that has been closed.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Create a command result for relationship iterator
     */
    private ENOVIAQueryIteratorCommandResult(ObjectType objectType,
        RelationshipLoader relationshipLoader,
        SafeQueryIterator<O, OL> relationshipIterator,
        Q query) {
      this.objectType = objectType;
      // The null marks the absent loader; close() tests each loader for null and skips the missing
      // one.
      this.businessObjectLoader = null;
      this.relationshipLoader = relationshipLoader;
      this.query = query;
      this.iterator = relationshipIterator;
    }

    /**
     * Create a command result for business object iterator
     */
    private ENOVIAQueryIteratorCommandResult(ObjectType objectType,
        BusinessObjectLoader businessObjectLoader,
        SafeQueryIterator<O, OL> businessObjectlIterator,
        Q query) {
      this.objectType = objectType;
      this.businessObjectLoader = businessObjectLoader;
      this.relationshipLoader = null;
      this.query = query;
      this.iterator = businessObjectlIterator;
    }

    @Override
    public boolean hasNext(long timeout, TimeUnit timeUnit)
        throws TimeoutException, InterruptedException {
      // Only the untimed hasNext() is supported; callers needing a timeout get an
      // UnsupportedOperationException.
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext() {
      // After close this reports exhaustion instead of querying the closed iterator.
      if(closed.get()) {
        return false;
      }

      try {
        boolean res = iterator.hasNext();
        if (logger.isVerboseEnabled()) {
          logger.verbose("[{}] ENOVIA iterator on type '{}' returned hasNext()={}", objectType, query.getName(), res);
        }
        return res;
      } catch (Exception e) {
        // Logged with a type and query-name prefix before being rethrown unchecked.
        error("Failed to run hasNext() on ENOVIA iterator", e);
        throw Throwables.propagate(e);
      }
    }

    @Override
    public MO next() {
      if(closed.get()) {
        throw new IllegalStateException("CommandResult is closed");
      }

      Object obj;
      try {
        // Kept as Object because the iterator yields BusinessObjectWithSelect or
        // RelationshipWithSelect rows depending on objectType; the branches below cast
        // accordingly.
        obj = iterator.next();
      } catch (Exception e) {
        error("Failed to run next() on ENOVIA query iterator", e);
        throw Throwables.propagate(e);
      }

      if (objectType == ObjectType.BUSINESS_OBJECT) {
        try {
          BusinessObject res = (BusinessObject) businessObjectLoader.load((BusinessObjectWithSelect) obj);
          // Unchecked cast: MO is trusted to match the loader's output type chosen by the factory
          // method.
          return (MO) res;
        } catch (Exception e) {
          error("Failed to load business object with id '{}'", e, ((BusinessObjectWithSelect)obj).getObjectId());
          errorCount.incrementAndGet();
          // The row has already been taken from the iterator, so a caller that catches this
          // exception and calls next() again gets the following row.
          throw new IllegalStateException("Failed to load business object with name '" + ((BusinessObjectWithSelect)obj).getName() + "'", e);
        }
      } else if (objectType == ObjectType.RELATIONSHIP) {
        try {
          Relationship res = relationshipLoader.load((RelationshipWithSelect) obj);
          return (MO) res;
        } catch (Exception e) {
          error("Failed to load relationship with name '{}'", e, ((RelationshipWithSelect)obj).getName());
          errorCount.incrementAndGet();
          throw new IllegalStateException("Failed to load relationship with name '" + ((RelationshipWithSelect)obj).getName() + "'", e);
        }
      } else {
        // The factory methods only pass BUSINESS_OBJECT or RELATIONSHIP, so this branch is reached
        // only if another object type is supplied.
        throw new IllegalStateException("Object type '" + objectType + "' not supported");
      }
    }

    @Override
    public String getStatus() {
      // This result reports no status text.
      return null;
    }

    @Override
    public void close() throws Exception {
      // A second close is only logged, so markAsClosed may be called more than once without error.
      if(closed.get()) {
        logger.warn("Trying to close a commandresult that is already closed");
        return;
      }
      // The first MatrixException becomes the one thrown and later ones are attached as
      // suppressed, so every close step still runs. For example, if the loader fails with A and
      // the iterator with B, A is thrown with B suppressed.
      MatrixException errors = null;

      boolean verbose = logger.isVerboseEnabled();

      if(verbose) {
        logger.verbose("Closing matrix object command result");
      }

      // Close business object loader
      if(businessObjectLoader != null) {
        if(verbose) {
          logger.verbose("Closing BusinessObject command result with iterator '{}'", iterator);
        }
        try {
          businessObjectLoader.close();
        } catch (MatrixException e) {
          errors = e;
        }
      }

      // Close relationship loader
      if(relationshipLoader != null) {
        if(verbose) {
          logger.verbose("Closing Relationship command result with iterator '{}'", iterator);
        }
        try {
          relationshipLoader.close();
        } catch (MatrixException e) {
          if(errors == null) {
            errors = e;
          } else {
            errors.addSuppressed(e);
          }
        }
      }

      // Close iterator
      if(verbose) {
        logger.verbose("Closing matrix object iterator");
      }
      try {
        iterator.close();
      } catch (MatrixException e) {
        if(errors == null) {
          errors = e;
        } else {
          errors.addSuppressed(e);
        }
      }

      // Set even when a step failed, so a failed close is not retried and hasNext() returns false
      // from then on.
      closed.set(true);

      if(errors != null) {
        throw errors;
      }
    }

    /**
     * Builds a prefix such as "[BusinessObject(Part)] : " in front of the message; args fill the
     * message's {} placeholders in order.
     */
    private void error(String message, Throwable cause, Object... args) {
      String objectTypeName;
      if (objectType == ObjectType.BUSINESS_OBJECT) {
        objectTypeName = "BusinessObject";
      } else if (objectType == ObjectType.RELATIONSHIP) {
        objectTypeName = "Relationship";
      } else {
        // For any other object type the enum constant name is used as the label.
        objectTypeName = objectType.name();
      }
      logger.error("[" + objectTypeName + "(" + query.getName() + ")] : " + message, cause, args);
    }

    @Override
    public String toString() {
      // Produces text such as "BusinessObject(Part)", which is what markAsClosed logs when closing
      // fails.
      if (objectType == ObjectType.BUSINESS_OBJECT) {
        return new StringBuilder("BusinessObject").append("(")
            .append(query.getName()).append(")").toString();
      } else if (objectType == ObjectType.RELATIONSHIP) {
        return new StringBuilder("Relationship").append("(")
            .append(query.getName()).append(")").toString();
      } else {
        return query.getName();
      }
    }

    /**
     * @return les types d'objets gérés par la command result
     */
    public String getResultType() {
      // The null check comes first so that a missing object type gives a descriptive string
      // instead of an exception.
      if (objectType == null ) {
        return "unknown(object type is null)";
      }
      if (objectType == ObjectType.BUSINESS_OBJECT) {
        return BusinessObject.class.getName();
      } else if (objectType == ObjectType.RELATIONSHIP) {
        return Relationship.class.getName();
      } else {
        // Unsupported object types are reported as text rather than by throwing, unlike next().
        return "unknown(objectType='" + objectType + "')";
      }
    }
  }
}
