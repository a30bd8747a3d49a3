/*
 * Converts a legacy indexation binding into an EnoviaIndexationConfig. Each convert call clears
 * six maps keyed by type name and calls loadLegacyFile to refill them. loadLegacyFile makes two
 * passes over the indexed vaults: the first gathers named field sets, and the second resolves each
 * type's comma-separated includes against those sets. convert then builds one ObjectQuery per
 * business object or relationship type that ended up with selectables, attaching that type's where
 * clause and data model class by name. Because the maps are instance state rebuilt on every call,
 * concurrent convert calls on one instance share them.
 */
package com.dalvaza.enovia.api.runner.helper;

import com.dalvaza.enovia.api.container.DataType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.EnoviaIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.legacy.config.BoType;
import com.dalvaza.enovia.api.legacy.config.BoTypeFields;
import com.dalvaza.enovia.api.legacy.config.ConfigXmlBinding;
import com.dalvaza.enovia.api.legacy.config.Field;
import com.dalvaza.enovia.api.legacy.config.IndexedVault;
import com.dalvaza.enovia.api.legacy.config.RelationShipType;
import com.dalvaza.enovia.api.legacy.config.RelationShipTypeFields;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a legacy ConfigXmlBinding into an EnoviaIndexationConfig with one query per business
 * object or relationship type. The result maps are cleared on each convert and filled by loadLegacyFile.
 */
public class LegacyConfigXmlConverter {

	private final ConfigXmlBinding configXmlBinding;

	/**
	 * Holds only types with a non-empty where clause. When the same type name appears in several
	 * vaults, the later vault's value replaces the earlier one.
	 */
	private final Map<String, String> boWhereClauses = Maps.newHashMap();
	private final Map<String, String> relWhereClauses = Maps.newHashMap();

	private final Map<String, String> boDataModelClasses = Maps.newHashMap();
	private final Map<String, String> relDataModelClasses = Maps.newHashMap();

	/**
	 * Only keys present here become queries, so a type whose includes match no field set gets no
	 * query, even if it has a where clause or data model class.
	 */
	private final Map<String, Iterable<SelectableQuery>> boSelectables = Maps.newHashMap();
	private final Map<String, Iterable<SelectableQuery>> relSelectables = Maps.newHashMap();

	public LegacyConfigXmlConverter(ConfigXmlBinding configXmlBinding) {
		this.configXmlBinding = configXmlBinding;
	}

	/**
	 * Clearing first keeps repeated calls from accumulating entries from a previous run.
	 */
	public EnoviaIndexationConfig convert(boolean fetchRevisions, boolean fetchCheckoutInfos) {
		boWhereClauses.clear();
		relWhereClauses.clear();
		boDataModelClasses.clear();
		relDataModelClasses.clear();
		boSelectables.clear();
		relSelectables.clear();
		loadLegacyFile();
		// For example, true gives GET_CHECKOUT_INFOS both in the global business object config and
		// in every query built below, including the relationship queries.
		FileIndexationMode fileIndexationMode = fetchCheckoutInfos ? FileIndexationMode.GET_CHECKOUT_INFOS : FileIndexationMode.NONE;

		EnoviaIndexationConfig config = new EnoviaIndexationConfig(new BusinessObjectGlobalIndexationConfig(
				false, false, null, fileIndexationMode),
				new RelationshipGlobalIndexationConfig(false, false, null), null,
				false, false);

		// The lookups by name return null for a type without a where clause or data model class,
		// and null is passed into the query as is.
		for (String boName : boSelectables.keySet()) {
			ObjectQuery objectQuery = new ObjectQuery(ObjectType.BUSINESS_OBJECT, boName, false, false, QueryIndexationScope.SEEDS, true,
					false, fileIndexationMode, null, boWhereClauses.get(boName),
					boDataModelClasses.get(boName), false);
			// Selectables are appended to the query's own list in include order, then in field
			// order within each field set.
			Iterables.addAll(objectQuery.getSelectables(), boSelectables.get(boName));
			config.getObjectQueries().add(objectQuery);
		}
		for (String relName : relSelectables.keySet()) {
			ObjectQuery objectQuery = new ObjectQuery(ObjectType.RELATIONSHIP, relName, false, false, QueryIndexationScope.SEEDS, true,
					false, fileIndexationMode, null, relWhereClauses.get(relName),
					relDataModelClasses.get(relName), false);
			Iterables.addAll(objectQuery.getSelectables(), relSelectables.get(relName));
			config.getObjectQueries().add(objectQuery);
		}

		return config;
	}


	private void loadLegacyFile() {
		// These maps are keyed by field set name, not by type name. They are filled across all
		// vaults before any includes are resolved, so a type can include a field set declared in
		// another vault.
		Map<String, Iterable<SelectableQuery>> boFieldSelectables = Maps.newHashMap();
		Map<String, Iterable<SelectableQuery>> relFieldSelectables = Maps.newHashMap();
		for (IndexedVault indexedVault : configXmlBinding.getIndexedVaults()) {
			for (BoTypeFields boTypeFields : indexedVault.getBoTypeFields()) {
				for (Field field : boTypeFields.getFields()) {
					MapHelper.appendIterable(boFieldSelectables, boTypeFields.getName(), getSelectableQuery(field));
				}
			}
			for (RelationShipTypeFields relationShipTypeField : indexedVault.getRelationShipTypeFields()) {
				for (Field field : relationShipTypeField.getFields()) {
					MapHelper.appendIterable(relFieldSelectables, relationShipTypeField.getName(), getSelectableQuery(field));
				}
			}

		}

		// The second pass runs only after every field set is known.
		for (IndexedVault indexedVault : configXmlBinding.getIndexedVaults()) {
			for (BoType bo : indexedVault.getBoTypes()) {
				if (StringUtils.isNotEmpty(bo.getDataModelClass())) {
					boDataModelClasses.put(bo.getName(), bo.getDataModelClass());
				}
				if (StringUtils.isNotEmpty(bo.getWhere())) {
					boWhereClauses.put(bo.getName(), bo.getWhere());
				}
				// The split drops empty tokens ("a,,b" gives a and b) but does not trim them, so
				// "a, b" looks up " b". Unknown set names are skipped silently, and a set named
				// twice contributes its selectables twice.
				for (String boFieldSetName :  StringUtils.split(bo.getIncludes(), ",")) {
					if (boFieldSelectables.containsKey(boFieldSetName)) {
						for (SelectableQuery selectableQuery : boFieldSelectables.get(boFieldSetName)) {
							MapHelper.appendIterable(boSelectables, bo.getName(), selectableQuery);
						}
					}
				}
			}
			for (RelationShipType rel : indexedVault.getRelationShipTypes()) {
				if (StringUtils.isNotEmpty(rel.getDataModelClass())) {
					relDataModelClasses.put(rel.getName(), rel.getDataModelClass());
				}
				if (StringUtils.isNotEmpty(rel.getWhere())) {
					relWhereClauses.put(rel.getName(), rel.getWhere());
				}
				for (String relFieldSetName :  StringUtils.split(rel.getIncludes(), ",")) {
					if (relFieldSelectables.containsKey(relFieldSetName)) {
						for (SelectableQuery selectableQuery : relFieldSelectables.get(relFieldSetName)) {
							MapHelper.appendIterable(relSelectables, rel.getName(), selectableQuery);
						}
					}
				}
			}
		}
	}

	private SelectableQuery getSelectableQuery(Field field) {
		// The field type string is mapped to a DataType by name, and the select expression is
		// normalised by TO_CONFIG_SELECT.
		return new SelectableQuery(TO_CONFIG_SELECT.apply(field.getSelect()), true, DataType.valueOf(field.getType()), null, false);
	}

	/**
	 * Strips the attribute wrapper from a select. For example, "attribute[Weight]" becomes
	 * "Weight]" after the removal and then "Weight". Every occurrence of "attribute[" is removed
	 * but only one trailing "]", so a select without the wrapper, such as "name", is returned
	 * unchanged.
	 */
	public static final Function<String, String> TO_CONFIG_SELECT = new Function<String, String>() {
		@Override
		public String apply(String input) {
			return StringUtils.removeEnd(StringUtils.remove(input, "attribute["), "]");
		}
	};


}
