/*
 * Static helpers over the type model. They provide string renderers for interface, business object
 * and relationship types, extractor functions and predicates for Guava collection pipelines, a
 * name-to-identifier converter, and visitors that walk type hierarchies. The visitors rely on
 * double dispatch: a type's accept calls the matching visit method, which either logs
 * (PrintChildren) or tests and collects (FinderVisitor), and then calls accept on the next types
 * so the walk goes on recursively. A FinderVisitor gathers matches in its own list across every
 * visit it receives, so results are read through getMatchingTypes after the walk has returned.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.enovia.api.container.Attribute;
import com.dalvaza.enovia.api.container.InterfaceType;
import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.Visitor;
import com.dalvaza.enovia.api.container.impl.BusinessObjectType;
import com.dalvaza.enovia.api.container.impl.PathType;
import com.dalvaza.enovia.api.container.impl.RelationshipType;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Types {

	/**
	 * Throwing here blocks instantiation even through reflection; together with the abstract
	 * modifier, this leaves only the static members usable.
	 */
	private Types() {
		throw new IllegalAccessError("Not allowed");
	}

	/**
	 * Renders the parent block (empty when there is no parent), then the immediate attributes
	 * joined by their toString inside quotes, then the lineage and the abstract flag. An interface
	 * "X" with id "1", no parent, no attributes and lineage "L" yields interface={name='X',
	 * id='1', selectables=[''], typeLineage='L', abstract=false}.
	 */
	public static Function<InterfaceType, String> INTERFACE_TO_STRING_FULL = new Function<InterfaceType, String>() {

		@Override
		public String apply(InterfaceType input) {
			final String parentStr;

			if (input.getParent() != null) {
				parentStr = ", parent={name='" + input.getParent().getName() + "', id='" + input.getParent().getId() + "'}";
			} else {
				parentStr = "";
			}

			return new StringBuilder("interface={name='").append(input.getName()).append("', id='").append(input.getId()).append("'").append(parentStr).append(", selectables=['")
					.append(Joiner.on("', '").join(input.getImmediateAttributes())).append("']")
					.append(", typeLineage='").append(input.getTypeLineage()).append("', abstract=")
					.append(input.isAbstract()).append("}").toString();
		}
	};

	/**
	 * Shorter form without attributes, and unlike the full form the parent block comes after the
	 * abstract flag, e.g. interface={name='X', id='1', typeLineage='L', abstract=true,
	 * parent={name='P', id='2'}}.
	 */
	public static Function<InterfaceType, String> INTERFACE_TO_STRING_BASIC = new Function<InterfaceType, String>() {

		@Override
		public String apply(InterfaceType input) {
			final String parentStr;
			
			if (input.getParent() != null) {
				parentStr = ", parent={name='" + input.getParent().getName() + "', id='" + input.getParent().getId() + "'}";
			} else {
				parentStr = "";
			}

			return new StringBuilder("interface={name='").append(input.getName()).append("', id='").append(input.getId())
					.append("', typeLineage='").append(input.getTypeLineage()).append("', abstract=").append(input.isAbstract())
					.append(parentStr)
					.append("}")
					.toString();
		}
	};

	/**
	 * Same layout as the basic interface form, but no parent or attributes are rendered.
	 */
	public static Function<BusinessObjectType, String> BUSINESSOBJECT_TYPE_TO_STRING_BASIC = new Function<BusinessObjectType, String>() {

		@Override
		public String apply(BusinessObjectType input) {
			return new StringBuilder("businessObjectType={name='").append(input.getName()).append("', id='").append(input.getId()).append("', typeLineage='")
					.append(input.getTypeLineage()).append("', abstract=").append(input.isAbstract())
					.append("}")
					.toString();
		}
	};

	/**
	 * Same layout as the business object form under the relationshipType label.
	 */
	public static Function<RelationshipType, String> RELATIONSHIP_TYPE_TO_STRING_BASIC = new Function<RelationshipType, String>() {

		@Override
		public String apply(RelationshipType input) {
			return new StringBuilder("relationshipType={name='").append(input.getName()).append("', id='").append(input.getId()).append("', typeLineage='")
					.append(input.getTypeLineage()).append("', abstract=").append(input.isAbstract())
					.append("}")
					.toString();
		}
	};

	/**
	 * Returns a visitor that logs a business object or relationship type tree from the type it is
	 * accepted by. Each type is logged first, then its immediate attributes when printAttributes
	 * is set, then each child is visited depth-first, so output comes in pre-order.
	 */
	public static Visitor PrintChildren(final LoggerWrapper logger, final Iterable<ObjectType> includedPathTypes, final boolean printAttributes) {
		return new Visitor() {

			@Override
			public void visitBusinessObjectType(BusinessObjectType t) {
					// The {} placeholders are filled by the trailing arguments in order: name, id,
					// type lineage.
					logger.info(new StringBuilder(getPrefix(t))
							.append(" + BusinessObject type name='{}' id='{}', typeLineage='{}'")
							.toString(), t.getName(), t.getId(), t.getTypeLineage());

				if (printAttributes) {
					printAttributes(t);
				}

				for (final BusinessObjectType childT : t.getChildren()) {
					childT.accept(this);
				}
			}

			// Interface types produce no output, and their children are not walked.
			@Override
			public void visitInterfaceType(InterfaceType t) {
			}

			// Path types are ignored in the same way.
			@Override
			public void visitPathType(PathType t) {
			}

			@Override
			public void visitRelationshipType(RelationshipType t) {
				logger.info(new StringBuilder(getPrefix(t))
						.append(" + Relationship type name='{}' id='{}', typeLineage='{}'")
						.toString(), t.getName(), t.getId(), t.getTypeLineage());

				if (printAttributes) {
					printAttributes(t);
				}

				for (final RelationshipType childT : t.getChildren()) {
					childT.accept(this);
				}
			}

			// Only the type's own attributes are listed, each with its owner's indentation plus
			// the fixed "     - " marker.
			private void printAttributes(Type type) {
				// Display attributes
				for (final Attribute attr : type.getImmediateAttributes()) {
					logger.info(new StringBuilder(getPrefix(type))
							.append("     - attribute '{}', type='{}'")
							.toString()
							, attr.getName()
							, attr.getType());
				}
			}

			// Indents by one space per entry of the parent hierarchy. A type with three entries
			// gets "   ", and a type with none gets the empty string.
			private String getPrefix(Type type) {
				if (Iterables.isEmpty(type.getParentHierarchy())) {
					return "";
				} else {
					final StringBuilder prefixBuilder = new StringBuilder();

					for (int i = 0; i < Iterables.size(type.getParentHierarchy());++i) {
						prefixBuilder.append(" ");
					}

					return prefixBuilder.toString();
				}
			}
		};
	};

	/**
	 * Builds a FinderVisitor that moves upward through getParentHierarchy of each visited type.
	 * The class argument picks the ObjectType the visitor reacts to, and visits of any other kind
	 * are ignored, so the class must match the starting type or nothing is collected. Unsupported
	 * classes raise IllegalAccessError.
	 */
	public static <T extends Type> FinderVisitor<T> ParentVisitor(Predicate<T> typePred, Class<T> clazz) {
		final ObjectType objectType;
		if (clazz.equals(BusinessObjectType.class)) {
			objectType = ObjectType.BUSINESS_OBJECT;
		} else if (clazz.equals(RelationshipType.class)) {
			objectType = ObjectType.RELATIONSHIP;
		} else if (clazz.equals(InterfaceType.class)) {
			objectType = ObjectType.INTERFACE;
		} else if (clazz.equals(PathType.class)) {
			objectType = ObjectType.PATH;
		} else {
			throw new IllegalAccessError("Type '" + clazz.getName() + "' is not supported");
		}

		return new FinderVisitor<T>(objectType, typePred) {

			@Override
			protected Iterable<T> getNextTypes(T type) {
				return type.getParentHierarchy();
			}
		};
	};

	/**
	 * Same as ParentVisitor, but descends through getChildren, so the start type and every
	 * descendant reached through children are tested.
	 */
	public static <T extends Type> FinderVisitor<T> ChildrenVisitor(Predicate<T> typePred, Class<T> clazz) {

		final ObjectType objectType;

		if (clazz.equals(BusinessObjectType.class)) {
			objectType = ObjectType.BUSINESS_OBJECT;
		} else if (clazz.equals(RelationshipType.class)) {
			objectType = ObjectType.RELATIONSHIP;
		} else if (clazz.equals(InterfaceType.class)) {
			objectType = ObjectType.INTERFACE;
		} else if (clazz.equals(InterfaceType.class)) {
			objectType = ObjectType.INTERFACE;
		} else if (clazz.equals(PathType.class)) {
			objectType = ObjectType.PATH;
		} else {
			throw new IllegalAccessError("Type '" + clazz.getName() + "' is not supported");
		}

		return new FinderVisitor<T>(objectType, typePred) {

			@Override
			protected Iterable<T> getNextTypes(T type) {
				return type.getChildren();
			}
		};
	}

	/**
	 * Collects each visited type of the configured kind that satisfies the predicate. The starting
	 * type itself is tested, and matches are appended in visit order. A type reached more than
	 * once is added once per visit, and reusing an instance keeps earlier matches. The private
	 * constructor limits subclasses to those created inside Types.
	 */
	public static abstract class FinderVisitor<T extends Type> implements Visitor {

		private final ObjectType onObjectType;
		private final Predicate<T> matchingPredicate;
		private final List<T> matchingTypes = Lists.newArrayList();

		private FinderVisitor(ObjectType type, final Predicate<T> matchingPredicate) {
			this.onObjectType = type;
			this.matchingPredicate = matchingPredicate;
		}

		/**
		 * Returns the live list, so it also reflects matches added by later walks.
		 */
		public Iterable<T> getMatchingTypes() {
			return matchingTypes;
		}

		/**
		 * The unchecked cast holds because the visitor acts only when onObjectType equals the kind
		 * of the dispatched type, which the factories derive from T's class.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void visitBusinessObjectType(BusinessObjectType t) {
			if (onObjectType == ObjectType.BUSINESS_OBJECT) {
				visit((T) t);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void visitRelationshipType(RelationshipType t) {
			if (onObjectType == ObjectType.RELATIONSHIP) {
				visit((T)t);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void visitInterfaceType(InterfaceType t) {
			if (onObjectType == ObjectType.INTERFACE) {
				visit((T)t);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void visitPathType(PathType t) {
			if (onObjectType == ObjectType.PATH) {
				visit((T)t);
			}
		}

		/**
		 * The predicate is tested before recursing, so a type is recorded ahead of the types
		 * reached from it.
		 */
		protected void visit(T type) {
			if (matchingPredicate.apply(type)) {
				matchingTypes.add(type);
			}

			// getNextTypes sets the direction. Each next type dispatches back through accept, so a
			// next type of another kind is skipped along with everything beyond it.
			for (final Type nextType : getNextTypes(type)) {
				nextType.accept(this);
			}
		}

		protected abstract Iterable<T> getNextTypes(T t);
	}


	/**
	 * Each call returns a fresh Function reading one property, for use in Guava transforms.
	 */
	public static final <T extends Type> Function<T, String> ToTypeLineage() {
		return new Function<T, String>() {

			@Override
			public String apply(T input) {
				return input.getTypeLineage();
			}

		};
	}

	public static final <T extends Type> Function<T, String> ToId() {
		return new Function<T, String>() {

			@Override
			public String apply(T input) {
				return input.getId();
			}

		};
	}

	public static final <T extends Type> Function<T, String> ToCVTypeName() {
		return new Function<T, String>() {

			@Override
			public String apply(T input) {
				return input.getCVTypeName();
			}

		};
	}

	/**
	 * Yields the bare attribute name, plus an owner-qualified form when the attribute has an
	 * owner. An attribute "Weight" owned by type "Part" gives ["Weight", "Part.Weight"], and an
	 * ownerless one gives ["Weight"].
	 */
	public static final Function<Attribute, Iterable<String>> AttributeToStrings() {
		return new Function<Attribute, Iterable<String>>() {

			@Override
			public Iterable<String> apply(Attribute input) {
				if (input.getOwner() == null) {
					return Collections.singleton(input.getName());
				}
				return Arrays.asList(input.getName(), input.getOwner().getName() + '.' + input.getName());
			}
		};
	}

	/**
	 * Prefixes the snakified name with "botype" for business objects or "reltype" for
	 * relationships, then "_", so "Part Family" becomes "botype_part_family". For any other
	 * ObjectType no prefix is written and the result begins with "_", as in "_part_family".
	 */
	public static final Function<String, String> ToSBAConnectorDatamodelClassName(final ObjectType objectType) {
		return new Function<String, String>() {

			@Override
			public String apply(String input) {
				final StringBuilder typeBuilder = new StringBuilder();

				if (objectType == ObjectType.BUSINESS_OBJECT) {
					typeBuilder.append("botype");
				} else if (objectType == ObjectType.RELATIONSHIP) {
					typeBuilder.append("reltype");
				}
				return typeBuilder.append("_").append(snakify(input)).toString();
			}
		};
	}

	/**
	 * The null check runs when the predicate is built and fails with IllegalArgumentException. The
	 * predicate then matches a type query whose name equals the given one exactly and
	 * case-sensitively, and a query with a null name never matches.
	 */
	public static <T extends TypeQuery<?>> Predicate<T> byTypeQueryNamePredicate(String typeQueryName) {
		Preconditions.checkArgument(typeQueryName != null, "A non null parameter ");

		return new Predicate<T>() {

			@Override
			public boolean apply(T input) {
				return typeQueryName.equals(input.getName());
			}
		};
	}

	/**
	 * Converts a name to lower snake case in these steps: an upper-case run is split before a
	 * capitalized word, a lower-case letter or digit is split from a following capital, and
	 * whitespace runs become one underscore. The text is then lower-cased, and each char that is
	 * not an ASCII letter, a digit or at or above 128 becomes "_". "XMLHttpRequest" gives
	 * "XML_HttpRequest", then "XML_Http_Request", then "xml_http_request", and "CAD-Drawing" gives
	 * "cad_drawing". A null input throws NullPointerException.
	 */
	public static String snakify(final String collectionName) {
		String str = collectionName.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").replaceAll("([a-z\\d])([A-Z])", "$1_$2").replaceAll("\\s+", "_").toLowerCase();
		char[] chars = new char[str.length()];
		str.getChars(0, str.length(), chars, 0);

		for (int i = 0; i < chars.length; ++i) {
			if (!((chars[i] <= 'Z' && chars[i] >= 'A') || (chars[i] <= 'z' && chars[i] >= 'a') || Character.isDigit(chars[i]) || (chars[i] >= 128))) {
				chars[i] = '_';
			}
		}
		return new String(chars);
	}

}
