package com.dalvaza.enovia.api.client;

import java.util.concurrent.TimeUnit;

/**
 * The backoff strategy to use
 * 
 *
 */
public enum AuthenticationBackoffStrategy {

    NONE() {

        @Override
        public void backoffSleep(int retries) {
            //nothing to do
        }

    },
    /**
     * Sleeps for the retries-th Fibonacci number of seconds. Retries 1 to 5 give waits of 1, 1, 2,
     * 3 and 5 seconds.
     */
    FIBO() {

        @Override
        public void backoffSleep(int retries) throws InterruptedException {
            // Zero retries means no wait. A negative count skips the loop and still waits one
            // second.
            if (retries == 0) {
                return;
            }
            int f1 = 0;
            int f2 = 1;
            for (int i = 1; i < retries; i++) {
                int tmp = f2;
                f2 = f1 + f2;
                f1 = tmp;
                // don't let it grow too much
                if (f2 >= TimeUnit.MINUTES.toSeconds(15)) {
                    break;
                }
            }
            if (f2 > 0) {
                Thread.sleep(TimeUnit.SECONDS.toMillis(f2));
            }
        }
    };

    /**
     * Get backoff strategy form string
     *
     * @param strategy
     * @return the strategy
     */
    public static AuthenticationBackoffStrategy fromString(String strategy) {

        // The match ignores case. Null or any other text gives NONE.
        if ("fibo".equalsIgnoreCase(strategy)) {
            return FIBO;
        }
        return NONE;
    }

    public abstract void backoffSleep(int retries) throws InterruptedException;
}
