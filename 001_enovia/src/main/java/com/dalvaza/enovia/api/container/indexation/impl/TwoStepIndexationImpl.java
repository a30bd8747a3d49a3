/*
 * Stores an immutable two-step indexation setting and merges two settings into one. If one input
 * is null, the other input is returned. Otherwise the result is enabled if either input is, and it
 * takes the smaller batch size and thread count, each first raised to at least 1.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.indexation.TwoStepsIndexation;

public class TwoStepIndexationImpl implements TwoStepsIndexation {
    
    public final boolean isEnabled;
    public final int batchSize;
    public final int threadCount;
    
    public TwoStepIndexationImpl(boolean isEnabled, int batchSize, int threadCount){
        this.isEnabled = isEnabled;
        this.batchSize = batchSize;
        this.threadCount = threadCount;
    }
    
    public static TwoStepsIndexation merge(TwoStepsIndexation twoStepIndexation, TwoStepsIndexation otherTwoStepIndexation){
        
        // When both inputs are null, the result is null.
        if(twoStepIndexation == null){
            return otherTwoStepIndexation;
        }
        if(otherTwoStepIndexation == null){
            return twoStepIndexation;
        }
        boolean isEnabled = (twoStepIndexation.isEnabled() | otherTwoStepIndexation.isEnabled());
        // Example: batch sizes 0 and 50 clamp to 1 and 50, so the merge gives 1.
        int batchSize = Math.min(Math.max(1, twoStepIndexation.getBatchSize()), Math.max(1, otherTwoStepIndexation.getBatchSize()));
        int threadCount = Math.min(Math.max(1, twoStepIndexation.getThreadCount()),Math.max(1, otherTwoStepIndexation.getThreadCount()));
        
        return new TwoStepIndexationImpl(isEnabled, batchSize, threadCount);

    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public int getThreadCount() {
        return threadCount;
    }

}
