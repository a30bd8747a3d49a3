/*
 * Exposes whether this indexation mode is enabled, plus its batch size and thread count.
 */
package com.dalvaza.enovia.api.container.indexation;

public interface TwoStepsIndexation {

    boolean isEnabled();

    int getBatchSize();

    int getThreadCount();
}
