package com.dalvaza.enovia.api.error;

import com.dalvaza.enovia.api.container.EnoviaFeatures;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.indexation.BusinessObjectTypeQuery;
import com.dalvaza.enovia.api.container.indexation.RelationshipTypeQuery;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

/**
 * Static holder of error codes. Each code pairs a message key of the "enoviaErrorCodes" resource
 * bundle with the values to fill into that message. The constant codes are built once at class
 * load and carry no variables.
 */
public final class EnoviaErrorCodes {

	// All messages keys
	private static final String ENVIRONMENT_ERROR_CODE_STRING = 
			"enovia.environment.error.code";
	private static final String CREDENTIALS_ERROR_CODE_STRING = 
			"enovia.credentials.error.code";
	private static final String WRITE_ACCESS_ERROR_CODE_STRING = 
			"enovia.write.access.error.code";
	private static final String MQL_EXECUTION_ERROR_CODE_STRING = 
			"enovia.mql.execution.error.code";
	private static final String UNSUPPORTED_VERSION_CODE_STRING = 
			"unsupported.version.error.code";
	private static final String MISSING_ATTTRIBUTES_CODE_STRING = 
			"missing.attribute";
	private static final String WRONG_DATETIME_FORMAT_CODE_STRING = 
			"wrong.datetime.format";
	private static final String TCL_PARSING_CODE_STRING_STRING = 
	        "fail.to.parse.tcl";
	private static final String FAILED_TO_GET_BUSINESSOBJECTS_STRING = 
	        "failed.to.get.business.objects";
	private static final String FAILED_TO_GET_RELATIONSHIPS_STRING = 
	        "failed.to.get.relationships";
	private static final String FAILED_TO_GET_CONNECTION_FROM_POOL_STRING = 
	        "failed.to.get.connection.from.pool";
	private static final String UNSUPPORTED_FEATURE_STRING = 
			"unsupported.feature";

	/**
	 * The error code for the environment.
	 */
	public static final EnoviaErrorCode ENVIRONMENT_ERROR_CODE = 
			buildCode(ENVIRONMENT_ERROR_CODE_STRING);

	/**
	 * The error code for the credentials.
	 */
	public static final EnoviaErrorCode CREDENTIALS_ERROR_CODE = 
			buildCode(CREDENTIALS_ERROR_CODE_STRING);

	/**
	 * The error code for something that is requiring the write
	 * access but the context does not have the write access.
	 */
	public static final EnoviaErrorCode WRITE_ACCESS_ERROR_CODE = 
			buildCode(WRITE_ACCESS_ERROR_CODE_STRING);

	/**
	 * Error code for a MQL command execution.
	 */
	public static final EnoviaErrorCode MQL_EXECUTION_ERROR_CODE = 
			buildCode(MQL_EXECUTION_ERROR_CODE_STRING);

	/**
	 * Error code for a version not supported.
	 */
	public static final EnoviaErrorCode UNSUPPORTED_VERSION_CODE = 
			buildCode(UNSUPPORTED_VERSION_CODE_STRING);

	/**
	 * Error code when we failed to get a connection from the pool.
	 */
	public static final EnoviaErrorCode FAILED_TO_GET_CONNECTION_FROM_POOL = 
	        buildCode(FAILED_TO_GET_CONNECTION_FROM_POOL_STRING);

	/**
	 * Gets the message of the given error code.
	 * @param code The error code.
	 * @return A message instance.
	 */
	public static final String getMessage(EnoviaErrorCode code){
		// The bundle is looked up on every call with the default locale. A key with no entry makes
		// getString throw MissingResourceException. Variables are not applied here; the caller
		// gets the raw pattern.
		return ResourceBundle.getBundle("enoviaErrorCodes").getString(code.getMessageKey());
	}

	/**
	 * Creates a {@link EnoviaErrorCode} for a wrong date time format error.
	 * 
	 * @param format
	 *            the wrong format.
	 * @return the error code.
	 */
	public static final EnoviaErrorCode WrongDateFormat(final String format){
		return buildCode(WRONG_DATETIME_FORMAT_CODE_STRING, Lists.newArrayList(format));
	}

	/**
	 * Creates an error subject to a missing attribute.
	 * 
	 * @param attribute
	 *            The missing attribute name.
	 * @return The error code.
	 */
	public static final EnoviaErrorCode MissingAttributes(final String attribute){
		return buildCode(MISSING_ATTTRIBUTES_CODE_STRING, Lists.newArrayList(attribute));
	}

	/**
	 * Creates an error subject to multiple missing attributes.
	 * 
	 * @param attributes
	 *            The missing attributes name.
	 * @return The error code.
	 */
	public static final EnoviaErrorCode MissingAttributes(final Iterable<String> attributes){
		// All names are joined into one variable, so the message has a single slot whatever the
		// count. For a, b, c the variable is "a', 'b', 'c", which reads as a quoted list when the
		// pattern wraps it in quotes. An empty iterable gives an empty string.
		return buildCode(
		        MISSING_ATTTRIBUTES_CODE_STRING, 
		        Lists.newArrayList(Joiner.on("', '").join(attributes)));
	}

	/**
     * Creates an error subject to missing expected business objects.
     * 
     * @param businessObjectTypeQuery
     *            The business object type.
     * @param orderBy
     *            The order by clause.
     * @return The error code.
     */
	public static final EnoviaErrorCode FailedToGetBusinessObjects(
	        final BusinessObjectTypeQuery businessObjectTypeQuery, 
	        final String orderBy){
		// Variable order is the query name, then each selectable as a query string, then the where
		// clause, then the order-by. With n selectables there are n + 3 variables, so the
		// positions of the where and order-by slots move with n.
		final List<String> list = Lists.newArrayList(businessObjectTypeQuery.getName());
		Iterables.addAll(list, 
				Iterables.transform(businessObjectTypeQuery.getSelectables(), Selectables.TO_QUERY_STRING));
		// An empty or null where clause becomes a marker, so that slot is never blank in the
		// message.
		if(StringUtils.isEmpty(businessObjectTypeQuery.getWhereClause())){
			list.add("<NO_WHERE_CLAUSE>");
		}else{
			list.add(businessObjectTypeQuery.getWhereClause());
		}
		if(StringUtils.isEmpty(orderBy)){
			list.add("<NO_ORDERBY>");
		}else{
			list.add(orderBy);
		}
		return buildCode(FAILED_TO_GET_BUSINESSOBJECTS_STRING, list);
	}

    /**
     * Creates an error subject to missing expected relationships.
     * 
     * @param relationshipTypeQuery
     *            The relationship query.
     * @param orderBy
     *            The order by clause.
     * @return The error code.
     */
	public static final EnoviaErrorCode FailedToGetRelationships(
			final RelationshipTypeQuery relationshipTypeQuery, 
			final String orderBy){
		// Same variable layout as FailedToGetBusinessObjects: name, selectables, where clause or
		// marker, order-by or marker.
		final List<String> list = Lists.newArrayList(relationshipTypeQuery.getName());
		Iterables.addAll(list, 
				Iterables.transform(relationshipTypeQuery.getSelectables(), Selectables.TO_QUERY_STRING));
		if(StringUtils.isEmpty(relationshipTypeQuery.getWhereClause())){
			list.add("<NO_WHERE_CLAUSE>");
		}else{
			list.add(relationshipTypeQuery.getWhereClause());
		}
		if(StringUtils.isEmpty(orderBy)){
			list.add("<NO_ORDERBY>");
		}else{
			list.add(orderBy);
		}
		return buildCode(FAILED_TO_GET_RELATIONSHIPS_STRING, list);
	}

    /**
     * Creates an error subject to a failed to parse TCL.
     * 
     * @param tcl
     *            The tcl.
     * @return The error code.
     */
	public static final EnoviaErrorCode TclParsingError(final String tcl){
		return buildCode(TCL_PARSING_CODE_STRING_STRING, Lists.newArrayList(tcl));
	}

	/**
	 * Private constructor.
	 */
	private EnoviaErrorCodes() {
		// Throws even when reached through reflection, so no instance ever exists.
		throw new IllegalAccessError("Not allowed");
	}

	/**
	 * Builds the most simple code.
	 * 
	 * @param key
	 *            The message key.
	 * @return The code.
	 */
	private static final EnoviaErrorCode buildCode(final String key){
		return buildCode(key, Collections.<String> emptyList());
	}

    /**
     * Creates an error code for a feature not supported by the server
     * version.
     * 
     * @param feature
     *            The un-supported feature.
     * @param version
     *            The server version.
     * @return The error code.
     */
	public static final EnoviaErrorCode UnsupportedFeature(final EnoviaFeatures feature, final EnoviaServerVersion version){
		// The toString of both arguments forms the two variables, feature first. A null feature or
		// version throws NullPointerException here.
		return buildCode(
				UNSUPPORTED_FEATURE_STRING, 
				Lists.newArrayList(
				        feature.toString(),
				        version.toString()));
	}

	/**
	 * Builds a code with variables.
	 * 
	 * @param key
	 *            The message key.
	 * @param variables
	 *            The variables to apply.
	 * @return The code.
	 */
	private static final EnoviaErrorCode buildCode(final String key, final Iterable<String> variables){
		// The returned code holds key and variables exactly as passed and does not copy them.
		// Later changes to a caller's list show through getVariables.
		return new EnoviaErrorCode() {

			private static final long serialVersionUID = 1L;

			@Override
			public String getMessageKey() {
				return key;
			}

			@Override
			public Iterable<String> getVariables() {
				return variables;
			}

		};
	}

}
