/*
 * Immutable request payload describing a query for objects: the object type and queried type id, a
 * where clause and ordering, the values to select, code fields, path and link sub-queries, file
 * indexation settings, and paging data in pageId and startTime. The nested classes turn
 * Selectable, CodeField, PathQuery and LinkQuery values into this payload's own forms, through
 * constructors and Guava Function constants, and CodeField values can also be turned back. The
 * copy constructor makes the request for another page by swapping only pageId and startTime.
 * equals and hashCode compare by value over a subset of the fields.
 */
package com.dalvaza.enovia.api.rest.common.json;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.LinkType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.CodeFieldImpl;
import com.dalvaza.enovia.api.container.indexation.CodeType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.container.indexation.LinkQuery;
import com.dalvaza.enovia.api.container.indexation.ManageTimestamp;
import com.dalvaza.enovia.api.container.indexation.PathQuery;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.SelectableType;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;
import com.dalvaza.papi.enovia.commons.ctx.HasTimestamp;
import com.dalvaza.papi.enovia.commons.utils.HashUtils;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;

/**
 * Holds a request for ENOVIA objects
 * 
 *
 */
public class GetEnoviaObjectRequest implements Payload, HasTimestamp {
	private final String queriedTypeId;
	private final ObjectType objectType;
	
	/**
	 * Values to read for each object; equals compares them element by element in iteration order.
	 */
	private final Collection<EnoviaObjectSelect> selectables;
	/**
	 * Code fields, each a name, a code type name and code text; EnoviaCodeField.TO_CODE_FIELD
	 * turns them into CodeField values.
	 */
	private final Collection<EnoviaCodeField> programs;
	/**
	 * Path sub-queries; they take part in equals and hashCode.
	 */
	private final Collection<EnoviaPathSubQuery> paths;
	/**
	 * Link sub-queries; they feed neither equals nor hashCode, so two requests that differ only
	 * here compare equal.
	 */
	private final Collection<EnoviaLinkSubQuery> links;
	private final FileIndexationMode fileIndexationMode;
	private final String whereClause;
	/**
	 * Compared element by element in iteration order by equals.
	 */
	private final Collection<ManageTimestamp> timestamp;
	private final String orderBy;
	private final boolean preserveEmptyValues;
	private final boolean isIndexAllAttributes;
	private final String source;
	/**
	 * pageId and startTime are the only values the copy constructor replaces.
	 */
	private final String pageId;
	private final boolean getChildrenTypes;
	private final BasicFileFilter fileFilter;
	private final IdFieldName idFieldName;
	private final long startTime;
	
	public GetEnoviaObjectRequest(ObjectType objectType,
			String queriedTypeId,
			FileIndexationMode fileIndexationMode, BasicFileFilter fileFilter,
			String whereClause,
			Collection<ManageTimestamp> timestamp, String orderBy,
			boolean preserveEmptyValues, boolean isIndexAllAttributes,
			String source, boolean getChildrenTypes, IdFieldName idFieldName,
			Collection<EnoviaObjectSelect> selectables,
			Collection<EnoviaCodeField> programs,
			Collection<EnoviaPathSubQuery> pathSubQueries,
			Collection<EnoviaLinkSubQuery> linkSubQueries, final String pageId,
			long startTime) {
		// Each argument is stored as passed; collections are kept by reference, not copied, so
		// later changes a caller makes to them show through the getters.
		super();
		this.objectType = objectType;
		this.queriedTypeId = queriedTypeId;
		this.fileIndexationMode = fileIndexationMode;
		this.fileFilter = fileFilter;
		this.whereClause = whereClause;
		this.timestamp = timestamp;
		this.orderBy = orderBy;
		this.preserveEmptyValues = preserveEmptyValues;
		this.isIndexAllAttributes = isIndexAllAttributes;
		this.source = source;
		this.getChildrenTypes = getChildrenTypes;
		this.idFieldName = idFieldName;
		this.selectables = selectables;
		this.programs = programs;
		this.paths = pathSubQueries;
		this.links = linkSubQueries;
		this.pageId = pageId;
		this.startTime = startTime;
	}
	
	
	
	/**
	 * copies the given request with another page id and start time
	 */
	public GetEnoviaObjectRequest(final GetEnoviaObjectRequest request, final String pageId, final long startTime) {
		// The source's own collection references are passed on, so each page request made this way
		// shares its selectables, programs, sub-queries and timestamp collections with the source.
		// Example: copying a request for page "p1" as (request, "p2", t2) gives one that matches
		// the source in every compared field except pageId and startTime.
		this(request.getObjectType(),
				request.getQueriedTypeId(),
				request.getFileIndexationMode(), request.getFileFilter(),
				request.getWhereClause(), request.getTimestamp(),
				request.getOrderBy(), request.isPreserveEmptyValues(),
				request.isIndexAllAttributes(), request.getSource(),
				request.isGetChildrenTypes(), request.getIdentifier(),
				request.getSelectables(),
				request.getPrograms(), request.getPathSubQueries(),
				request.getLinkSubQueries(), pageId, startTime);
	}



	public String getQueriedTypeId() {
		return this.queriedTypeId;
	}
	
	public ObjectType getObjectType() {
		return this.objectType;
	}
	
	public Collection<EnoviaObjectSelect> getSelectables() {
		return this.selectables;
	}
	
	public String getWhereClause() {
		return this.whereClause;
	}
	
	public Collection<ManageTimestamp> getTimestamp() {
		return this.timestamp;
	}
	
	public String getOrderBy() {
		return this.orderBy;
	}
	
	public boolean isPreserveEmptyValues() {
		return this.preserveEmptyValues;
	}

	/**
	 * @return the isIndexAllAttributes
	 */
	public boolean isIndexAllAttributes() {
		return this.isIndexAllAttributes;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return this.source;
	}
	
	public String getPageId() {
		return this.pageId;
	}
	
	
	public Collection<EnoviaCodeField> getPrograms() {
		return this.programs;
	}
	
	public Collection<EnoviaPathSubQuery> getPathSubQueries() {
		return this.paths;
	}
	
	public Collection<EnoviaLinkSubQuery> getLinkSubQueries() {
		return this.links;
	}
	
	public FileIndexationMode getFileIndexationMode() {
		return this.fileIndexationMode;
	}
	
	public boolean isGetChildrenTypes() {
		return this.getChildrenTypes;
	}

	/**
	 * @return the fileFilter
	 */
	public BasicFileFilter getFileFilter() {
		return this.fileFilter;
	}
	
	public IdFieldName getIdentifier() {
		return this.idFieldName;
	}
	


	/**
	 * @return the startTime
	 */
	public long startTime() {
		return this.startTime;
	}



	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode(){
		// XORs the hashes of the two booleans, of startTime, Guava's combined hash over eight
		// reference fields, and the HashUtils hashes of timestamp, selectables, programs and
		// paths. links, fileFilter, idFieldName and isIndexAllAttributes feed neither this hash
		// nor equals.
		return Boolean.hashCode(this.getChildrenTypes) ^ Boolean.hashCode(this.preserveEmptyValues) ^ Long.hashCode(this.startTime) ^ com.google.common.base.Objects.hashCode(this.queriedTypeId, this.fileIndexationMode, this.whereClause, this.orderBy, this.source, this.pageId, this.objectType, this.programs) ^ HashUtils.hashCode(this.timestamp) ^ HashUtils.hashCode(this.selectables) ^ HashUtils.hashCode(this.programs) ^ HashUtils.hashCode(this.paths);
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		// The same instance is equal at once; null or any object that is not a
		// GetEnoviaObjectRequest is unequal.
		if (other == this) {
			return true;
		}
		if (!(other instanceof GetEnoviaObjectRequest)) {
			return false;
		}
		
		final GetEnoviaObjectRequest that = GetEnoviaObjectRequest.class.cast(other);
		
		// The primitives are checked first, then the reference fields with null-tolerant
		// Objects.equal. programs and paths use their collections' own equals, while timestamp and
		// selectables use Iterables.elementsEqual, which needs the same elements in the same
		// order, so [a, b] and [b, a] differ.
		return (this.getChildrenTypes == that.getChildrenTypes) && (this.preserveEmptyValues == that.preserveEmptyValues) && (this.startTime == that.startTime) &&
				Objects.equal(this.queriedTypeId, that.queriedTypeId) &&
				Objects.equal(this.fileIndexationMode, that.fileIndexationMode) &&
				Objects.equal(this.whereClause, that.whereClause) &&
				Objects.equal(this.orderBy, that.orderBy) &&
				Objects.equal(this.source, that.source) && 
				Objects.equal(this.pageId, that.pageId) &&
				Objects.equal(this.objectType, that.objectType) &&
				Objects.equal(this.programs, that.programs) &&
				Objects.equal(this.paths, that.paths) &&
				Iterables.elementsEqual(this.timestamp, that.timestamp) &&
				Iterables.elementsEqual(this.selectables, that.selectables);
	}

	/**
	 * One value to select: a label, a selectable type, an attribute id that only attributes carry,
	 * and translation settings (a locale, a flag and bundle names).
	 */
	public static class EnoviaObjectSelect implements Serializable {
		private final String defaultName;
        private final SelectableType type;
        /**
         * Non-empty exactly when type is ATTRIBUTE; for any other type it is null or empty, as the
         * constructor enforces.
         */
        private final String attributeId;
		private final Locale translationLocale;
        private final boolean translated;
		private final Iterable<String> translationBundleNames;
		
		/**
		 * constructor to define a selectable from specific fields
		 * 
		 * @param defaultName
		 * 		the default name label/alias label  of the selectable
		 * @param type
		 * 		the selectable type 
		 * @param attributeId
		 * 		the selectable id if the type is a {@link SelectableType#ATTRIBUTE}
		 * @param translated
		 * 		true if the selectable must be translated
		 * @throws IllegalArgumentException
		 * 		if the input type requires a selectable id parameter but it is not provide or if the selectable id is provided but not required 
		 * 		by the selectable type
		 */
		public EnoviaObjectSelect(final String defaultName, final SelectableType type, final String attributeId, final Locale translationLocale, boolean translated, final Iterable<String> translationBundleNames) {
			// Enforces the attribute-id rule in both directions and treats null and empty alike.
			// Example: ATTRIBUTE with "" throws, and a non-attribute type with "a1" throws, but a
			// non-attribute type with "" passes and keeps the empty string.
			if (type == SelectableType.ATTRIBUTE && Strings.isNullOrEmpty(attributeId)) {
				throw new IllegalArgumentException("the selectable '"+defaultName+"' is an attribute, an attribute id must be provided.");
			}
			else if (type != SelectableType.ATTRIBUTE && !Strings.isNullOrEmpty(attributeId)) {
				throw new IllegalArgumentException("the selectable '"+defaultName+"' is not an attribute, no attribute id may be provided.");
			}
			this.defaultName = defaultName;
			this.type = type;
			this.attributeId = attributeId;
			this.translationLocale = translationLocale;
			this.translated = translated;
			this.translationBundleNames = translationBundleNames;
		}
        
		/**
		 * constructor to define an EnoviaObjectSelect from a {@link Selectable}
		 * 
		 * @param selectable
		 * 			the input selectable
		 */
		public EnoviaObjectSelect(final Selectable selectable) {
			// The attribute id is taken only when the selectable has an attribute, so an ATTRIBUTE
			// selectable without one reaches the check with null and throws
			// IllegalArgumentException.
			this(selectable.getName(), selectable.getType(), (selectable.getAttribute() == null) ? null : selectable.getAttribute().getId(), selectable.getTranslationLocale(), selectable.isTranslated(), selectable.getTranslationBundleNames());
		}
		
		/**
		 * get the default label/alias label of the select
		 * 
		 * @return the defaultName
		 */
		public String getDefaultName() {
			return this.defaultName;
		}

		/**
		 * get the attribute id of the select.
		 * 
		 * @return the attributeId, null if not required (i.e the select type is not {@link SelectableType#ATTRIBUTE}
		 */
		public String getAttributeId() {
			return this.attributeId;
		}

		/**
		 * get the type of the select 
		 * 
		 * @return the type
		 */
		public SelectableType getType() {
			return this.type;
		}

		
		/**
		 * @return the translationLocale
		 */
		public Locale getTranslationLocale() {
			return this.translationLocale;
		}

		/**
		 * @return the translated
		 */
		public boolean isTranslated() {
			return this.translated;
		}

		/**
		 * @return the translationBundleNames
		 */
		public Iterable<String> getTranslationBundleNames() {
			return this.translationBundleNames;
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode(){
			// Combines a term from type with Guava's hash of defaultName, attributeId and
			// translationLocale and with the HashUtils hash of the bundle names; type must be
			// non-null here, or this call throws NullPointerException.
			return this.type.hashCode() ^ this.type.hashCode() ^ com.google.common.base.Objects.hashCode(this.defaultName, this.attributeId, this.translationLocale) ^ HashUtils.hashCode(this.translationBundleNames);
		}
		
		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object other) {
			// Bundle names are compared element by element in iteration order.
			if (this == other) return true;
			if (!(other instanceof EnoviaObjectSelect)) return false;

			EnoviaObjectSelect that = EnoviaObjectSelect.class.cast(other);
			// attributeId is compared too. Two attribute selects with the same type, flag, name,
			// locale and bundle names but different ids are not equal.
			return (this.type == that.type) &&
				    (this.translated == that.translated) &&
				    Objects.equal(this.defaultName, that.defaultName) &&
				    Objects.equal(this.attributeId, that.attributeId) &&
					Objects.equal(this.translationLocale, that.translationLocale) &&
					Iterables.elementsEqual(this.translationBundleNames, that.translationBundleNames);
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// The id is printed only for attributes, e.g. {kind: followed by the type's text, then
			// , name: Weight, id:a7}; every other kind prints only its kind and name.
			if (SelectableType.ATTRIBUTE==this.type) {
				return "{kind: "+this.type+", name: "+this.defaultName+", id:"+this.attributeId+"}";
			}
			else {
				return "{kind: "+this.type+", name: "+this.defaultName+"}";
			}
		}
	}
	
	/**
	 * A code field carried as three plain strings, with the code type held as the name of a
	 * CodeType constant rather than as a CodeType; the two Function constants convert to and from
	 * CodeField.
	 */
	public static class EnoviaCodeField {
		private final String name;
		private final String codeType;
		private final String code;
		
		public EnoviaCodeField(String name, String codeType, String code) {
			this.name = name;
			this.codeType = codeType;
			this.code = code;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return this.name;
		}
		
		/**
		 * @return the codeType
		 */
		public String getCodeType() {
			return this.codeType;
		}

		/**
		 * @return the code
		 */
		public String getCode() {
			return this.code;
		}

		/**
		 * function that returns a CodeField from an EnoviaCodeField
		 */
		public final static Function<EnoviaCodeField, CodeField> 	TO_CODE_FIELD = new Function<EnoviaCodeField, CodeField>() {
			/**
			 * @see com.google.common.base.Function#apply(java.lang.Object)
			 */
			@Override
			public CodeField apply(final EnoviaCodeField input) {
				// A null or empty code type becomes a null CodeType; any other string is looked up
				// with CodeType.valueOf and so must name one of its constants.
				return new CodeFieldImpl(input.getName(), Strings.isNullOrEmpty(input.getCodeType()) ? null : CodeType.valueOf(input.getCodeType()), input.getCode());
			}
			
		}; 		
		
		/**
		 * function that returns an EnoviaCodeField from a CodeField
		 */
		public final static Function<CodeField, EnoviaCodeField> 	FROM_CODE_FIELD = new Function<CodeField, EnoviaCodeField>() {
			/**
			 * @see com.google.common.base.Function#apply(java.lang.Object)
			 */
			@Override
			public EnoviaCodeField apply(final CodeField input) {
				// A null input type becomes a null code type. A constant becomes its name here, and
				// TO_CODE_FIELD turns it back with valueOf.
				return new EnoviaCodeField(input.getName(), input.getType() == null ? null : input.getType().name(), input.getCode());
			}
			
		};

		@Override
		public int hashCode() {
			// Hash and equality both use all three strings and accept nulls.
			return com.google.common.base.Objects.hashCode(this.codeType, this.name, this.code);
		}

		@Override
		public boolean equals(Object that) {
			if (this == that) return true;
			if (!(that instanceof EnoviaCodeField)) return false;
			
			final EnoviaCodeField on = EnoviaCodeField.class.cast(that);
			return Objects.equal(this.codeType, on.codeType)
				   && Objects.equal(this.name, on.name)
				   && Objects.equal(this.code, on.code);
		}
	}
	
	/**
	 * Shared state of path and link sub-queries: a referenced type id, its selectables, an
	 * empty-value flag and an identifier kind. The class is private, so only the two nested
	 * subclasses extend it.
	 */
	private static class EnoviaSubQuery {
		private final String typeId;
		private final Collection<EnoviaObjectSelect> selectables;
		private final boolean isPreserveEmptyValue;
		private final IdFieldName identifierKind;
		
		/**
		 * constructor
		 * 
		 * @param typeId
		 * @param selectables
		 * @param isPreserveEmptyValue
		 * @param identifierKind
		 */
		protected EnoviaSubQuery(final String typeId,
								 final Collection<EnoviaObjectSelect> selectables, 
								 final boolean isPreserveEmptyValue,
								 final IdFieldName identifierKind) {
			this.typeId = typeId;
			this.selectables = selectables;
			this.isPreserveEmptyValue = isPreserveEmptyValue;
			this.identifierKind = identifierKind;
		}

		/**
		 * @return the typeId
		 */
		public String getTypeId() {
			return this.typeId;
		}

		/**
		 * @return the selectables
		 */
		public Collection<EnoviaObjectSelect> getSelectables() {
			return this.selectables;
		}

		/**
		 * @return the isPreserveEmptyValue
		 */
		public boolean isPreserveEmptyValue() {
			return this.isPreserveEmptyValue;
		}

		/**
		 * @return the identifierKind
		 */
		public IdFieldName getIdentifierKind() {
			return this.identifierKind;
		}

		@Override
		public int hashCode() {
			// Only typeId and selectables feed hash and equality; sub-queries that differ only in
			// the flag or in identifierKind compare equal.
			return com.google.common.base.Objects.hashCode(this.typeId) ^ HashUtils.hashCode(this.selectables);
		}

		@Override
		public boolean equals(final Object other) {
			if (this == other)  return true;
			if (!(other instanceof EnoviaSubQuery)) return false;
			
			final EnoviaSubQuery that = EnoviaSubQuery.class.cast(other);
			// Selectables must match element by element in iteration order.
			return Objects.equal(this.typeId, that.typeId) &&
				    Iterables.elementsEqual(this.selectables, that.selectables);
		}
		
		
	}
	
	/**
	 * Sub-query over a path, built from a PathQuery or directly from its four parts.
	 */
	public static class EnoviaPathSubQuery extends EnoviaSubQuery {

		/**
		 * constructor
		 * 
		 * @param typeId
		 * @param selectables
		 * @param isPreserveEmptyValue
		 * @param identifierKind
		 */
		public EnoviaPathSubQuery(String typeId,
								  Collection<EnoviaObjectSelect> selectables, 
								  boolean isPreserveEmptyValue,
								  IdFieldName identifierKind) {
			super(typeId, selectables, isPreserveEmptyValue, identifierKind);
			
		}
		
		/**
		 * constructor
		 * 
		 * @param query
		 */
		public EnoviaPathSubQuery(final PathQuery query) {
			// Collections2.transform returns a lazy view, not a copy. Each iteration builds new
			// EnoviaObjectSelect objects from the query's current selectables, so the attribute-id
			// check and any IllegalArgumentException happen when the view is iterated, not here,
			// and later changes to the query's selectables show through.
			super(query.getRef().getId(), Collections2.transform(query.getSelectables(), selectable -> new EnoviaObjectSelect(selectable)), query.isPreserveEmptyValues(), query.getIdentifier());
		}
		
		/**
		 * function that returns a {@link EnoviaPathSubQuery} from a {@link PathQuery}
		 */
		public final static Function<PathQuery, EnoviaPathSubQuery> 	FROM_PATH_QUERY = new Function<PathQuery, EnoviaPathSubQuery>() {
			
			/**
			 * @see com.google.common.base.Function#apply(java.lang.Object)
			 */
			@Override
			public EnoviaPathSubQuery apply(final PathQuery input) {
				// Lets a collection of PathQuery values be mapped with Guava transforms into path
				// sub-queries.
				return new EnoviaPathSubQuery(input);
			}
			
		}; 		

		/**
		 * @see com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaSubQuery#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(final Object other) {
			// The extra type test keeps a path sub-query and a link sub-query with the same type
			// id and selectables unequal, which the base check alone would accept.
			return super.equals(other) && other instanceof EnoviaPathSubQuery;
		}

	}
	
	/**
	 * Link counterpart of EnoviaPathSubQuery, built from a LinkQuery or directly from its parts,
	 * with the same fields and comparison rules.
	 */
	public static class EnoviaLinkSubQuery extends EnoviaSubQuery {

		/**
		 * constructor
		 * 
		 * @param typeId
		 * @param selectables
		 * @param isPreserveEmptyValue
		 * @param identifierKind
		 */
		public EnoviaLinkSubQuery(String typeId,
								  Collection<EnoviaObjectSelect> selectables, 
								  boolean isPreserveEmptyValue,
								  IdFieldName identifierKind) {
			super(typeId, selectables, isPreserveEmptyValue, identifierKind);
			
		}
		
		/**
		 * constructor 
		 * 
		 * @param query
		 */
		public EnoviaLinkSubQuery(final LinkQuery query) {
			// The same lazy view as in the path form: selects are built anew on each iteration of
			// the query's selectables.
			super(query.getRef().getId(), Collections2.transform(query.getSelectables(), selectable -> new EnoviaObjectSelect(selectable)), query.isPreserveEmptyValues(), query.getIdentifier());
		}
		
		/**
		 * function that returns a {@link EnoviaLinkSubQuery} from a {@link LinkQuery}
		 */
		public final static Function<LinkQuery, EnoviaLinkSubQuery> 	FROM_LINK_QUERY = new Function<LinkQuery, EnoviaLinkSubQuery>() {
			
			/**
			 * @see com.google.common.base.Function#apply(java.lang.Object)
			 */
			@Override
			public EnoviaLinkSubQuery apply(final LinkQuery input) {
				return new EnoviaLinkSubQuery(input);
			}
			
		}; 	

		/**
		 * @see com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectRequest.EnoviaSubQuery#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(final Object other) {
			// Mirrors the path check, so a link sub-query never equals a path sub-query in either
			// direction.
			return super.equals(other) && other instanceof EnoviaLinkSubQuery;
		}
	}


    /**
     *  This class provides the declaration of an EnoviaObject interface.
     */
    public static class EnoviaObjectInterface implements Serializable {
        /** Serial version UID. */
        private static final long serialVersionUID = 1L;

    /** interface identifier. */
        private final String interfaceId;
        
        /** selectables associated with this interface */
        private final Collection<EnoviaObjectSelect> selectables;
        
        /**
         * Constructor of an instance.
         * @param interfaceId a Object interface identifier
         */
        public EnoviaObjectInterface(final String interfaceId) {
            super();
            // The selectables list starts empty and getSelectables returns it directly, so callers
            // add an interface's selectables through that list.
            this.selectables = Lists.newArrayList();
            this.interfaceId = interfaceId;
        }
        
        /**
         * get the interface identifier
         * 
         * @return
         * 		the identifier
         */
        public String getInterfaceId() {
            return this.interfaceId;
        }
        
        /**
         * get the selectables of the interface
         * 
         * @return
         * 		the selectables collection
         */
        public Collection<EnoviaObjectSelect> getSelectables() {
        	return this.selectables;
        }

        /**
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // interfaceId must be non-null, or hashCode throws NullPointerException; hash and
            // equality use the id and the selectables in iteration order.
            return this.interfaceId.hashCode() ^ HashUtils.hashCode(this.selectables);
        }

        /**
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object other) {
            if (this == other) return true;
            if (!(other instanceof EnoviaObjectInterface)) return false;

            final EnoviaObjectInterface eoi = EnoviaObjectInterface.class.cast(other);
            return Objects.equal(this.interfaceId, eoi.interfaceId)
                && Iterables.elementsEqual(this.selectables, eoi.selectables);
        }
    }

	/**
	 * @see com.dalvaza.enovia.api.rest.common.json.Payload#getShortDescription()
	 */
	@Override
	public String getShortDescription() {
		// ObjectType and source are always written, with null showing as null; whereClause,
		// queriedTypeId and pageId appear only when non-empty. Example: an empty whereClause,
		// queriedTypeId "t1" and pageId "p2" end the text with ,queriedTypeId t1,pageId p2}.
		final StringBuilder builder = new StringBuilder();
		builder.append("GetEnoviaObjectRequest: {ObjectType: ").append(this.objectType);
		builder.append(", source: ").append(this.source); 
		if (!Strings.isNullOrEmpty(this.whereClause)) {
			builder.append(",whereClause ").append(this.whereClause);
		}
		if (!Strings.isNullOrEmpty(this.queriedTypeId)) {
			builder.append(",queriedTypeId ").append(this.queriedTypeId);
		}
		if (!Strings.isNullOrEmpty(this.pageId)) {
			builder.append(",pageId ").append(this.pageId);
		}
		return builder.append('}').toString();
	}

}
