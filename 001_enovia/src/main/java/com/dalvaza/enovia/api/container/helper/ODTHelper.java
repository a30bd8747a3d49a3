/*
 * Keeps one shared helper that reports whether the code runs in an ODT context; getInstance
 * returns the registered one or lazily installs a fallback answering false.
 */
package com.dalvaza.enovia.api.container.helper;

public abstract class ODTHelper<H extends ODTHelper<H>> {
    private static ODTHelper<?> INSTANCE = null;

    public abstract boolean isODTContext();

    @SuppressWarnings("unchecked")
    public static <H extends ODTHelper<H>> H getInstance() {
        // Once set, by setInstance or by the fallback, the stored helper is returned; the cast to
        // the caller's type is unchecked.
        if( INSTANCE != null ) return (H) INSTANCE;
        INSTANCE = new NoODTHelper();
        return (H) INSTANCE;
    }

    /**
     * Lets an implementation (e.g. the ADK one) register itself as the instance getInstance gives.
     */
    protected static void setInstance(final ODTHelper<?> helper) {
        INSTANCE = helper;
    }

    private static class NoODTHelper extends ODTHelper<NoODTHelper>{

        @Override
        public boolean isODTContext() {
            return false;
        }
    }
}
