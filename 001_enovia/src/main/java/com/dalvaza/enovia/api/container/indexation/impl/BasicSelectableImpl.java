package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.MetaDefinition;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.indexation.Formatter;
import com.dalvaza.enovia.api.container.indexation.Formatters;
import com.dalvaza.enovia.api.container.indexation.MetaDefinitions;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Basic implementation of a database selectable.
 *
 */
public class BasicSelectableImpl implements Selectable {

	/**
	 * Never null or empty; checked at construction.
	 */
	protected final String name;

	protected final SelectableType type;

	protected final Attribute attribute;

	protected final DataType targetDataType;

	protected final DataType sourceDataType;

	protected final List<MetaDefinition> targetMetas;

	protected final Type sourceType;

	protected final boolean indexed;
	
	protected final ENOVIADateTimeFactory enoviaDateTimeParser;

	protected final String enoviaDateTimePattern;

	protected final Locale translationLocale;
	
	protected final boolean translated;

	protected final Iterable<String> translationBundleNames;
	
	/**
	 * Instantiate a basic selectable without attribute definition.
	 *
	 * @param name the name of the selection
	 * @param type the type of the selection
	 * @param targetDataType the data type to be stored in the index
	 * @param sourceDataType the data type resulting from the database query
	 * @param sourceType the type the field is belonging to
	 * @param targetMetaDefinitions the metadata attached to the select
	 * @param isIndexed if the property should be indexed or not
	 */
	public BasicSelectableImpl(final String name, final SelectableType type,
			final DataType targetDataType, final DataType sourceDataType, final Type sourceType, final boolean isIndexed,
			final Iterable<MetaDefinition> targetMetaDefinitions, final ENOVIADateTimeFactory enoviaDateTimeParser,
			final Locale locale, final boolean translated, Iterable<String> bundleNames) {
		// Passes a null attribute, so type must not be ATTRIBUTE or the main constructor throws.
		this(name, type, null, targetDataType, sourceDataType, sourceType, isIndexed, targetMetaDefinitions, enoviaDateTimeParser, locale, translated, bundleNames);
	}

	/**
	 * Instantiate a basic selectable for an attribute selection.
	 *
	 * @param attribute the attribute of the selection
	 * @param targetDataType the data type to be stored in the index
	 * @param sourceType the type the field is belonging to
	 * @param isIndexed if the property should be indexed or not
	 * @param targetMetaDefinitions the metadata attached to the select
	 */
	public BasicSelectableImpl(final Attribute attribute,
			final DataType targetDataType, final Type sourceType, final boolean isIndexed,
			final Iterable<MetaDefinition> targetMetaDefinitions, final ENOVIADateTimeFactory enoviaDateTimeParser,
			final Locale locale, final boolean translated, Iterable<String> bundleNames) {
		// Kind is always ATTRIBUTE and the attribute's own type becomes the source data type. The
		// attribute is read before any check, so it must be non-null.
		this(attribute.getName(), SelectableType.ATTRIBUTE, attribute,
				targetDataType, attribute.getType(), sourceType, isIndexed, targetMetaDefinitions, enoviaDateTimeParser, locale, translated, bundleNames);
	}

	/**
	 * Instantiate a basic selectable for an attribute selection.
	 *
	 * @param name the name of the selection
	 * @param type the type of the selection
	 * @param attribute the attribute of the selection
	 * @param targetDataType the data type to be stored in the index
	 * @param sourceDataType the data type resulting from the database query
	 * @param sourceType the type the field is belonging to
	 * @param targetMetaDefinitions the metadata attached to the select
	 * @param isIndexed if the property should be indexed or not
	 * @param enoviaDateTimeParser an {@link ENOVIADateTimeFactory} to be used to compute formatters
	 */
	public BasicSelectableImpl(final String name, final SelectableType type, final Attribute attribute,
			final DataType targetDataType, final DataType sourceDataType, final Type sourceType, final boolean isIndexed,
			final Iterable<MetaDefinition> targetMetaDefinitions, final ENOVIADateTimeFactory enoviaDateTimeParser,
			final Locale locale, final boolean translated, Iterable<String> bundleNames) {
		// Rejects null and empty names with IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "A selectable must have a name");

		// An ATTRIBUTE select needs an attribute definition. The source type only adds detail to
		// the error message.
		if (type == SelectableType.ATTRIBUTE && attribute == null) {
			if (sourceType != null) {
				throw new IllegalArgumentException("The select  '" + name
						+ "' of type '" + sourceType.getName()
						+ "' is of kind attribute. The definition of an attribute must be provided");
			} else {
				throw new IllegalArgumentException("The select  '" + name
						+ "' is of kind attribute. The definition of an attribute must be provided");
			}
		}

		// The reverse rule: any other kind must not carry an attribute.
		if (type != SelectableType.ATTRIBUTE && attribute != null) {
			if (sourceType != null) {
				throw new IllegalArgumentException("The select  '" + name
						+ "'of type '" + sourceType.getName()
						+ "' is not an attribute (it is '" + type + "'). No definition of an attribute may be provided");
			} else {
				throw new IllegalArgumentException("The select  '" + name
						+ "' is not an attribute (it is '" + type + "'). No definition of an attribute may be provided");
			}
		}
		this.name = name;
		this.type = type;
		this.attribute = attribute;
		this.targetDataType = targetDataType;
		this.sourceDataType = sourceDataType;
		this.sourceType = sourceType;
		this.indexed = isIndexed;
		// Copies the metas into a list owned by this instance, so later changes to the caller's
		// iterable are not seen here.
		this.targetMetas = Lists.newArrayList(targetMetaDefinitions);
		this.enoviaDateTimePattern = null;
		this.enoviaDateTimeParser = enoviaDateTimeParser;
		this.translationLocale = locale;
		this.translated = translated;
		// Kept as given, without a copy.
		this.translationBundleNames = bundleNames;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getName() {
		return this.name;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getNameAliases() {
		// With an owner, the select answers both to its bare name and to "owner.name". For
		// example, owner "Part" and name "Weight" give the sorted set {"Part.Weight", "Weight"}.
		if (attribute != null && attribute.getOwner() != null) {
			Set<String> aliases = Sets.newTreeSet();
			aliases.add(name);
			aliases.add(attribute.getOwner().getName()+'.'+getName());
			return aliases;
		}
		return Collections.singleton(name);
	}
	
	/** {@inheritDoc} */
	@Override
	public Attribute getAttribute() {
		return this.attribute;
	}

	/** {@inheritDoc} */
	@Override
	public SelectableType getType() {
		return this.type;
	}

	/** {@inheritDoc} */
	@Override
	public DataType getTargetDataType() {
		// An unset target means no conversion. This still returns null when both types are null.
		if (targetDataType == null) {
			return getSourceDataType();
		} else {
			return this.targetDataType;
		}
	}

	/** {@inheritDoc} */
	@Override
	public DataType getSourceDataType() {
		return sourceDataType;
	}

	/** {@inheritDoc} */
	@Override
	public Iterable<MetaDefinition> getTargetMetas() {
		return this.targetMetas;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isIndexed() {
		return this.indexed;
	}
	
	/** {@inheritDoc} */
	@Override
	public Type getSourceType() {
		return sourceType;
	}
	
	@Override
	public Formatter getFormatter() {
		// This environment switch overrides every rule below and disables all conversion.
		if (ConnectorsEnvironment.getInstance().getEnvironmentProperty("select.value.format.identity", false)) {
			return Formatters.IDENTITY;
		}

		if (sourceDataType != null) {
			if (sourceDataType == DataType.DATE || sourceDataType == DataType.TIMESTAMP) {
				
				// For DATE or TIMESTAMP to LONG, an explicit pattern wins over the parser. With
				// neither, the method goes on to the checks below.
				if (targetDataType != null && targetDataType == DataType.LONG) {
					if (StringUtils.isNotEmpty(enoviaDateTimePattern)) {
						return Formatters.EnoviaDateTimeLongFormatter(enoviaDateTimePattern);
					}
					if (enoviaDateTimeParser != null) {
						return Formatters.EnoviaDateTimeLongFormatter(enoviaDateTimeParser);
					}
				} 
				
				// Any other target for a date uses the ENOVIA text format. Without a parser no
				// later rule matches a date source, so the result is IDENTITY.
				if (enoviaDateTimeParser!=null) {
					// Make sure the date is formatted using DateTime format from ENOVIA.
					return Formatters.EnoviaDateTimeFormatter(enoviaDateTimeParser);
				}		
			}
			
			// Boolean kept as boolean. Letter case follows the environment property and defaults
			// to uppercase.
			if (sourceDataType == DataType.BOOLEAN && (targetDataType == null || targetDataType == DataType.BOOLEAN)) {
				return ConnectorsEnvironment.getInstance().getEnvironmentProperty("select.value.format.boolean.lowercase", false)?
						Formatters.BOOLEAN_LOWERCASE_FORMATTER : Formatters.BOOLEAN_UPPERCASE_FORMATTER;
			}

			// Conversions apply only when a target is set and differs from the source. Pairs not
			// listed below fall through to IDENTITY.
			if (targetDataType != null && sourceDataType != targetDataType) {

				if (sourceDataType == DataType.INTEGER) {
					if (targetDataType == DataType.DOUBLE) {
						return Formatters.INT_TO_DOUBLE_FORMATTER;
					}
					if (targetDataType == DataType.FLOAT) {
						return Formatters.INT_TO_FLOAT_FORMATTER;
					}
					if(targetDataType == DataType.BOOLEAN) {
						return Formatters.INT_TO_BOOLEAN;
					}
				}

				if (sourceDataType == DataType.DOUBLE || sourceDataType == DataType.REAL) {
					if (targetDataType == DataType.INTEGER) {
						return Formatters.DOUBLE_TO_INT_FORMATTER;
					}
					if (targetDataType == DataType.FLOAT) {
						return Formatters.DOUBLE_TO_FLOAT_FORMATTER;
					}
				}

				if (sourceDataType == DataType.FLOAT) {
					if (targetDataType == DataType.INTEGER) {
						return Formatters.FLOAT_TO_INT_FORMATTER;
					}
					if (targetDataType == DataType.DOUBLE) {
						return Formatters.FLOAT_TO_DOUBLE_FORMATTER;
					}
				}

				// A boolean sent to any target other than INTEGER is still written as boolean
				// text.
				if (sourceDataType == DataType.BOOLEAN) {
					if (targetDataType == DataType.INTEGER) {
						return Formatters.BOOLEAN_TO_INT_FORMATTER;
					}
					return ConnectorsEnvironment.getInstance().getEnvironmentProperty("select.value.format.boolean.lowercase", false)?
							Formatters.BOOLEAN_LOWERCASE_FORMATTER : Formatters.BOOLEAN_UPPERCASE_FORMATTER;
				}
			}
		}
		return Formatters.IDENTITY;
	}

	@Override
	public String toString() {
		// The name is printed twice, under "defaultName" and under "name".
		StringBuilder sb = new StringBuilder("Selectable={");
		sb.append("defaultName='").append(name).append("', ");
		sb.append("name='").append(name).append("', ");
		sb.append("type='").append(type).append("', ");
		sb.append("targetDataType='").append(targetDataType).append("', ");
		sb.append("sourceDataType='").append(sourceDataType).append("', ");

		if (targetMetas != null) {
			sb.append("targetMetas=[");
			Joiner.on("', '").appendTo(sb, Iterables.transform(targetMetas, MetaDefinitions.METADEF_HUMAN_READABLE));
			sb.append(']');
		}
		sb.append('}');
		return sb.toString();
	}

	@Override
	public Locale getTranslationLocale() {
		return this.translationLocale;
	}
	
	@Override
	public boolean isTranslated() {
		return this.translated;
	}
	
	@Override
	public Iterable<String> getTranslationBundleNames() {
		return translationBundleNames;
	}
}
