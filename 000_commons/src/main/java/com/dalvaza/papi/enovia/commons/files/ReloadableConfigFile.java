package com.dalvaza.papi.enovia.commons.files;

import com.dalvaza.papi.enovia.commons.serialization.Serializer;

/** The parsed content of a {@link ReloadableFile}, parsed again when the file changes. */
public class ReloadableConfigFile<T> {
    private final ReloadableFile file;
    private final Serializer<T> serializer;
    private T content;

    public ReloadableConfigFile(ReloadableFile file, Serializer<T> serializer) {
        this.file = file;
        this.serializer = serializer;
    }

    /**
     * The content, read and parsed again when a new version of the file is available. A failed
     * read or parse leaves the file unread, so the next call tries again.
     */
    public synchronized T get() throws Exception {
        if (content == null || file.isNewVersionAvailable()) {
            ReloadableFile.Version version = file.readVersion();
            content = serializer.deserialize(version.getText());
            file.markRead(version);
        }
        return content;
    }

    /** True until the first successful {@link #get()}, then only after the file changed. */
    public boolean isNewVersionAvailable() {
        return file.isNewVersionAvailable();
    }

    public String getURL() {
        return file.getURL();
    }
}
