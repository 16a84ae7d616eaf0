package com.torrotix.commons.httpcomponentsutil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One daemon thread that cleans every tracked connection manager about once a second.
 */
public final class SharedConnectionCleaner {

    private static final List<ConnectionManagerCleaner<?>> CLEANERS = new CopyOnWriteArrayList<>();

    private static Thread thread;

    private SharedConnectionCleaner() {
    }

    /**
     * Tracks a cleaner, starting the shared thread on first use.
     * @param cleaner the cleaner
     */
    public static synchronized void track(ConnectionManagerCleaner<?> cleaner) {
        CLEANERS.add(cleaner);
        if (thread == null) {
            thread = new Thread(SharedConnectionCleaner::run, "SharedConnectionCleaner");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void run() {
        try {
            while (true) {
                Thread.sleep(1000);
                for (ConnectionManagerCleaner<?> cleaner : CLEANERS) {
                    cleaner.closeIdleConnections();
                }
            }
        }
        catch (InterruptedException e) {
            // stop
        }
    }
}
