/*
 * Runs garbage collection and finalization on a separate thread, then waits for it in rounds whose
 * interval grows until the thread ends or the wait budget is used.
 */
package com.ralvelor.id.javacard.wrapper.scr01;

public class GCCleanup {

    private static final int TIMEOUT_INTERVAL = 10;
    private static final int TIMEOUT_INTERVAL_MAX = 500;
    /**
     * Budget in milliseconds for waiting on the cleanup thread.
     */
    private static final int TIMEOUT_MAX = 10000;

    private class DoCleanup implements Runnable {

        @Override
        public void run() {

            System.gc();
            System.runFinalization();
        }
    }

    public void RequestCleanup() {
        // Concurrent calls on the same instance wait here one after another.
        synchronized (this) {

            try {
                Thread thread = new Thread(new DoCleanup());

                int interval = TIMEOUT_INTERVAL;
                int time = 0;
                thread.start();
                while (thread.isAlive() == true && time < TIMEOUT_MAX) {
                    try {
                        thread.join(interval);

                        if (thread.isAlive() == true) {
                            Thread.sleep(interval);
                        }
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag for the caller and stops waiting; the
                        // cleanup thread keeps running.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    time += interval;

                    // Intervals run 10, 20, 30 and so on, then stay at 500.
                    interval = (interval >= TIMEOUT_INTERVAL_MAX) ? TIMEOUT_INTERVAL_MAX : interval + TIMEOUT_INTERVAL;

                }
            } catch (Exception e) {
            }
        }
    }

}
