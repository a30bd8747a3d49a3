package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.beans.serialization.json.AuditReportSimpleSerializer;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.enovia.api.serialization.Serializer;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.io.CountingWriter;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Low level Json Serializer/Deserializer which takes care of converting the Java POJO beans supported by the API into their JSON representation . <br/>
 *
 * It follows a delegation-based model to serialize any supported POJO into its JSON representation. <br/>
 * All supported POJOs have a specific serializer declared in the {@link SimpleJsonSerializer#KNOWN_SERIALIZERS} list.<br/>
 */
public class SimpleJsonSerializer implements Serializer {

    /**
     * Environment property to trace the JSON content on either input stream or output stream. The content is collected from the input stream or the output streams used by the
     * underlying serializer and written to a rolling file stored into the run folder of the Connectors. <br/>
     */
    public static final String TRACE_JSON_ENVIRONMENT_PROPERTY = "trace.json";

    /**
     * File name used to store the JSON content (without the suffix). The suffix will be <i>-in.log</i> when recording the input streams <br/>
     * and <i>-out.log</i> when recording the output streams <br/>
     */
    public static final String JSON_LOG_OUTPUT = "jsonTraces";

    /**
     * Inner enumeration used to track the content of a recorded byte stream. <br/>
     */
    private static enum JsonTraceDir {

        /**
         * Holds records for the JSON input stream(s). <br/>
         */
        TRACE_INPUT("-in.log"),

        /**
         * Holds records for the JSON output stream(s). <br/>
         */
        TRACE_OUTPUT("-out.log");

        private final String suffix;

        /**
         * Private constructor to create the enumeration instance sets of streams for input or output tracing. <br/>
         * 
         * @param suf
         *            the Filename suffix to use for this recording. <br/>
         */
        private JsonTraceDir(String suf) {
            this.suffix = suf;
        }

        /**
         * Initialize the output tracing stream if needed <br/>
         * 
         * @param existing
         *            The existing output stream to use. The method may return the actual existing stream or <br/>
         *            a new one depending on the amount of content already written exceeding 25 MB. <br/>
         *            The code expects to get <i>null</i> if no previous stream has been created. In any other case, it is its responsibility to properly close the stream and the <br/>
         *            associated file. <br/>
         * @return the Output stream to be used. <br/>
         * @throws IOException
         *             if the file underlying the stream cannot be opened. <br/>
         */
        public CountingWriter initIfNeededOutputStream(CountingWriter existing) throws IOException {
            // Check if we have to create a target file where to record the JSON content or to handle file rotation
            // due to max size excess <i>25 MB</i>

            // Track the total amount of bytes already recorded to see if we need to rotate the log file because
            // we are exceeding a particular size <i>25 MB</i>
            if ((existing == null) || (existing.getCount() > (25 * 1024 * 1024))) {
                // A new writer is opened on first use (existing is null) and whenever the current
                // one has counted more than 25 * 1024 * 1024 = 26,214,400; otherwise the same
                // writer is returned unchanged.
                CountingWriter newOut = null;
                // Callers already hold this lock and re-enter it here. It keeps the close, rename
                // and reopen of the shared file name from interleaving with another trace write.
                synchronized (JSON_LOG_LOCK) {

                    // Create either the file out.log or in.log depending on the type of the log file to create
                    File out = new File(ConnectorsEnvironment.getInstance().getRunDir(), JSON_LOG_OUTPUT + this.suffix);

                    // Close the existing stream if any. Close it only if required, e.g. if the file size exceeds 25 MB.
                    if (existing != null)
                        try {
                            // This is reached only for a writer past the size limit. It is closed
                            // before the move so its buffered content ends up in the rotated file.
                            existing.close();
                        } catch (final IOException io) {
                            // A close failure is only logged; rotation and reopening still go
                            // ahead.
                            logger.warn("Cannot close JSON tracing file '{}'", out.getAbsolutePath());
                        }

                    // If the file already exists, rotate it to be nice with the log file.
                    if (out.exists()) {
                        // Create the new name for the file. For this, append the current date and time
                        // to the existing base name without the extension so that we always have a new traced
                        // filename
                        String newName = FilenameUtils.getBaseName(out.getName())
                                + DateTimeWrapper.now().print(new DateTimeDisplay("yyyy-MM-dd_HH-mm")) + ".log";
                        // The base name drops the .log extension, so jsonTraces-in.log is moved to
                        // jsonTraces-in followed by the minute stamp and .log. Two rotations
                        // within the same minute target the same name.
                        File rotatedOut = new File(ConnectorsEnvironment.getInstance().getRunDir(), newName);
                        try {
                            // If the move fails, the old file stays in place. The new writer opens
                            // it in append mode, so earlier content is kept and the file keeps
                            // growing.
                            FileUtils.moveFile(out, rotatedOut);
                        } catch (final IOException io) {
                            logger.warn("Cannot move JSON tracing file '{}' to '{}'", out.getAbsolutePath(), rotatedOut);
                        }
                    }
                    // Create the new file or a reference to it
                    // Note the internal instances always refers to the same file so there is no inconsistency in
                    // the following lines
                    newOut = new CountingWriter(new OutputStreamWriter(new FileOutputStream(out, true), "UTF-8"));
                }
                return newOut;
            } else {
                // Nothing to do, use the existing stream
                return existing;
            }
        }
    }

    /**
     * Inner class used to wrap a {@link Reader} in order to record the content read from it. <br/>
     * The recorded content is written to the <i>jsonTraces-in.log</i> file stored in the {@link ConnectorsEnvironment#getRunDir() run folder} directory. <br/>
     */
    private final class TraceJsonReader extends Reader {

        private final Reader reader;
        /**
         * Holds every character read, in memory, until writeJsonTrace copies it, so its size grows
         * with the size of the request.
         */
        private final StringWriter traceStream;
        /**
         * Taken when the reader is wrapped, so the trace header shows when reading started, not
         * when the record was written.
         */
        private final DateTimeWrapper timestamp;

        /**
         * Default constructor. <br/>
         * 
         * @param in
         *            the reader used to access the stream to read from. <br/>
         */
        public TraceJsonReader(Reader in) {
            this.reader = in;
            this.timestamp = DateTimeWrapper.now();
            this.traceStream = new StringWriter(1024);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            int read = 0;
            // Reader.lock defaults to this wrapper, so each read and its recording happen as one
            // step and the trace keeps the order of reads.
            synchronized (this.lock) {
                read = this.reader.read(cbuf, off, len);
                // A read returns -1 at end of stream and may return 0; only positive counts are
                // copied to the trace.
                if (read > 0) {
                    this.traceStream.write(cbuf, off, read);
                }
            }
            return read;
        }

        /**
         * Close the original stream. <br/>
         */
        @Override
        public void close() throws IOException {
            // Only the wrapped reader is closed. The recorded content stays in memory and reaches
            // the file only through writeJsonTrace.
            this.reader.close();
        }

        /**
         * Write the original reference content on the original stream to the configured trace output. <br/>
         * 
         * @throws IOException
         *             If an I/O error occurs. <br/>
         */
        public void writeJsonTrace() throws IOException {
            // Reopening, the header and the copy run under one lock, so records from concurrent
            // requests do not interleave in the trace file.
            synchronized (JSON_LOG_LOCK) {
                try {
                    // Re-open the stream
                    jsonIn = JsonTraceDir.TRACE_INPUT.initIfNeededOutputStream(jsonIn);
                    // Each record starts with a blank line and the timestamp taken when the reader
                    // was wrapped.
                    jsonIn.write("\n" + this.timestamp.print(new DateTimeDisplay()) + "\n");
                    // Write the original content and flush
                    CharSource.wrap(this.traceStream.getBuffer()).copyTo(jsonIn);
                    jsonIn.flush();
                } catch (final IOException io) {
                    // Tracing errors are logged and swallowed. This method runs in a finally
                    // block, and an IOException thrown there would replace the deserialization
                    // result or its exception.
                    logger.error("Failed to trace JSON reader content", io);
                }
            }
        }
    }

    /**
     * Inner class used to wrap a {@link Writer} in order to record the content written to it. <br/>
     * The recorded content is written to the <i>jsonTraces-out.log</i> file stored in the {@link ConnectorsEnvironment#getRunDir() run folder} directory. <br/>
     */
    private final class TraceJsonWriter extends Writer {

        private final Writer writer;
        /**
         * Holds every character written, in memory, until writeJsonTrace copies it.
         */
        private final StringWriter traceStream;
        private final DateTimeWrapper timestamp;

        /**
         * Default constructor. <br/>
         * 
         * @param out
         *            the Writer used to write to the target stream. <br/>
         */
        public TraceJsonWriter(Writer out) {
            this.writer = out;
            this.timestamp = DateTimeWrapper.now();
            this.traceStream = new StringWriter(1024);
        }

        /**
         * Write the buffer to the stream. <br/>
         */
        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            // The target receives the data first; if that write throws, the chunk is not recorded.
            this.writer.write(cbuf, off, len);
            this.traceStream.write(cbuf, off, len);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void flush() throws IOException {
            // Only the target is flushed. The trace buffer is in memory and is written out by
            // writeJsonTrace.
            this.writer.flush();
        }

        /**
         * Close the stream. <br/>
         */
        @Override
        public void close() throws IOException {
            this.writer.close();
        }

        /**
         * Write the original reference content of the data written on the original stream to the configured trace output. <br/>
         * I/O errors on the trace output are logged and not propagated. <br/>
         * 
         * @throws IOException
         *             If an I/O error occurs. <br/>
         */
        public void writeJsonTrace() throws IOException {
            // Same locking as the reader trace, so output records from concurrent requests stay
            // whole.
            synchronized (JSON_LOG_LOCK) {
                try {
                    // Re-open the stream
                    jsonOut = JsonTraceDir.TRACE_OUTPUT.initIfNeededOutputStream(jsonOut);
                    jsonOut.write("\n" + this.timestamp.print(new DateTimeDisplay()) + "\n");
                    // Write the original content and flush
                    CharSource.wrap(this.traceStream.getBuffer()).copyTo(jsonOut);
                    jsonOut.flush();
                } catch (final IOException io) {
                    // Logged and swallowed for the same reason as the reader trace, since this
                    // also runs in a finally block.
                    logger.error("Failed to trace JSON writer content", io);
                }
            }
        }
    }

    /** Static logger for this class. */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(SimpleJsonSerializer.class);

    /** Exclusive lock for synchronization on {@link #jsonIn} and {@link #jsonOut} */
    private static final Object JSON_LOG_LOCK = new Object();

    /**
     * Static instance listing all simple serializers managed by this (de)serializer. <br/>
     */
    private static final Collection<AbstractSimpleTypeSerializer<?>> KNOWN_SERIALIZERS = Lists.newArrayList(
            new LoginRequestSimpleSerializer(),
            new AuthenticateRequestSimpleSerializer(),
            new DataModelRequestSimpleSerializer(),
            new GetEnoviaObjectRequestSimpleSerializer(),
            new LoginResponseSimpleSerializer(),
            new AuthenticateResponseSimpleSerializer(),
            new DataModelResponseSimpleSerializer(),
            new GetEnoviaObjectResponseSimpleSerializer(),
            new FileContainerSimpleSerializer(),
            new LogoutRequestSimpleSerializer(),
            new LogoutResponseSimpleSerializer(),
            new AuditReportSimpleSerializer(),
            new IndexedDataModelSimpleSerializer(),
            new ManageEventMonitorRequestSimpleSerializer(),
            new ManageEventMonitorResponseSimpleSerializer(),
            new GetEventsRequestSimpleSerializer(),
            new GetEventsReponseSimpleSerializer(),
            new CheckEventsRequestSimpleSerializer(),
            new CheckEventsReponseSimpleSerializer(),
            new PingRequestSimpleSerializer(),
            new PingResponseSimpleSerializer(),
            new VersionResponseSimpleSerializer(),
            new CheckoutResponseSimpleSerializer(),
            new ApiResponseSimpleSerializer(),
            new CloseCommandResultRequestSimpleSerializer(),
            new CloseCommandResultResponseSimpleSerializer(),
            new ApiStatusResponseSimpleSerializer(),
            new VoidObjectSimpleSerializer(),
            new MatrixObjectHolderSimpleSerializer(),
            new GetSecurityStatusRequestSimpleSerializer(),
            new GetSecurityStatusResponseSimpleSerializer(),
            new AgentConfigurationResponseSerializer(),
            new FetchObjectRequestSimpleSerializer(),
            new BasicFileFilterSimpleTypeSerializer(),
            new GetDeletedObjectsSinceRequestSimpleSerializer(),
            new GetDeletedObjectsSinceResponseSimpleSerializer(),
            new RunJPOCommandRequestSimpleSerializer(),
            new RunJPOCommandResponseSimpleSerializer(),
            new GetAccessListRequestSimpleSerializer(),
            new GetAccessListResponseSimpleSerializer(),
            new AdminTypePropertyRequestSimpleSerializer(),
            new AdminTypePropertyResponseSimpleSerializer(),
            new GetPolicyResponseSimpleSerializer(),
            new CacheSymbolicNamesRequestSimpleSerializer(),
            new CacheSymbolicNamesResponseSimpleSerializer(),
            new GetPathRequestSimpleSerializer(),
            new GetPathResponseSimpleSerializer(),
            new GetEventsGlobalStatusRequestSimpleSerializer(),
            new GetEventsGlobalStatusResponseSimpleSerializer());

    /**
     * Mapping between known classes. <br/>
     * There is no notion of order between these mappings. <br/>
     */
    private static final Map<Class<?>, AbstractSimpleTypeSerializer<?>> SERIALIZERS_INDEX = Maps.newHashMap();

    /*
     * Populate the index of all supported classes
     */
    static {
        // When two serializers report the same supported class, the later one in KNOWN_SERIALIZERS
        // overwrites the earlier one in this index.
        for (final AbstractSimpleTypeSerializer<?> s : KNOWN_SERIALIZERS) {
            SERIALIZERS_INDEX.put(s.getSupportedClass(), s);
        }
    }

    /**
     * Return an instance of a {@link AbstractSimpleTypeSerializer} object for a particular type of object. <br/>
     * It uses the index {@link #SERIALIZERS_INDEX} to find the specific supported serializer type. <br/>
     * 
     * @param <O>
     *            the type of the object being handled. <br/>
     * @param clazz
     *            the type of the object to handle. <br/>
     * @return the {@link AbstractSimpleTypeSerializer} to use to serialize or deserialize object of the specified type. <br/>
     */
    @SuppressWarnings("unchecked")
    protected static <O> AbstractSimpleTypeSerializer<O> getSupportedSerializerFromClass(Class<O> clazz) {
        // This is an exact class lookup only; a subclass of a supported class gets null here.
        return (AbstractSimpleTypeSerializer<O>) SERIALIZERS_INDEX.get(clazz);
    }

    /**
     * Online tracing of JSON written by the serializer. <br/>
     * This is a stream to trace the content of all JSON produced by this serializer. <br/>
     */
    private CountingWriter jsonOut = null;

    /**
     * Online tracing of JSON read by the deserializer. <br/>
     * This is a stream to trace the content of all JSON consumed by this serializer. <br/>
     */
    private CountingWriter jsonIn = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public <O> O deSerialize(Class<O> clazz, Reader reader) throws Exception {
        Preconditions.checkNotNull(clazz, "A class must be provided to deserialize");
        AbstractSimpleTypeSerializer<O> s = getSupportedSerializerFromClass(clazz);
        // Deserialization needs the exact supported class. Unlike serialization, there is no
        // instanceof fallback.
        Preconditions.checkArgument(s != null, "Object of type '" + clazz.getName() + "' is not supported");
        // The property is read on every call, so tracing can be switched without re-creating the
        // serializer. Anything but a case-insensitive "true", including an unset property,
        // disables it.
        boolean traceActive = Boolean.parseBoolean(ConnectorsEnvironment.getInstance().getEnvironmentProperty(TRACE_JSON_ENVIRONMENT_PROPERTY));
        if (traceActive) {
            TraceJsonReader jsonReader = new TraceJsonReader(reader);
            try {
                // The trace is written in finally even when deserialization fails, so the input
                // that caused the error is still recorded.
                return s.deSerialize(clazz, jsonReader);
            } finally {
                // Trace the original content of the stream to the target output file.
                jsonReader.writeJsonTrace();
            }
        }
        return s.deSerialize(clazz, reader);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <O> void serialize(O object, Writer writer, SerializationContext context) throws Exception {
        Preconditions.checkNotNull(object, "Cannot serialize null instance");
        // getSupportedSerializer throws IllegalArgumentException for unsupported types rather than
        // returning null.
        AbstractSimpleTypeSerializer<O> s = getSupportedSerializer(object);
        Preconditions.checkArgument(s != null, "Object of type '" + object.getClass().getName() + "' is not supported");
        boolean traceActive = Boolean.parseBoolean(ConnectorsEnvironment.getInstance().getEnvironmentProperty(TRACE_JSON_ENVIRONMENT_PROPERTY));
        if (traceActive) {
            TraceJsonWriter jsonWriter = new TraceJsonWriter(writer);
            try {
                // The wrapper is not flushed itself; the original writer is flushed after either
                // branch.
                s.serialize(object, jsonWriter, context);
            } finally {
                // Trace the original content of the stream to the target output file.
                jsonWriter.writeJsonTrace();
            }
        } else {
            s.serialize(object, writer, context);
        }
        // Must flush the stream to send the generated content back to the caller.
        writer.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <O> O deSerialize(Class<O> clazz, Reader reader, SerializationContext context) throws Exception {
        Preconditions.checkNotNull(clazz, "A class must be provided to deserialize");
        AbstractSimpleTypeSerializer<O> s = getSupportedSerializerFromClass(clazz);
        Preconditions.checkArgument(s != null, "Object of type '" + clazz.getName() + "' is not supported");
        boolean traceActive = Boolean.parseBoolean(ConnectorsEnvironment.getInstance().getEnvironmentProperty(TRACE_JSON_ENVIRONMENT_PROPERTY));
        if (traceActive) {
            TraceJsonReader jsonReader = new TraceJsonReader(reader);
            try {
                return s.deSerialize(clazz, jsonReader, context);
            } finally {
                // Trace the original content of the stream to the target output file.
                jsonReader.writeJsonTrace();
            }
        }
        return s.deSerialize(clazz, reader, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <O> void serialize(O object, Writer writer) throws Exception {
        Preconditions.checkNotNull(object, "Cannot serialize null object");
        // Get the serializer to use for the object being handled.
        AbstractSimpleTypeSerializer<O> s = getSupportedSerializer(object);
        boolean traceActive = Boolean.parseBoolean(ConnectorsEnvironment.getInstance().getEnvironmentProperty(TRACE_JSON_ENVIRONMENT_PROPERTY));
        if (traceActive) {
            TraceJsonWriter jsonWriter = new TraceJsonWriter(writer);
            try {
                s.serialize(object, jsonWriter);
            } finally {
                // Trace the original content of the stream to the target output file.
                jsonWriter.writeJsonTrace();
            }
        } else {
            s.serialize(object, writer);
        }
        // Must flush the stream to send the generated content back to the caller.
        writer.flush();
    }

    /**
     * Return the appropriate serializer delegate to serialize or deserialize the specified object. <br/>
     * The delegate is selected based on its capability to handle the full object through the {@link AbstractSimpleTypeSerializer#getSupportedClass()} method. <br/>
     * 
     * @param <O>
     *            the type of the object being handled. <br/>
     * @param object
     *            the instance of the object to handle. <br/>
     * @return the {@link AbstractSimpleTypeSerializer} to use to serialize or deserialize the object. <br/>
     * @throws Exception
     *             in case of errors like non supported objects. <br/>
     */
    @SuppressWarnings("unchecked")
    protected static <O> AbstractSimpleTypeSerializer<O> getSupportedSerializer(O object) throws Exception {

        Preconditions.checkNotNull(object, "Cannot find serializer of null object");

        // First of all, check if we can lookup the serializer by simply referring to the object's class
        AbstractSimpleTypeSerializer<O> s = getSupportedSerializerFromClass((Class<O>) object.getClass());
        // The exact-class index is tried first; the scan below handles subclasses and
        // implementations of supported types.
        if (s != null)
            return s;

        // Look now in the list of all serializers if any serializer can handle directly the object being handled.
        for (final AbstractSimpleTypeSerializer<?> ser : KNOWN_SERIALIZERS) {
            // The first match in KNOWN_SERIALIZERS order wins. A serializer for a general type
            // listed before a more specific one would take over the specific type's subclasses.
            if (ser.getSupportedClass().isInstance(object)) {
                return (AbstractSimpleTypeSerializer<O>) ser;
            }
        }
        throw new IllegalArgumentException("Object of type '" + object.getClass().getName() + "' is not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormatExtension() {
        return "json";
    }
}
