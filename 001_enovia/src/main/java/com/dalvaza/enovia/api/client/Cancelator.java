package com.dalvaza.enovia.api.client;

/**
 * Polled by running work to learn whether it was canceled.
 */
public interface Cancelator {
    /**
     * Tell if a running processing was canceled
     *
     * @return true if the processing running in this thread was canceled. False otherwise
     */
    boolean isCanceled();
}
