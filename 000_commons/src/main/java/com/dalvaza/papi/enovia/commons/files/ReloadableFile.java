package com.dalvaza.papi.enovia.commons.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * One file whose content is re-read when it changes. A new version is one never read, or one whose
 * last-modified time, size or content differs from the last read; the disk is checked for it at
 * most once per period.
 */
public class ReloadableFile {
    private static final int DEFAULT_PERIOD_SECONDS = 60;

    private final File file;
    private final long periodNanos;

    private boolean read;
    private boolean changed;
    private long lastCheck;
    private long lastModified;
    private long size;
    private byte[] content;

    public ReloadableFile(File file) {
        this(file, DEFAULT_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    public ReloadableFile(File file, int period, TimeUnit unit) {
        this.file = file;
        this.periodNanos = unit.toNanos(period);
    }

    /** Identity of the file, usable as a map key. */
    public String getURL() {
        return file.toURI().toString();
    }

    public synchronized boolean isNewVersionAvailable() {
        if (!read || changed) {
            return true;
        }
        long now = System.nanoTime();
        if (now - lastCheck >= periodNanos) {
            lastCheck = now;
            changed = hasChanged();
        }
        return changed;
    }

    private boolean hasChanged() {
        if (file.lastModified() != lastModified || file.length() != size) {
            return true;
        }
        try {
            return !Arrays.equals(Files.readAllBytes(file.toPath()), content);
        } catch (IOException e) {
            return true;
        }
    }

    /** Reads the current content; it counts as seen only once {@link #markRead(Version)} is called. */
    synchronized Version readVersion() throws IOException {
        long modified = file.lastModified();
        byte[] bytes = Files.readAllBytes(file.toPath());
        return new Version(modified, bytes);
    }

    synchronized void markRead(Version version) {
        this.read = true;
        this.changed = false;
        this.lastCheck = System.nanoTime();
        this.lastModified = version.lastModified;
        this.size = version.bytes.length;
        this.content = version.bytes;
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }

    /** The content of the file at one read. */
    static final class Version {
        private final long lastModified;
        private final byte[] bytes;

        private Version(long lastModified, byte[] bytes) {
            this.lastModified = lastModified;
            this.bytes = bytes;
        }

        String getText() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
