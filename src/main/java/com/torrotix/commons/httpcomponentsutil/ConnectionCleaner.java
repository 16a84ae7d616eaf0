package com.torrotix.commons.httpcomponentsutil;

/**
 * A daemon thread that cleans one connection manager every idle-timeout period until
 * interrupted.
 */
public class ConnectionCleaner extends Thread {

    private final ConnectionManagerCleaner<?> cleaner;

    public ConnectionCleaner(ConnectionManagerCleaner<?> cleaner) {
        super("ConnectionCleaner");
        this.cleaner = cleaner;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                cleaner.getTimeUnit().sleep(cleaner.getIdleTimeout());
                cleaner.closeIdleConnections();
            }
        }
        catch (InterruptedException e) {
            // stop
        }
    }
}
