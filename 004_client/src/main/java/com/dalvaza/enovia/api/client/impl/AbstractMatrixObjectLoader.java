/*
 * Loads objects for a typed query and can localize selected values through the ENOVIA resource
 * bundle, which it reaches only by reflection. The constructor checks whether any selectable asks
 * for translation. Only then does it load the bundle class and bind two static String-returning
 * methods, index the translated selectables by name and copy the configured bundle names.
 * Subclasses implement load and pass raw attribute maps through translateIfNeeded. That method
 * tries framework keys built per field kind, then falls back to template keys looked up across
 * each bundle. A substitution function for attribute names is also built once from the query's
 * program codes.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.enovia.api.container.Type;
import com.dalvaza.enovia.api.container.ValueTranslationKey;
import com.dalvaza.enovia.api.container.helper.MatrixObjectHelper;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.container.indexation.CodeField;
import com.dalvaza.enovia.api.container.indexation.Selectable;
import com.dalvaza.enovia.api.container.indexation.Selectables;
import com.dalvaza.enovia.api.container.indexation.TypeQuery;
import com.dalvaza.enovia.api.container.indexation.impl.BasicTranslationKeyImpl;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply load, which builds an MO from an OWS resource and a path. The inherited state
 * (query, bound methods, translation index, bundle names, substitution function) is fixed in the
 * constructor and only read afterwards.
 */
public abstract class AbstractMatrixObjectLoader<T extends Type, QUERY extends TypeQuery<T>, MO, OWS> {

    /**
     * Lazily bound handle to a static method that returns a String. It has three states: not
     * initialized, initialized with an implementation (usable), and initialized without one
     * (disabled). call demands that init or disable ran first.
     */
    private final static class MethodDefinition {

        public final String methodName;

        private final Class<?>[] parameterTypes;

        private Method implementation;

        private boolean isInitialized;

        public MethodDefinition(String methodName, Class<?>... parameterTypes) {
            this.methodName = methodName;
            this.parameterTypes = parameterTypes;
            implementation = null;
            isInitialized = false;
        }

        /**
         * Does nothing once an implementation is bound. A public instance method is rejected with
         * the "static" message, a non-public one with the "public" message, and a non-String
         * return type with its own message. Any Throwable from the lookup, such as
         * NoSuchMethodException, is logged and swallowed. The finally block marks the handle
         * initialized even on failure, so a later call returns null instead of failing its
         * precondition.
         */
        public void init(Class<?> clazz) {
            if (implementation != null) {
                return;
            }
            try {
                Method tmp = clazz.getMethod(methodName, parameterTypes);
                if (!Modifier.isStatic(tmp.getModifiers()) && Modifier.isPublic(tmp.getModifiers())) {
                    logger.error("Found method {}({}), but is has to be static, and is not");
                    return;
                }
                if (!Modifier.isPublic(tmp.getModifiers())) {
                    logger.error("Found method {}({}), but is has to be public, and is not");
                    return;
                }
                if (tmp.getReturnType() != String.class) {
                    logger.error("Found method {}({}), but is has to return a String, but returns "
                            + tmp.getReturnType().getSimpleName());
                    return;
                }
                implementation = tmp;
            } catch (Throwable e) {
                logger.error(
                        "Cannot load method {}({}), you are not running on a non compliant version "
                                + "for translations (V6R2013x or higher is required)",
                        e, clazz.getName(), Joiner.on(',').join(parameterTypes));
            } finally {
                isInitialized = true;
            }
        }

        public boolean isUsable() {
            // Non-short-circuit & on two booleans gives the same result as &&; both operands are
            // simply evaluated.
            return isInitialized & (implementation != null);
        }

        /**
         * Marking the handle initialized without an implementation makes call return null quietly,
         * which is how the constructor switches translation off.
         */
        public void disable() {
            isInitialized = true;
            implementation = null;
        }

        /**
         * Returns null when no implementation is bound or when invocation fails. Otherwise it
         * returns the String result of invoking the method with a null receiver, since the target
         * is static. Arguments must match parameterTypes in order.
         */
        public String call(Object... parameters) {
            Preconditions.checkState(isInitialized, "Cannot use translation method " + methodName + "("
                    + Joiner.on(',').join(parameterTypes) + ") because it has not been initialized");
            if (implementation == null) {
                // checkState has already passed, so isInitialized is true here and only the
                // verbose level decides which message is written.
                if (isInitialized && logger.isVerboseEnabled()) {
                    logger.verbose("Cannot translate value because invocation of method '{}' is not initialized",
                            methodName);
                } else {
                    logger.verbose("Cannot translate value because invocation of method '{}' is being disabled",
                            methodName);
                }
                return null;
            }
            try {
                // The cast sits inside the try, so a non-String result is caught and handled like
                // any other invocation failure.
                return String.class.cast(implementation.invoke(null, parameters));
            } catch (Throwable e) {
                // The stack trace is attached only when debug logging is on; otherwise only the
                // method name is logged.
                if (logger.isDebugEnabled()) {
                    logger.error("Cannot translate value because invocation of method '{}' has generated an error", e,
                            implementation.getName());
                } else {
                    logger.error("Cannot translate value because invocation of method '{}' has generated an error",
                            implementation.getName());
                }
                return null;
            }
        }

    }

    /**
     * Static so the nested MethodDefinition and the static loadClass can share it.
     */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AbstractMatrixObjectLoader.class);

    /**
     * Resolved at runtime through Class.forName, so the loader still works when this class is
     * absent from the classpath.
     */
    private static final String ENOVIA_RESOURCE_BUNDLE_CLASS = "com.matrixone.apps.domain.util.EnoviaResourceBundle";

    protected final QUERY query;

    /**
     * Bound to getProperty(Context, bundle name, Locale, key), the lookup used by the
     * bundle-iteration fallback in translate.
     */
    private final MethodDefinition getPropertMth;

    /**
     * Bound to getFrameworkStringResourceProperty(Context, key, Locale), used for the per-kind
     * framework keys in translateIfNeeded.
     */
    private final MethodDefinition getFrameworkStringResourcePropertyMth;

    /**
     * Copied from ResourceBundleHolder only when some field is translated; otherwise it is an
     * empty immutable set, so Translate finds no bundle to search.
     */
    private final Set<String> translationBundleNames;

    /**
     * Maps a selectable's name to itself for every translated selectable. An empty map makes
     * translateIfNeeded return its input untouched.
     */
    private final Map<String, Selectable> valueTranslationKeys;

    /**
     * Maps Matrix attribute keys to the keys used in the loaded objects, leaving program codes of
     * the query unchanged.
     */
    protected final Function<String, String> attrNameSubstitutionFun;

    /**
     * Kinds are tried in declaration order through values(). HISTORY, TYPE and STATE match only
     * their own field names, while RANGE and DIMENSION accept any field. For field "type", the
     * TYPE key is tried first, then the RANGE and DIMENSION keys. Example: field "current", policy
     * "Std Policy", value "In Work" gives "emxFramework.State.Std Policy.In Work", which the
     * caller turns into "emxFramework.State.Std_Policy.In_Work".
     */
    private enum KindOfTranslate {
        HISTORY {
            @Override
            public boolean isSupportedFied(String field) {
                return "history".equals(field);
            }

            @Override
            public String makeKey(String attr, String value) {
                return "emxFramework.History." + value;
            }
        },
        TYPE {
            @Override
            public boolean isSupportedFied(String field) {
                return "type".equals(field);
            }

            @Override
            public String makeKey(String attr, String value) {
                return "emxFramework.Type." + value;
            }
        },
        STATE {
            @Override
            public boolean isSupportedFied(String field) {
                return "current".equals(field) || "state".equals(field);
            }

            @Override
            public String makeKey(String attr, String value) {
                return "emxFramework.State." + attr + "." + value;
            }
        },
        RANGE {
            @Override
            public boolean isSupportedFied(String field) {
                return true;
            }

            @Override
            public String makeKey(String attr, String value) {
                return "emxFramework.Range." + attr + "." + value;
            }
        },
        DIMENSION {
            @Override
            public boolean isSupportedFied(String field) {
                return true;
            }

            @Override
            public String makeKey(String attr, String value) {
                return "emxFramework.Range.Dimension." + value;
            }
        };

        public abstract boolean isSupportedFied(String field);

        public abstract String makeKey(String attr, String value);

    }

    /**
     * Returns null on any failure, including linkage errors, so callers must treat null as "no
     * bundle available". The log level depends on whether verbose logging is on.
     */
    private static final Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable e) {
            if (logger.isVerboseEnabled()) {
                logger.verbose(
                        "Cannot load class '{}', you are not running on a server install or your "
                                + "version is not compliant (V6R2013x or higher) with label translation",
                        e, className);
            } else {
                logger.info("Cannot load class '{}', no translations will be available from ENOVIA resource bundle",
                        className);
            }
            return null;
        }
    }

    /**
     * With no programs it returns the shared MATRIX_KEY_2_CV_KEY function. Otherwise program codes
     * are captured in a set and returned verbatim, and every other key goes through
     * substituteAttributeKey. Example: with a program whose code is "calc", apply("calc") returns
     * "calc" unchanged.
     */
    protected static <T extends Type, Q extends TypeQuery<T>> Function<String, String> makeSubstitutionFunction(
            final Q query) {
        if (CollectionUtils.isEmpty(query.getPrograms())) {
            return MatrixObjectHelper.MATRIX_KEY_2_CV_KEY;
        }
        final Set<String> noSubstitution = Sets.newHashSetWithExpectedSize(query.getPrograms().size());
        for (CodeField selectable : query.getPrograms()) {
            noSubstitution.add(selectable.getCode());
        }
        return new Function<String, String>() {
            public String apply(String arg0) {
                if (noSubstitution.contains(arg0)) {
                    return arg0;
                }
                return MatrixObjectHelper.substituteAttributeKey(arg0);
            }
        };
    }

    /**
     * Fallback templates, tried in this order. Each is expanded by BasicTranslationKeyImpl into
     * candidate bundle keys for a source type, policy, field and value. The value-specific Range
     * and Dimension forms come before the attribute-only forms, so a per-value label wins when
     * both exist.
     */
    private static final Iterable<String> defaultAttributeValueTranslationKeys =
            ImmutableList.of(
                "Range.${attribute}.${value}",
                "Dimension.${attribute}.${value}",
                "Range.${attribute}",
                "Dimension.${attribute}"
            );

    /**
     * Reflection is attempted only when at least one selectable is translated; otherwise both
     * methods are disabled without touching the class loader. Translation is enabled only when
     * both methods bind.
     */
    public AbstractMatrixObjectLoader(QUERY query) {
        this.query = query;
        getPropertMth = new MethodDefinition("getProperty", Context.class, String.class, Locale.class, String.class);
        getFrameworkStringResourcePropertyMth = new MethodDefinition("getFrameworkStringResourceProperty",
                Context.class, String.class, Locale.class);
        Class<?> enoviaBundleClass;
        if (Iterables.any(query.getSelectables(), Selectables.IS_TRANSLATED_FILTER)) {
            enoviaBundleClass = loadClass(ENOVIA_RESOURCE_BUNDLE_CLASS);
        } else {
            enoviaBundleClass = null;
        }
        if (enoviaBundleClass != null) {
            getPropertMth.init(enoviaBundleClass);
            getFrameworkStringResourcePropertyMth.init(enoviaBundleClass);
        } else {
            getPropertMth.disable();
            getFrameworkStringResourcePropertyMth.disable();
        }
        // Both methods are required, because the per-kind lookup uses one and the bundle fallback
        // uses the other.
        if (getPropertMth.isUsable() & getFrameworkStringResourcePropertyMth.isUsable()) {
            valueTranslationKeys = Maps.newHashMap();
            for (Selectable selectable : query.getSelectables()) {
                if (selectable.isTranslated()) {
                    valueTranslationKeys.put(selectable.getName(), selectable);
                }
            }
            if (logger.isVerboseEnabled()) {
                if (valueTranslationKeys.isEmpty()) {
                    logger.debug("No translated selects found for '" + query.getName() + "'");
                } else {
                    logger.debug("The following fields of '" + query.getName() + "' are requested to be translated: "
                            + Joiner.on(',').join(valueTranslationKeys.keySet()));
                }
            }
        } else {
            valueTranslationKeys = Collections.emptyMap();
            // Written whenever either method is unusable, including when selectables are
            // translated but the bundle class or its methods could not be bound.
            logger.verbose("No translated selects defined for " + query.getName() + "'");
        }
        if (!valueTranslationKeys.isEmpty()) {
            translationBundleNames = Sets.newHashSet();
            Iterables.addAll(translationBundleNames, ResourceBundleHolder.getInstance().getResourceBundleNames());
        } else {
            translationBundleNames = Collections.emptySet();
        }
        // Built last and independently of translation, so it is available even when no value is
        // translated.
        attrNameSubstitutionFun = makeSubstitutionFunction(query);
    }

    /**
     * Implementations return the loaded object for the given resource and path, and may throw any
     * exception.
     */
    public abstract MO load(SafeContext context, OWS restResource, Collection<PathContainer> path) throws Exception;

    /**
     * Returns attrs itself when nothing is translated or the context is null. Otherwise it returns
     * a new immutable map with the same keys, where each value of a translated field is replaced
     * by its label or kept as is. ImmutableMap rejects nulls, so every key and value list in attrs
     * must be non-null.
     */
    protected Map<java.lang.String, java.util.List<java.lang.String>> translateIfNeeded(SafeContext context,
            Map<java.lang.String, java.util.List<java.lang.String>> attrs) {
        if (valueTranslationKeys.isEmpty()) {
            return attrs;
        }
        if (context == null) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("No safe context found, no translations will be done");
            }
            return attrs;
        }
        ImmutableMap.Builder<String, List<String>> builder = ImmutableMap.builder();
        // Only the first "policy" value is used. It replaces the field name in STATE keys, because
        // state labels are keyed per policy.
        String policy = getValueOf(attrs, "policy");
        for (Map.Entry<java.lang.String, java.util.List<java.lang.String>> entry : attrs.entrySet()) {

            Selectable selectable = valueTranslationKeys.get(entry.getKey());
            // An entry is translated only if its field is indexed, its selectable has a locale and
            // it has at least one value. All other entries are copied unchanged.
            if (selectable != null && selectable.getTranslationLocale() != null
                    && !CollectionUtils.isEmpty(entry.getValue())) {
                List<String> translatedValues = Lists.newArrayListWithCapacity(entry.getValue().size());
                for (String v : entry.getValue()) {
                    String value = null;
                    // Each value is tried against the applicable kinds in turn, and the first real
                    // translation stops the loop. Spaces in the whole key become underscores
                    // before lookup.
                    KindOfTranslate[] kindsOfTranslate = KindOfTranslate.values();
                    for (KindOfTranslate kindOfTranslate : kindsOfTranslate) {
                        if (kindOfTranslate.isSupportedFied(entry.getKey())) {
                            String look;
                            if (kindOfTranslate == KindOfTranslate.STATE && !Strings.isNullOrEmpty(policy)) {
                                look = kindOfTranslate.makeKey(policy, v).replace(' ', '_');
                            } else {
                                look = kindOfTranslate.makeKey(entry.getKey(), v).replace(' ', '_');
                            }
                            value = getFrameworkStringResourcePropertyMth.call(context.getContext(), look,
                                    selectable.getTranslationLocale());
                            // A null result or one equal to the key means the bundle has no entry.
                            // value is reset so the next kind or the fallback is tried.
                            if (value == null || look.equals(value)) {
                                logger.debug(
                                        "Failed to find a of a {} for select '{}' with value '{}'. Will iterate over "
                                                + "the collections of bundles",
                                        kindOfTranslate.name(), entry.getKey(), value);
                                value = null;
                            } else {
                                if (logger.isVerboseEnabled()) {
                                    logger.verbose("Translation of a {} found for select '{}' with value '{}'",
                                            kindOfTranslate.name(), entry.getKey(), value);
                                }
                                break;
                            }
                        }
                    }
                    // Fallback runs templates × source types × candidate keys. The labelled break
                    // leaves all three loops on the first key whose translation differs from
                    // itself.
                    if (value == null) {
                        defaultAttributeValueTranslationKeys:
                        for (String lookFor : defaultAttributeValueTranslationKeys) {
                            ValueTranslationKey key = new BasicTranslationKeyImpl(lookFor);
                            for (T t : query.getSourceTypes()) {
                                for (String k : key.getResourceBundleKey(t, getValueOf(attrs,
                                    "policy"), entry.getKey(), v)) {
                                    if (logger.isVerboseEnabled()) {
                                        logger.verbose("Trying to translate key '{}'", k);
                                    }
                                    // Translate returns the key itself when nothing is found, so
                                    // inequality with k is the hit test. Resetting value to null
                                    // keeps the original when every candidate misses.
                                    value = Translate(context, selectable.getTranslationLocale()).apply(k);
                                    if (!value.equals(k)) {
                                        if (logger.isVerboseEnabled()) {
                                            logger.verbose("Translation key '{}' found for select '{}' with value '{}'",
                                                    k, entry.getKey(), value);
                                        }
                                        break defaultAttributeValueTranslationKeys;
                                    }
                                    value = null;
                                }
                            }
                        }

                    }
                    // Values that find no translation are kept as is, so the output list has the
                    // same size and order as the input.
                    if (value != null) {
                        translatedValues.add(value);
                    } else {
                        translatedValues.add(v);
                    }
                }
                builder.put(entry.getKey(), translatedValues);
            } else {
                builder.put(entry);
            }
        }
        return builder.build();
    }

    /**
     * Searches every configured bundle, in the unspecified order of a HashSet, and returns the
     * first non-empty label. Otherwise it returns the input unchanged. For each bundle it makes up
     * to four lookups. Example: bundle "emxFramework" and key "Range.Color.Red" try emxFramework
     * with "Range.Color.Red", then with "emxFramework.Range.Color.Red", then
     * emxFrameworkStringResource with both keys.
     */
    private final Function<String, String> Translate(final SafeContext safeContext, final Locale translationLocale) {
        return new Function<String, String>() {
            @Override
            public String apply(String valueToTranslate) {
                if (!getPropertMth.isUsable()) {
                    if (logger.isVerboseEnabled()) {
                        logger.verbose("Cannot translate value because translate method is null");
                    }
                    return valueToTranslate;
                }
                if (safeContext == null) {
                    if (logger.isVerboseEnabled()) {
                        logger.verbose("Cannot translate value because safe context is null");
                    }
                    return valueToTranslate;
                }
                Context context = safeContext.getContext();
                String value;
                // When the first try in a bundle finds nothing and the other tries also miss, the
                // loop moves on to the next bundle.
                for (String bundleName : translationBundleNames) {
                    // First try, value to translate lookup as is
                    value = translate(context, bundleName, translationLocale, valueToTranslate);
                    if (StringUtils.isEmpty(value)) {
                        if (logger.isVerboseEnabled()) {
                            logger.verbose("No value found for default value, trying using bundle name as prefix : '{}'",
                                    valueToTranslate);
                        }
                        // Second try, but with bundle name as prefix
                        value = translate(context, bundleName, translationLocale, (new StringBuilder(bundleName))
                                .append(".").append(valueToTranslate).toString());
                        if (StringUtils.isNotEmpty(value)) {
                            if (logger.isVerboseEnabled()) {
                                logger.verbose("Found a valid translation value using bundle prefix : '{}'->'{}'",
                                        valueToTranslate, value);
                            }
                            return value;
                        }
                        // Third try, with StringResource as suffix on bundle name
                        if (!bundleName.endsWith("StringResource")) {
                            value = translate(context, bundleName + "StringResource", translationLocale, valueToTranslate);
                            if (StringUtils.isEmpty(value)) {
                                if (logger.isVerboseEnabled()) {
                                    logger.verbose(
                                            "No value found for default value and bundle suffix, trying using bundle "
                                                    + "name as prefix : '{}'", valueToTranslate);
                                }
                                // Fourth and final try, with StringResource as bundle suffix and bundle name as prefix
                                value = translate(context, bundleName + "StringResource", translationLocale, (new StringBuilder(
                                        bundleName)).append(".").append(valueToTranslate).toString());
                                if (StringUtils.isNotEmpty(value)) {
                                    if (logger.isVerboseEnabled()) {
                                        logger.verbose("Found a valid translation value using bundle prefix : '{}'->'{}'",
                                                valueToTranslate, value);
                                    }
                                    return value;
                                }
                            } else {
                                return value;
                            }
                        }

                    } else {
                        return value;
                    }
                }
                return valueToTranslate;
            }
        };
    }

    /**
     * Returns null both when the bundle yields an empty value and when it echoes the label back. A
     * non-null result is therefore always a real translation that differs from the label.
     */
    private String translate(Context context, String bundleNameToUse, Locale translationLocale, String labelToTranslate) {
        String value;
        value = getPropertMth.call(context, bundleNameToUse, translationLocale, labelToTranslate);
        if (StringUtils.isEmpty(value)) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("No translation found for label '{}' in bundle '{}'", labelToTranslate, bundleNameToUse);
            }
        } else if (!value.equals(labelToTranslate)) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Label '{}' translated into '{}'", labelToTranslate, value);
            }
            return value;
        } else {
            if (logger.isVerboseEnabled()) {
                logger.verbose("Value '{}' has no translation in bundle '{}'", labelToTranslate, bundleNameToUse);
            }
        }
        return null;
    }

    /**
     * Parses the first "modified" value with the query's date parser. It returns null when the
     * attribute is missing, has no values or is an empty string.
     */
    protected ENOVIADateTime getModified(Map<String, List<String>> attributes) {
        String o = getValueOf(attributes, "modified");
        if (StringUtils.isEmpty(o)) {
            return null;
        }
        return query.getENOVIADateTimeParser().parseFromEnoviaString(o);
    }

    /**
     * Returns the first element of a multi-valued attribute, or null for a missing key or an empty
     * list. Extra values are ignored.
     */
    protected static String getValueOf(Map<String, List<String>> attributes, String name) {
        List<String> array = attributes.get(name);
        if (array == null || array.isEmpty()) {
            return null;
        }
        return array.get(0);
    }

}
