package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.base.Strings;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

/**
 * Simple json serializer for Throwable and derived class.
 * 
 */
public class ThrowableSimpleSerializer extends AbstractSimpleTypeSerializer<Throwable> {

    /** Classname of the identified throwable. */
    private static final String THROWABLE_CLASSNAME_ATTRIBUTE = "classname";

    /** Message of the throwable. */
    private static final String THROWABLE_MESSAGE_ATTRIBUTE = "message";

    /** Cause attribute of the throwable. */
    private static final String THROWABLE_CAUSE_ATTRIBUTE = "cause";

    /** Stacktrace of the throwable. */
    private static final String THROWABLE_STACKTRACE_ARRAY = "stacktrace";

    /** Suppressed throwables that leads to the exception being reported. */
    private static final String THROWABLE_SUPPRESSED = "suppressed";
    
    /** Stacktrace line number. */
    private static final String STACKTRACE_LINE_ATTRIBUTE = "line";
    
    /** Stacktrace method name. */
    private static final String STACKTRACE_METHOD_ATTRIBUTE = "method";
    
    /** Stacktrace filename name. */
    private static final String STACKTRACE_FILE_ATTRIBUTE = "file";
    
    /** Stacktrace class name. */
    private static final String STACKTRACE_CLASS_ATTRIBUTE = "class";

    /**
     * Tells whether the class has a public constructor with the given parameter types.
     */
    private static boolean hasConstructor(final Class<?> clazz, final Class<?>... parameterTypes) {
        try {
            clazz.getConstructor(parameterTypes);
            return true;
        } catch (final NoSuchMethodException ex) {
            return false;
        }
    }
    
    /**
     * Internal method to deserialize a throwable and its cause if any. 
     * 
     * @param objectReader
     *            Json Object input stream. 
     * @return a {@link Throwable} being deserialized. 
     * @throws RuntimeException when an error occurs. 
     */
    public static Throwable deSerialize(final JsonObject objectReader) {
        // The class name is required: getString without a default throws when the key is missing
        // or is not a string. The message is optional and null when absent.
        final String classname = objectReader.getString(THROWABLE_CLASSNAME_ATTRIBUTE);
        final String message = objectReader.getString(THROWABLE_MESSAGE_ATTRIBUTE, null);
        StackTraceElement[] stackTrace = null;
        if (objectReader.containsKey(THROWABLE_STACKTRACE_ARRAY)
                && objectReader.get(THROWABLE_STACKTRACE_ARRAY).getValueType() == JsonValue.ValueType.ARRAY) {
            // Building stacktrace elements
            final JsonArray array = objectReader.getJsonArray(THROWABLE_STACKTRACE_ARRAY);
            // Each entry must be an object, and class and method must be present because
            // StackTraceElement rejects a null class or method name. A missing line becomes -1.
            stackTrace = new StackTraceElement[array.size()];
            for (int stidx = 0; stidx < array.size(); stidx++) {
                final JsonObject stackTraceStr = array.getJsonObject(stidx);
                stackTrace[stidx] = new StackTraceElement(stackTraceStr.getString(STACKTRACE_CLASS_ATTRIBUTE, null),
                        stackTraceStr.getString(STACKTRACE_METHOD_ATTRIBUTE, null), stackTraceStr.getString(
                                STACKTRACE_FILE_ATTRIBUTE, null), stackTraceStr.getInt(STACKTRACE_LINE_ATTRIBUTE, -1));
            }
        }
        Throwable cause = null;
        if (objectReader.containsKey(THROWABLE_CAUSE_ATTRIBUTE)
                && objectReader.get(THROWABLE_CAUSE_ATTRIBUTE).getValueType() == JsonValue.ValueType.OBJECT) {
            // The cause chain is rebuilt recursively, one call per nested level, before the outer
            // throwable so it can be passed to that throwable's constructor.
            cause = deSerialize(objectReader.getJsonObject(THROWABLE_CAUSE_ATTRIBUTE));
        }
        Throwable result;
        try {
            // The class is loaded with this class's loader and without running static
            // initializers. A name that does not resolve or is not a Throwable ends in the
            // fallback below.
            final Class<? extends Throwable> throwableClass = Class
                    .forName(classname, false, ThrowableSimpleSerializer.class.getClassLoader())
                    .asSubclass(Throwable.class);
            // A class without the constructor for a branch moves on to the next branch. The default
            // constructor is used only when there is neither message nor cause to keep.
            if (message != null && cause != null && hasConstructor(throwableClass, String.class, Throwable.class)) {
                // Message + cause
                result = (Throwable) throwableClass.getConstructor(String.class, Throwable.class).newInstance(message,
                        cause);
            } else if (message != null && hasConstructor(throwableClass, String.class)) {
                // Message, and the cause set afterwards
                result = (Throwable) throwableClass.getConstructor(String.class).newInstance(message);
                if (cause != null) {
                    result.initCause(cause);
                }
            } else if (cause != null && hasConstructor(throwableClass, Throwable.class)) {
                // Cause
                result = (Throwable) throwableClass.getConstructor(Throwable.class).newInstance(cause);
            } else if (message == null && cause == null) {
                // Default constructor
                result = (Throwable) throwableClass.getDeclaredConstructor().newInstance();
            } else {
                throw new NoSuchMethodException(classname + " has no constructor that keeps the message and cause");
            }
        } catch (final Exception ex) {
            // Failed to find constructor or create instance
            // Returning at least a base Throwable instance.
            if (message != null && cause != null) {
                // The fallback keeps the message, cause, stack trace and suppressed entries, but
                // the result is a plain Throwable, not the named class.
                result = new Throwable(message, cause);
            } else if (message != null) {
                result = new Throwable(message);
            } else if (cause != null) {
                result = new Throwable(cause);
            } else {
                result = new Throwable();
            }
        }
        // Setting stacktrace elements
        if (stackTrace != null) {
            // This replaces the stack trace captured when the instance was constructed here.
            result.setStackTrace(stackTrace);
        }
        if (objectReader.containsKey(THROWABLE_SUPPRESSED)
                && objectReader.get(THROWABLE_SUPPRESSED).getValueType() == JsonValue.ValueType.ARRAY) {
            // We have some suppressed elements in the throwable
            final JsonArray suppressedArray = objectReader.getJsonArray(THROWABLE_SUPPRESSED);
            for (int idx = 0; idx < suppressedArray.size(); idx++) {
                // Non-object entries are skipped.
                if (suppressedArray.get(idx).getValueType() == JsonValue.ValueType.OBJECT) {
                    result.addSuppressed(deSerialize(suppressedArray.getJsonObject(idx)));
                }
            }
        }
        return result;
    }    
    /**
     * Serialization for throwable. 
     * 
     * @param throwable
     *            Throwable to be serialized
     * @param gen
     *            stream to write the data onto.
     */
    public void serializeInternal(final JsonGenerator  gen, final Throwable throwable) {
        gen.write(THROWABLE_CLASSNAME_ATTRIBUTE, throwable.getClass().getName());
        // A null or empty message is omitted, so an empty message is read back as null.
        if (!Strings.isNullOrEmpty(throwable.getMessage())) {
            gen.write(THROWABLE_MESSAGE_ATTRIBUTE, throwable.getMessage());
        }
        if (throwable.getStackTrace() != null && throwable.getStackTrace().length > 0) {
            gen.writeStartArray(THROWABLE_STACKTRACE_ARRAY);
            for (StackTraceElement ste : throwable.getStackTrace()) {
                gen.writeStartObject();
                // The line number is written as it is and may be negative. A missing or empty file
                // name is omitted and read back as null.
                gen.write(STACKTRACE_LINE_ATTRIBUTE, ste.getLineNumber());
                gen.write(STACKTRACE_CLASS_ATTRIBUTE, ste.getClassName());
                gen.write(STACKTRACE_METHOD_ATTRIBUTE, ste.getMethodName());
                if (!Strings.isNullOrEmpty(ste.getFileName())) {
                    gen.write(STACKTRACE_FILE_ATTRIBUTE, ste.getFileName());
                }
                gen.writeEnd();
            }
            gen.writeEnd();
        }
        if (throwable.getCause() != null) {
            // The cause and suppressed throwables are written as nested objects with the same
            // layout, which the recursive reader above expects.
            gen.writeStartObject(THROWABLE_CAUSE_ATTRIBUTE);
            serializeInternal(gen, throwable.getCause());
            gen.writeEnd();
        }
        if (throwable.getSuppressed() != null && throwable.getSuppressed().length > 0) {
            gen.writeStartArray(THROWABLE_SUPPRESSED);
            for (Throwable throwSup : throwable.getSuppressed()) {
                gen.writeStartObject();
                serializeInternal(gen, throwSup);
                gen.writeEnd();
            }
            gen.writeEnd();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Throwable deSerializeInternal(final JsonObject reader) {
        return deSerialize(reader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void serializeInternal(JsonGenerator jwriter, Throwable obj, SerializationContext ctx)
            throws Exception {
        serializeInternal(jwriter, obj);      
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Throwable deSerializeInternal(JsonObject reader, SerializationContext ctx) throws Exception {
        return deSerializeInternal(reader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<Throwable> getSupportedClass() {
        return Throwable.class;
    }
   
}
