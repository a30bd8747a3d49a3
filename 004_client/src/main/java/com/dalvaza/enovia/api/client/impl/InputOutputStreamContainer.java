/*
 * Hands bytes written under a name to a reader of the same name, either through an in-memory relay
 * or through a temporary file in a cache directory. openOutputStream registers a pipe for the name
 * on first use, in a map shared under a static lock, and returns its writing end. openInputStream
 * looks up that name and returns the reading end, so the writer must register the name first or
 * the reader gets FileNotFoundException. Without a cache directory, each pipe's relay thread moves
 * ReadWritePayload chunks, close markers and errors between two one-slot queues. With one, the
 * writer fills a timestamped file and the reader waits until that file is closed, reads it, then
 * deletes it.
 */
package com.dalvaza.enovia.api.client.impl;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class InputOutputStreamContainer {
	/**
	 * Static, so map access in every container instance is serialized on this one lock.
	 */
	private static final Object CACHE_LOCK = new Object();
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(InputOutputStreamContainer.class);
	/**
	 * Insertion order is kept, so getAllAvailableFiles lists names in the order they were first
	 * opened; nothing here removes entries, so a repeated openOutputStream for a name reuses its
	 * existing pipe.
	 */
	private final Map<String, InputOutputStream> inputStreamCache = Maps.newLinkedHashMap();
	/**
	 * In-memory pipes run their relay on this pool, each on its own daemon thread, so relays of
	 * several pipes run side by side.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			// Daemon relay threads do not keep the JVM running after the application threads end.
			thread.setDaemon(true);
			return thread;
		}
	});
	private final File cacheDir;

	/**
	 * A null cache directory makes open choose the in-memory pipe for every name.
	 */
	public InputOutputStreamContainer() {
		this.cacheDir = null;
	}

	/**
	 * Creates the directory if it is missing and purges stale files before the instance is used;
	 * failure to create throws IllegalArgumentException.
	 */
	public InputOutputStreamContainer(File cacheDir) {
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
				throw new IllegalArgumentException("Cache dir '" + cacheDir + "' is not usable");
			}
		}

		final long nowMillis = DateTimeWrapper.now().to(TimeUnit.MILLISECONDS);
		// purge cached files older than one day
		for(File file : FileUtils.listFiles(cacheDir, null, true)) {
			// 86400000 ms is 24 × 60 × 60 × 1000, one day; a file last modified 25 hours ago is
			// deleted, one modified 23 hours ago is kept.
			if (file.lastModified() + 86400000L < nowMillis) {
				FileUtils.deleteQuietly(file);
			}
		}
		this.cacheDir = cacheDir;
	}

	/**
	 * The pipe is looked up or created under the lock, but its writing end is opened after the
	 * lock is released.
	 */
	public OutputStream openOutputStream(String fileName) throws Exception {
		final InputOutputStream inputOutputStream;
		synchronized (CACHE_LOCK) {
			if (!inputStreamCache.containsKey(fileName)) {
				inputStreamCache.put(fileName, open(fileName));
			}
			inputOutputStream = inputStreamCache.get(fileName);
		}
		return inputOutputStream.openOutputStream();
	}

	/**
	 * Unlike openOutputStream, this never creates a pipe, and the reading end is opened while the
	 * lock is still held.
	 */
	public InputStream openInputStream(String fileName) throws Exception {
		synchronized (CACHE_LOCK) {
			if (!inputStreamCache.containsKey(fileName)) {
				throw new FileNotFoundException("No file named '" + fileName + "' is referenced");
			}
			return inputStreamCache.get(fileName).openInputStream();
		}

	}

	/**
	 * Called only under CACHE_LOCK, once per new name.
	 */
	private InputOutputStream open(String fileName) {
		if (cacheDir == null) {
			InMemoryInputOutputStream inputOutputStream = new InMemoryInputOutputStream(fileName);
			// The relay starts at once, and its first poll waits 500 ms; a writer that has not
			// delivered a first chunk or a close within that time finds the relay already stopped
			// with an error.
			threadPool.execute(inputOutputStream);
			return inputOutputStream;
		} else {
			// spread cached files over 1024 sub directories
			File dir = new File(cacheDir, "" + Math.abs(fileName.hashCode()) % 1024);
			if (!dir.exists()) {
				if (!dir.mkdir()) {
					throw new IllegalStateException("Cannot create cache dir '" + dir + "'");

				}
			}
			// The per-second timestamp prefix keeps a later file for the same name separate from
			// an earlier one, and its last-modified time feeds the one-day purge.
			return new FileCacheBasedInputOutputStream(
					new File(dir, DateTimeWrapper.now().print(
							new DateTimeDisplay("yyyy-MM-dd_HH-mm-ss")) + "-" + fileName));
		}
	}

	/**
	 * Returns the map's live key view without taking CACHE_LOCK.
	 */
	public Iterable<String> getAllAvailableFiles() {
		return inputStreamCache.keySet();
	}

	/**
	 * Two flags, written by the writer's thread and polled by the reader's thread, carry the open
	 * and closed states between them.
	 */
	private static class FileCacheBasedInputOutputStream implements InputOutputStream {
		private final File cacheFile;
		private final AtomicBoolean outputStreamOpened = new AtomicBoolean(false);
		private final AtomicBoolean outputStreamClosed = new AtomicBoolean(false);

		public FileCacheBasedInputOutputStream(File cacheFile) {
			this.cacheFile = cacheFile;
		}

		@Override
		public OutputStream openOutputStream() throws Exception {
			// Set before the file exists, so a reader already waiting moves on to its second wait,
			// which lasts until close.
			outputStreamOpened.set(true);
			final FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
			return new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					fileOutputStream.write(b);
				}

				@Override
				public void write(byte[] b) throws IOException {
					fileOutputStream.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					fileOutputStream.write(b, off, len);
				}

				@Override
				public void flush() throws IOException {
					fileOutputStream.flush();
				}

				@Override
				public void close() throws IOException {
					fileOutputStream.close();
					// Set only after the file stream is closed, so the reader opens the file only
					// after every written byte has been handed to the file system.
					outputStreamClosed.set(true);
				}
			};
		}

		@Override
		public InputStream openInputStream() throws Exception {
			// Polls every 1 ms; the writer has 120000 ms (two minutes) to open, then 180000 ms
			// (three minutes) more to close, before the reader throws.
			long stamp = DateTimeWrapper.now().to(TimeUnit.MILLISECONDS);
			while (!outputStreamOpened.get()) {
				TimeUnit.MILLISECONDS.sleep(1);
				if (DateTimeWrapper.now().to(TimeUnit.MILLISECONDS) - stamp > 120000L) {
					throw new Exception("File '" + cacheFile + "' has never been opened");
				}
			}

			stamp = DateTimeWrapper.now().to(TimeUnit.MILLISECONDS);
			while (!outputStreamClosed.get()) {
				TimeUnit.MILLISECONDS.sleep(1);
				if (DateTimeWrapper.now().to(TimeUnit.MILLISECONDS) - stamp > 180000L) {
					throw new Exception("File '" + cacheFile + "' has never been closed");
				}
			}

			// A further 20 ms pause follows the close flag before the file is opened for reading.
			TimeUnit.MILLISECONDS.sleep(20);
			final FileInputStream fileInputStream = new FileInputStream(cacheFile);

			return new InputStream() {
				@Override
				public int read(byte[] b) throws IOException {
					return fileInputStream.read(b);
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return fileInputStream.read(b, off, len);
				}

				@Override
				public void close() throws IOException {
					fileInputStream.close();
					// Deleting on close means each cached file can be read through once.
					FileUtils.deleteQuietly(cacheFile);
				}

				@Override
				public int read() throws IOException {
					return fileInputStream.read();
				}
			};

		}
	}

	/**
	 * Relay pipe: the writer's stream cuts bytes into chunks on outputStreamQueue, run forwards
	 * each to inputStreamQueue, and the reader's stream unpacks them, all three threads waiting at
	 * most 500 ms at a time.
	 */
	private static class InMemoryInputOutputStream implements Runnable, InputOutputStream {
		private static final int WAIT_TIME = 500;
		private static final TimeUnit WAIT_TIME_UNIT = TimeUnit.MILLISECONDS;
		/**
		 * Capacity 1 on both queues keeps at most one chunk waiting on each side, so the writer
		 * can only be a few chunks ahead of the reader.
		 */
		private final ArrayBlockingQueue<ReadWritePayload> outputStreamQueue;
		private final ArrayBlockingQueue<ReadWritePayload> inputStreamQueue;
		private final AtomicBoolean outputStreamClosed;
		/**
		 * Set by any side that fails; it ends the run loop, after which nothing drains
		 * outputStreamQueue and the writer's next offer times out.
		 */
		private final AtomicBoolean error;
		/**
		 * Both counters are only reported in log lines.
		 */
		private final AtomicLong readBytes;
		private final AtomicLong writtenBytes;

		private InMemoryInputOutputStream(String fileName) {
			this.outputStreamQueue = new ArrayBlockingQueue<ReadWritePayload>(1);
			this.inputStreamQueue = new ArrayBlockingQueue<ReadWritePayload>(1);
			this.outputStreamClosed = new AtomicBoolean(false);
			this.readBytes = new AtomicLong(0);
			this.writtenBytes = new AtomicLong(0);
			this.error = new AtomicBoolean(false);
			logger.info("Opening input output for file '{}'", fileName);
		}

		@Override
		public void run() {
			while (!error.get()) {
				try {
					if (logger.isVerboseEnabled()) {
						logger.verbose("[PC] Polling output stream queue");
					}
					// A null result after 500 ms means the writer stalled or never wrote; that
					// branch ends the relay with an error payload.
					final ReadWritePayload payload = outputStreamQueue.poll(WAIT_TIME, WAIT_TIME_UNIT);
					if (payload != null) {
						if (logger.isVerboseEnabled()) {
							if (payload.isClose()) {
								logger.verbose("OutputStream is closed");
							} else if (payload.isError()) {
								logger.verbose("Payload is error");
							} else {
								logger.verbose("Found a '{}' byte length payload", payload.getBytes().length);
							}
						}
						// If the reader leaves the previous chunk untaken for 500 ms, the relay
						// flags an error and stops without telling the reader.
						if (!inputStreamQueue.offer(payload, WAIT_TIME, WAIT_TIME_UNIT)) {
							logger.error("Timeout waiting for input stream queue");
							error.set(true);
							return;
						}
						// The close marker is forwarded before the loop ends so the reader can
						// report end of stream.
						if (payload.isClose()) {
							break;
						}
					} else {
						logger.info("Timeout waiting for output stream queue");
						error.set(true);
						inputStreamQueue.offer(ReadWritePayload.error("Timeout waiting for output stream queue"), WAIT_TIME, WAIT_TIME_UNIT);
						logger.info("Written bytes {}, read bytes : {}", writtenBytes.get(), readBytes.get());
						return;
					}
				} catch (Throwable e) {
					if (!outputStreamClosed.get()) {
						error.set(true);
						logger.error("Produce consume input ouput stream", e);
						try {
							inputStreamQueue.offer(ReadWritePayload.error(e));
						} catch(Throwable ex) {
							logger.error("FATAL : cannot write on inputstream queue",ex);
						}
					}
				}
			}
			logger.info("Written bytes {}, read bytes : {}", writtenBytes.get(), readBytes.get());
		}

		@Override
		public OutputStream openOutputStream() {
			return new OutputStream() {
				// Although the buffer holds 2048 bytes, a chunk is sent once 1024 have been
				// written, so only the first 1024 slots are used.
				final byte[] buffer = new byte[2048];
				final AtomicInteger writePosition = new AtomicInteger(0);

				@Override
				public void write(int b) throws IOException {
					// Only write(int) is overridden, so the inherited bulk writes pass through
					// here byte by byte.
					writtenBytes.incrementAndGet();
					buffer[writePosition.get()] = (byte) b;
					writePosition.incrementAndGet();
					// Example: after 1024 single-byte writes the position reaches 1024, a
					// 1024-byte copy is offered, and the position returns to 0.
					if (writePosition.get() >= 1024) {
						try {
							byte[] bufferValue = getBufferValue();
							if (logger.isVerboseEnabled()) {
								logger.verbose("[WRITE] : Offering {} bytes",
										bufferValue.length);
							}
							if (!InMemoryInputOutputStream.this.outputStreamQueue.offer(
									ReadWritePayload.write(bufferValue), WAIT_TIME, WAIT_TIME_UNIT)) {
								throw new IOException("Timeout offering bytes to output stream queue");
							}
							if (logger.isVerboseEnabled()) {
								logger.verbose("[WRITE] : {} bytes offered",
										bufferValue.length);
							}
							// Reset only after a successful offer, so a failed chunk is not
							// reported as sent.
							writePosition.set(0);
						} catch (Throwable e) {
							// Flagging the error also stops the relay loop.
							error.set(true);
							throw new IOException("Cannot write to \"inputstrean\" maybe bytes are not read by consumer", e);
						}

					}
				}

				// Sends any partial chunk, then the close marker, each with a 500 ms limit.
				@Override
				public void close() throws IOException {
					if (logger.isVerboseEnabled()) {
						logger.verbose("Closing output stream");
					}
					try {
						// Example: 1500 bytes written send one 1024-byte chunk during writes, then
						// a 476-byte chunk here.
						if (writePosition.get() > 0 && !InMemoryInputOutputStream.this.outputStreamQueue.offer(
								ReadWritePayload.write(getBufferValue()), WAIT_TIME, WAIT_TIME_UNIT)) {
							throw new IOException("Timeout offering bytes to output stream queue");
						}
						InMemoryInputOutputStream.this.outputStreamQueue.offer(ReadWritePayload.close(), WAIT_TIME, WAIT_TIME_UNIT);
						// Marks the close so failures the relay hits afterwards are not forwarded
						// to the reader.
						InMemoryInputOutputStream.this.outputStreamClosed.set(true);
					} catch (Throwable e) {
						error.set(true);
						throw new IOException("Cannot write to \"inputstrean\" maybe bytes are not read by consumer", e);
					}
					super.close();
				}

				// Copies only the filled part of the buffer, so the payload length equals the
				// number of bytes written since the last send.
				private byte[] getBufferValue() {
					byte[] buf = new byte[writePosition.get()];
					for (int i = 0; i < buf.length; i++) {
						buf[i] = buffer[i];
					}
					return buf;
				}
			};
		}

		@Override
		public InputStream openInputStream() {
			return new InputStream() {
				// writePosition counts the bytes of the current chunk held here and readPosition
				// the next byte to return; a chunk never exceeds 1024 bytes, so 4096 is ample.
				final byte[] buffer = new byte[4096];
				final AtomicInteger writePosition = new AtomicInteger(0);
				final AtomicInteger readPosition = new AtomicInteger(0);
				final AtomicBoolean ended = new AtomicBoolean(false);

				@Override
				public int read() throws IOException {
					// End of stream once the close marker has been seen and the last chunk is
					// fully consumed.
					if (ended.get() && readPosition.get() >= writePosition.get()) {
						return -1;
					}

					if (readPosition.get() >= writePosition.get()) {
						if (logger.isVerboseEnabled()) {
							logger.verbose("[READ] Refreshing byte buffer readPosition={}, writePosition={}", readPosition.get(), writePosition.get());
						}
						// Each new chunk is stored from index 0, so start below is always 0.
						writePosition.set(0);
						ReadWritePayload payload;
						try {
							// A reader timeout of 1000 ms is reported as end of stream only once
							// the close marker was seen; otherwise a warning is logged and it fails.
							payload = InMemoryInputOutputStream.this.inputStreamQueue.poll(1000, WAIT_TIME_UNIT);
						} catch (Throwable e) {
							throw new IOException("Failed to read producers queue", e);
						}
						if (logger.isVerboseEnabled()) {
							logger.verbose("Got payload '{}'", payload);
						}
						// A null payload means nothing arrived within 1000 ms.
						if (payload == null) {
							if(ended.get()) {
								return -1;
							} else {
								logger.warn("Timeout waiting for writer to write (outputstream unclosed)");
								throw new IOException("Timeout waiting for writer to write (outputstream unclosed)");
							}
						} else if (payload.isClose()) {
							logger.info("Close detected");
							ended.set(true);
							return -1;
						} else {
							// An error payload becomes an IOException carrying its message, its
							// cause, or both.
							if (payload.isError()) {
								if (StringUtils.isNotEmpty(payload.getErrorMessage())) {
									if (payload.getError() != null) {
										throw new IOException("Read error : " + payload.getErrorMessage(), payload.getError());
									} else {
										throw new IOException("Read error : " + payload.getErrorMessage());
									}
								} else {
									throw new IOException(payload.getError());
								}
							}
							if (logger.isVerboseEnabled()) {
								logger.verbose("[READ] Offering {} bytes to input stream", payload.getBytes().length);
							}
							int start = writePosition.get();
							for (int i = 0; i < payload.getBytes().length; i++) {
								buffer[start + i] = payload.getBytes()[i];
								writePosition.incrementAndGet();
							}
							// Restarts reading at the first byte of the new chunk.
							readPosition.set(0);
						}
					}
					final byte value = buffer[readPosition.get()];
					readPosition.incrementAndGet();
					InMemoryInputOutputStream.this.readBytes.incrementAndGet();
					// Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255, leaving
					// -1 free to mean end of stream; only read() is overridden, so bulk reads go
					// through it byte by byte.
					return value & 0xFF;
				}
			};
		}

	}


	/**
	 * Immutable message on the relay queues: a data chunk, a close marker, or an error with a
	 * message and/or a cause.
	 */
	private static final class ReadWritePayload {
		private final boolean close;
		private final byte[] bytes;
		private final String errorMessage;
		private final Throwable error;

		public ReadWritePayload(boolean close, byte[] bytes, String errorMessage, Throwable error) {
			this.close = close;
			this.bytes = bytes;
			this.errorMessage = errorMessage;
			this.error = error;
		}

		private static ReadWritePayload close() {
			return new ReadWritePayload(true, null, null, null);
		}

		private static ReadWritePayload write(byte[] bytes) {
			return new ReadWritePayload(false, bytes, null, null);
		}

		private static ReadWritePayload error(String errorMessage) {
			return new ReadWritePayload(false, null, errorMessage, null);
		}

		private static ReadWritePayload error(Throwable error) {
			return new ReadWritePayload(false, null, null, error);
		}

		private boolean isClose() {
			return close;
		}

		private byte[] getBytes() {
			return bytes;
		}

		private String getErrorMessage() {
			return errorMessage;
		}

		private Throwable getError() {
			return error;
		}

		private boolean isError() {
			// An empty message with a null cause counts as no error, so such a payload is treated
			// as data.
			return StringUtils.isNotEmpty(errorMessage) || error != null;
		}

		@Override
		public String toString() {
			// Output is for log lines only; the byte length is shown for data payloads instead of
			// their content.
			final StringBuilder builder = new StringBuilder(this.getClass().getSimpleName()).append("={")
					.append("close='").append(close).append("', ")
					.append("error='").append(isError());
			if (isError()) {
				if (StringUtils.isNotEmpty(errorMessage)) {
					builder.append("', ")
							.append("errorMessage='").append(errorMessage)
							.append("'");
				}
				if (error != null) {
					builder.append("', ")
							.append("throwable='").append(error.getMessage())
							.append("'");
				}
			}
			if (!isClose() && getBytes() != null) {
				builder.append("byteBufferLength=").append(getBytes().length);
			}
			return builder.append("}")
					.toString();
		}
	}

	/**
	 * Demonstration: one thread copies a local file into a file-cached pipe while the main thread
	 * reads the same name back into another file, then logs both sizes for comparison.
	 */
	public static void main(String[] args) throws Exception {
		LogConfigurationHelper logHelper = new LogConfigurationHelper(new LogConfig("INFO", "run", "inputOutput.log", true));
		logHelper.configure();
		final File inputFile = new File("/data/homes/jdoe/INCIDENTS/NG/logs_no_tcl/eotest_no-tcl_log.log");
		final FileInputStream fileInputStream = new FileInputStream(inputFile);
		final File file = new File("/data/homes/jdoe/temp/filePCinout.txt");
		final FileOutputStream stream = new FileOutputStream(file);
		final InputOutputStreamContainer inputOutputStreamContainer = new InputOutputStreamContainer(
				new File(ConnectorsEnvironment.getInstance().getBuildDir(), "enoCheckoutCache"));
		// The writer runs on its own thread so that the writing and reading ends of the pipe are
		// used at the same time.
		ExecutorService service = Executors.newFixedThreadPool(1);
		final AtomicBoolean writeProcessing = new AtomicBoolean(true);
		service.execute(new Runnable() {
			@Override
			public void run() {
				try {
					OutputStream outputStream;
					try {
						outputStream = inputOutputStreamContainer.openOutputStream(inputFile.getName());
					} catch (Exception e) {
						logger.error("An error has occured while processing file", e);
						return;
					}
					IOUtils.copy(fileInputStream, outputStream);
					outputStream.close();
				} catch (IOException e) {
					logger.error("[WRITE] Failed to copy bytes", e);
				}
				writeProcessing.set(false);
			}
		});

		// Gives the writer time to register the name, since openInputStream throws for a name not
		// yet opened.
		TimeUnit.SECONDS.sleep(1);

		InputStream ins = inputOutputStreamContainer.openInputStream(inputFile.getName());
		IOUtils.copy(ins, stream);
		ins.close();
		logger.info("Waiting for writer to end");
		// Busy-waits until the writer thread has finished copying and closed its stream.
		while (writeProcessing.get()) {
			TimeUnit.MILLISECONDS.sleep(10);
		}
		fileInputStream.close();
		stream.close();
		logger.info("Ended with input file size {} and output file size {}", FileUtils.sizeOf(inputFile), FileUtils.sizeOf(file));
		// The fixed pool's worker thread is not a daemon, so the process is ended explicitly.
		System.exit(0);
	}
}
