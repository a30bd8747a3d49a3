package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.ValueTranslationKey;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of translation based on type hierarchy and parameterized key
 */
public class BasicTranslationKeyImpl implements ValueTranslationKey {
	
	 private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(BasicTranslationKeyImpl.class);

	/**
	 * Matches placeholders such as "${type}". Names may contain letters, digits, '.', ':' and '_'.
	 */
	private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([A-Za-z0-9\\.\\:_]+)\\}");

	private static final String TYPE_VAR = "type";
	private static final String VALUE_VAR = "value";
	private static final String ATTRIBUTE_VAR = "attribute";
	private static final String POLICY_VAR = "policy";
	
	private static final Set<String> KNOWN_VARS = ImmutableSet.of(TYPE_VAR, VALUE_VAR, ATTRIBUTE_VAR, POLICY_VAR);
	
	
	private final String keyPattern;

	/**
	 * The pattern with each placeholder name in lower case, as getKey replaces them.
	 */
	private final String lookupPattern;
	
	public BasicTranslationKeyImpl(String keyPattern) {
		if(logger.isVerboseEnabled())
			logger.verbose("Creating translation key with pattern '{}'", keyPattern);
		this.keyPattern = keyPattern;
		Matcher m = VAR_PATTERN.matcher(this.keyPattern);
		final StringBuffer lookup = new StringBuffer();
		while(m.find()) {
			final String varName = m.group(1);
			// The check ignores case and runs once, at construction.
			if (!KNOWN_VARS.contains(StringUtils.lowerCase(varName))) {
				// An unknown placeholder makes the pattern unusable, so it fails here and not at
				// lookup time.
				throw new IllegalStateException("Unknown variable '"+varName+"', must be one of '"+Joiner.on("', '").join(KNOWN_VARS)+"'");
			}
			m.appendReplacement(lookup, Matcher.quoteReplacement("${" + StringUtils.lowerCase(varName) + "}"));
		}	
		m.appendTail(lookup);
		this.lookupPattern = lookup.toString();
	}

	/** {@inheritDoc} */
	@Override
	public Iterable<String> getResourceBundleKey(Type type, String policy, String attribute, String value) {
		ImmutableList.Builder<String> b = ImmutableList.<String>builder();
		// Most specific key first: the type's own key, then one key per type from the parent
		// hierarchy, in reverse of the order getParentHierarchy returns.
		b.add(getKey(type.getName(), attribute, value, policy));
		List<Type> h = Lists.newArrayList(type.getParentHierarchy());
		Collections.reverse(h);
		for (Type a : h) {
			b.add(getKey(a.getName(), attribute, value, policy));
		}
		return b.build();
	}

	/**
	 * Computes the key to find a translation in resource bundles, by replace each variable in the pattern
	 * with the corresponding value
	 * 
	 * In the returned string, white space is replaced by underscore because resource bundle can not handle 
	 * keys with white spaces. 
	 * 
	 * @param type the current type
	 * @param attribute the name of the attribute
	 * @param value the current attribute value
	 * @param policy the current policy
	 * @return the key to use to find the most specific translation for source value
	 */
	private String getKey(String type, String attribute, String value, String policy) {
		// Example: pattern "${type}.${attribute}.${value}" with type "My Part", attribute "Color"
		// and value "Dark Red" gives "My_Part.Color.Dark_Red". Spaces are replaced across the
		// whole result, including literal text from the pattern. A null argument is skipped by
		// replaceEach, so its placeholder stays in the key.
		return StringUtils.replaceEach(lookupPattern, new String[]{"${"+TYPE_VAR+"}", "${"+VALUE_VAR+"}", "${"+ATTRIBUTE_VAR+"}", "${"+POLICY_VAR+"}"},
				new String[]{type, value, attribute, policy}).replace(' ', '_');
	}
	
	public String getKeyPattern() {
		return this.keyPattern;
	}


	/**
	 * Function converting a string defining a key pattern into a suitable {@link ValueTranslationKey} 
	 * 
	 * @param topType the type from which the type hierarchy is browsed to find resource bundles
	 * @return a function to build a {@link BasicTranslationKeyImpl} from a string
	 */
	public static Function<String, ValueTranslationKey> FromString(final Type topType) {
		return new Function<String, ValueTranslationKey>() {
			@Override
			public ValueTranslationKey apply(String pattern) {
				// Each call builds a new key, so the pattern is validated again.
				return new BasicTranslationKeyImpl(pattern);
			}
		};
	}

	/**
	 * @param topType the type from which the type hierarchy is browsed to find resource bundles
	 * @param patterns the string defining the key patterns to use
	 * @return a list of collections of {@link ValueTranslationKey} built from the list of patterns.
	 */
	public static Iterable<ValueTranslationKey> FromStrings(Type topType, Iterable<String> patterns) {
		// The result is a lazy view. Patterns are turned into keys, and validation errors are
		// raised, each time it is iterated.
		return Iterables.transform(patterns, FromString(topType));
	}
	

	@Override
	public String toString() {
		return getKeyPattern();
	}
	
	@Override
	public int hashCode() {
		// Identity rests only on the pattern text, matching equals.
		return Objects.hashCode(keyPattern);
	}
	
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof BasicTranslationKeyImpl)) {
			return false;
		}
		final BasicTranslationKeyImpl other = BasicTranslationKeyImpl.class.cast(object);
		return Objects.equal(keyPattern, other.keyPattern);
	}

}
