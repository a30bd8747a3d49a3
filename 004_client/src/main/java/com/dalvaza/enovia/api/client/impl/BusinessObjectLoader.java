/*
 * Turns one select result row from the ENOVIA database into a BusinessObject for a given type
 * query. load indexes the row's select keys and values into a map from name to values. It checks
 * that map against the required basics, which the constructor computes once for the server
 * version. It then either rejects the row, returns an object that carries its validation error, or
 * gathers file check-out details through FCSHelper when the query's file indexation mode asks for
 * them. Between calls the loader only reads its fixed fields.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.helper.MatrixObjectHelper;
import com.dalvaza.enovia.api.container.impl.BusinessObject;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.InvalidBasicsException;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.error.InvalidDataModelType;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;

public class BusinessObjectLoader extends AbstractMatrixObjectLoader<BusinessObjectType, BusinessObjectTypeQuery, BusinessObject, BusinessObjectWithSelect> {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(BusinessObjectLoader.class);
    /**
     * Environment flag, read with a default of false. When set, load returns null instead of
     * throwing if required basics are missing and the id itself is absent.
     */
    private static final String BUSINESSOBJECT_INVALID_BASIC_IGNORE_ENVIRONMENT_PROPERTY = "businessobject.invalid.basic.ignore";


    private final BusinessObjectTypeQuery businessObjectTypeQuery;

    private final EnoviaServerVersion enoviaServerVersion;
    /**
     * Names that each row must carry with a non-empty value; filled once in the constructor and
     * only read afterwards.
     */
    private final Collection<String> requiredBusinessObjectBasics = Sets.newHashSet();
    private final String source;

    public BusinessObjectLoader(final BusinessObjectTypeQuery businessObjectTypeQuery, final String source, final EnoviaServerVersion enoviaServerVersion) {
        super(businessObjectTypeQuery);
        this.source = source;
        this.businessObjectTypeQuery = businessObjectTypeQuery;
        this.enoviaServerVersion = enoviaServerVersion;


        // The required names depend on the server version, so loaders built for different versions
        // check different sets.
        Iterables.addAll(requiredBusinessObjectBasics, Selectables.getBusinessObjectInstanceRequiredBasicNames(enoviaServerVersion));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BusinessObject load(final SafeContext context, final BusinessObjectWithSelect item, final Collection<PathContainer> childs) throws InvalidBasicsException, InvalidDataModelType {
        // Empty select values are kept only when the query asks for it, and the attribute-name
        // substitution is applied while indexing, before translateIfNeeded receives the map.
        Map<String, List<String>> basics = translateIfNeeded(context, MatrixObjectHelper.index(item.getSelectKeys(), item.getSelectValues(), businessObjectTypeQuery.isPreserveEmptyValues(), attrNameSubstitutionFun));
        // A sorted set, so the missing names are logged and reported in alphabetical order.
        final Set<String> missingBasics = Sets.newTreeSet();
        for (final String basicName : requiredBusinessObjectBasics) {
            final List<String> basicValue = basics.get(basicName);
            if (basicValue == null || basicValue.isEmpty()) {
                missingBasics.add(basicName);
            } else if (basicValue.size() != 1) {
                // multi-valued basics are joined into a single value
                final String value = Joiner.on("").join(Iterables.filter(basicValue, Predicates.notNull())).trim();
                // The list inside the map is rewritten in place, so getValueOf and the
                // BusinessObject below see only the joined value; for example ["ab", null, " cd "]
                // becomes "ab cd" once nulls are dropped and the ends trimmed.
                basicValue.clear();
                basicValue.add(value);
            }
        }

        // Identifiers are read after the join, so a multi-valued id yields its joined form.
        final String businessObjectId = getValueOf(basics, "id");
        final String physicalId = getValueOf(basics, "physicalid");
        final String logicalId = getValueOf(basics, "logicalid");
        final String major = getValueOf(basics, "majorid");

        // With missing basics no file information is fetched. Without an id the row is dropped
        // (null) when the ignore flag is set, otherwise rejected by throwing. With an id it still
        // becomes a BusinessObject with no files, whose error slot holds the
        // InvalidBasicsException.
        if(CollectionUtils.isNotEmpty(missingBasics)) {
            logger.error("BusinessObject[{}] : Missing required basics '{}'", businessObjectTypeQuery.getName(), Joiner.on(',').join(missingBasics));
            if(Strings.isNullOrEmpty(businessObjectId)) {
                if(ConnectorsEnvironment.getInstance().getEnvironmentProperty(BUSINESSOBJECT_INVALID_BASIC_IGNORE_ENVIRONMENT_PROPERTY, false )) {
                    return null;
                }
                throw new InvalidBasicsException(businessObjectTypeQuery, missingBasics, basics);
            }
            return new BusinessObject(businessObjectId,physicalId,logicalId, major,getModified(basics), source,null,basics, CollectionUtils.orEmptyCollection(childs), Collections.emptySet(), businessObjectTypeQuery,enoviaServerVersion,Collections.emptyList(), new InvalidBasicsException(businessObjectTypeQuery, missingBasics, basics));

        }

        final List<FileContainer> files = Lists.newArrayList();
        Throwable fcsError = null;
        // File details are collected only in the two check-out modes; in any other mode the object
        // gets an empty file list.
        if (businessObjectTypeQuery.getFileIndexationMode() == FileIndexationMode.GET_CHECKOUT_INFOS ||
                businessObjectTypeQuery.getFileIndexationMode() == FileIndexationMode.GET_CHECKOUT_INFOS_AND_CREATE_TICKETS) {
            try {
                if(logger.isVerboseEnabled()) {
                    logger.verbose("On BusinessObject '{}' adding files with filter '{}'", getValueOf(basics, "id"), businessObjectTypeQuery.getFileFilter());
                }
                // getFiles combines the query's file filter, date parser and mode with the indexed
                // basics and the file entries taken from the same select row.
                Iterables.addAll(files,
                        FCSHelper.getFiles(businessObjectTypeQuery.getFileFilter(),
                                businessObjectTypeQuery.getENOVIADateTimeParser(),
                                businessObjectTypeQuery.getFileIndexationMode(),
                                enoviaServerVersion,
                                basics,
                                MatrixObjectHelper.getFileInformations(item.getSelectKeys(),item.getSelectValues())));
            } catch (final Throwable t) {
                // Any Throwable, errors included, is caught so that a failed file lookup does not
                // lose the object; the failure is logged and passed to the BusinessObject as its
                // error instead of being thrown.
                logger.error("Failed to load file informations on business object '{}'", t, getValueOf(basics, "id"));
                fcsError = t;
            }
        }

        return new BusinessObject(businessObjectId,physicalId,logicalId, major,getModified(basics), source,null,basics,CollectionUtils.orEmptyCollection(childs),Collections.emptySet(), businessObjectTypeQuery,enoviaServerVersion,files,fcsError);
    }
}
