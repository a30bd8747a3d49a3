package com.dalvaza.enovia.api.client;

/**
 * What the option means is left to each implementation.
 */
public interface CloseableWithOption extends Closeable {

    /*
     * Closes this IO source with an option, triggering whatever effects are appropriate.
     * @throws Exception if the IO source encounters an error when it shutsdwown
     */
       void close(String option) throws Exception;
}
