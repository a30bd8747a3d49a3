package com.dalvaza.enovia.api.serialization;

import com.dalvaza.papi.enovia.commons.utils.ReflectionLightUtils;
import com.google.common.collect.Maps;

import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton class used to load a {@link Serializer} instance
 *
 */
public class SerializationManager {

    /**
     * This system property is used to select which serializer the project will use.<br>
     * In case the property is set, the named class is instantiated through its parameterless public constructor using
     * reflection. If the property is not set, it will default to a new
     * {@link com.dalvaza.enovia.api.rest.common.serialization.json.SimpleJsonSerializer}.
     */
    public static final String SERIALIZER_CLASS_SYSTEM_PROPERTY = "enovia.commons.serializer.class";
    public static final String SIMPLE_JSON_SERIALIZER_CLASS = "com.dalvaza.enovia.api.rest.common.serialization.json.SimpleJsonSerializer";

    /**
     * Lock used during instance creation
     */
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * The only instance of the current class
     */
    private static SerializationManager INSTANCE;

    /**
     * The {@link Serializer} used by the current instance
     */
    private final Serializer serializer;

    /**
     * Type / Serializer map
     */
    private final Map<Class<? extends Serializable>, CustomSerializer<?>> customSerializers = Maps.newHashMap();

    /**
     * Construct a new Serialization manager wrapping the provided {@link Serializer}, so that registered custom
     * serializers take precedence over it.
     *
     * @param serializer The serializer
     */
    public SerializationManager(Serializer serializer) {
        // The wrapper reads the custom map on every call, so serializers registered after
        // construction still take effect.
        this.serializer = getCustomizableSerializer(serializer);
    }

    /**
     * Returns a serializer delegating to a registered custom serializer when one supports the class, and to the
     * provided source otherwise
     *
     * @param source The serializer to delegate to
     * @return The wrapping serializer
     */
    private Serializer getCustomizableSerializer(final Serializer source) {
        return new Serializer() {
            @SuppressWarnings("unchecked")
            @Override
            public <O> void serialize(O obj, Writer output, SerializationContext context) throws Exception {
                // Lookup uses the exact runtime class, so a subclass of a registered type falls
                // through to the source serializer.
                if (customSerializers.containsKey(obj.getClass())) {

                    CustomSerializer<O> currentCustomSerializer = (CustomSerializer<O>) customSerializers.get(obj
                            .getClass());
                    currentCustomSerializer.serialize(obj, output, context);
                    return;
                }
                source.serialize(obj, output, context);
            }

            @SuppressWarnings("unchecked")
            @Override
            public <O> void serialize(O obj, Writer output) throws Exception {
                // Same exact-class rule as the context overload, but the custom serializer is
                // called without a context.
                if (customSerializers.containsKey(obj.getClass())) {
                    CustomSerializer<O> currentCustomSerializer = (CustomSerializer<O>) customSerializers.get(obj
                            .getClass());
                    currentCustomSerializer.serialize(obj, output);
                    return;
                }
                source.serialize(obj, output);
            }

            @Override
            public String getFormatExtension() {
                // The extension always comes from the wrapped source, which is what registration
                // checks against.
                return source.getFormatExtension();
            }

            @SuppressWarnings("unchecked")
            @Override
            public <O> O deSerialize(Class<O> cls, Reader input, SerializationContext context) throws Exception {
                // Deserialization is routed by the requested class, not by anything in the input.
                if (customSerializers.containsKey(cls)) {
                    CustomSerializer<O> currentCustomSerializer = (CustomSerializer<O>) customSerializers.get(cls);
                    return currentCustomSerializer.deSerialize(input, context);
                }
                return source.deSerialize(cls, input, context);
            }

            @SuppressWarnings("unchecked")
            @Override
            public <O> O deSerialize(Class<O> cls, Reader input) throws Exception {
                if (customSerializers.containsKey(cls)) {
                    CustomSerializer<O> currentCustomSerializer = (CustomSerializer<O>) customSerializers.get(cls);
                    return currentCustomSerializer.deSerialize(input);
                }
                return source.deSerialize(cls, input);
            }
        };
    }

    /**
     * @return The {@link Serializer} used by the current instance of {@link SerializationManager}
     */
    public Serializer getSerializer() {
        return this.serializer;
    }

    /**
     * Register a new custom serializer
     * @param customSerializer the new custom serializer
     * @param <O> the type of the new custom serializer
     */
    public <O extends Serializable> void registerCustomSerializer(CustomSerializer<O> customSerializer) {
        if (customSerializer == null) {
            throw new IllegalArgumentException("Cannot register a null serializer");
        }

        // Extensions are compared ignoring case, so "JSON" and "json" are accepted together.
        if (!customSerializer.getFormatExtension().equalsIgnoreCase(this.serializer.getFormatExtension())) {
            throw new IllegalArgumentException("Cannot register a custom serializer with format '"
                    + customSerializer.getFormatExtension() + "' on a serializer that have extension '"
                    + this.serializer.getFormatExtension() + "'");
        }

        // A second registration for the same supported class replaces the first.
        this.customSerializers.put(customSerializer.getSupportedClass(), customSerializer);
    }

    /**
     * Singleton implementation of getInstance, lazily creating the instance inside a double-checked lock.
     *
     * @return The instance of the current class
     */
    public static final SerializationManager getInstance() {
        // Fast path that skips the lock once the instance exists.
        if (INSTANCE != null) {
            return INSTANCE;
        }
        synchronized (INSTANCE_LOCK) {
            // Checked again under the lock so two threads that both passed the first check create
            // only one instance.
            if (INSTANCE != null) {
                return INSTANCE;
            }
            // If getSerializerImpl throws, INSTANCE stays null and the next call tries again.
            INSTANCE = new SerializationManager(getSerializerImpl());
            return INSTANCE;
        }
    }

    /**
     * Generate function. If the {@link #SERIALIZER_CLASS_SYSTEM_PROPERTY} system property is set to a non empty
     * value, we return a serializer instance of this class; otherwise an instance of
     * {@link #SIMPLE_JSON_SERIALIZER_CLASS} is returned. If the class cannot be instantiated or is not a
     * {@link Serializer}, an {@link IllegalStateException} is thrown.
     *
     * @return A new instance of the expected serializer
     */
    private static Serializer getSerializerImpl() {
        String serializerClass = System.getProperty(SERIALIZER_CLASS_SYSTEM_PROPERTY);

        // An empty value is treated like an absent one and falls back to the JSON serializer.
        if (StringUtils.isEmpty(serializerClass)) {
            serializerClass = SIMPLE_JSON_SERIALIZER_CLASS;
        }
        try {
            // The named class needs a public no-argument constructor.
            Object serializerInstance = Class.forName(serializerClass).newInstance();
            if (!ReflectionLightUtils.isAssignable(serializerInstance.getClass(), Serializer.class)) {
                throw new IllegalArgumentException("Object of class '" + serializerClass + "' cannot be assigned to '"
                        + Serializer.class.getName() + "'");
            }
            return (Serializer) serializerInstance;
        } catch (Throwable e) {
            throw new IllegalStateException("Cannot find serializer class '" + serializerClass + "'", e);
        }
    }
}
