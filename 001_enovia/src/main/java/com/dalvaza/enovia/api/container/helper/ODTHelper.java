package com.dalvaza.enovia.api.container.helper;

public abstract class ODTHelper<H extends ODTHelper<H>> {
    private static ODTHelper<?> INSTANCE = null;

    public abstract boolean isODTContext();

    @SuppressWarnings("unchecked")
    public static <H extends ODTHelper<H>> H getInstance() {
        if( INSTANCE != null ) return (H) INSTANCE;
        INSTANCE = new NoODTHelper();
        return (H) INSTANCE;
    }

    private static class NoODTHelper extends ODTHelper<NoODTHelper>{

        @Override
        public boolean isODTContext() {
            return false;
        }
    }
}
