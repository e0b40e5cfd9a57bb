package com.ge.dspmicro.httpclient.impl;

import java.util.concurrent.TimeUnit;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes care of closing idle connections in the connection pool. If
 * there are any "stale" connections in the pool (ones that have not been used
 * for x amount of time, configurable via the admin console), then they are
 * closed and removed from the connection pool.
 *
 */
public class IdleConnectionMonitor extends Thread {
    private static final Logger _logger = LoggerFactory.getLogger(IdleConnectionMonitor.class);

    private final PoolingHttpClientConnectionManager connectionManager;
    /**
     * In seconds: it is passed with TimeUnit.SECONDS below. For example, 60 closes connections
     * idle for more than a minute.
     */
    private int                                      maxIdleTimeout;
    /**
     * Set by shutdown and checked before each wait; a sweep already in progress still finishes.
     */
    private boolean                                  shutdown;
    private int                                      waitTime;

    /**
     * Constructor. Perform specific initializations.
     *
     * @param manager - the configured instance of the connection manager this class
     *            is monitoring
     * @param maxTimeout - the period of time after which a connection in the pool
     *            has expired (and should be closed).
     */
    public IdleConnectionMonitor(final PoolingHttpClientConnectionManager manager, final int maxTimeout) {
        this.connectionManager = manager;
        this.maxIdleTimeout = maxTimeout;

        // Milliseconds between sweeps; setWaitTime changes it.
        this.waitTime = 10000; // 10 seconds
        this.shutdown = false;
    }

    /**
     * Wake up every waitTime milliseconds (default is 10 seconds) and remove all
     * expired and idle connections from the pool. An idle connection is defined as
     * one who's duration has exceeded maxIdleTime amount.
     *
     */
    @Override
    public void run() {
        try {
            while (!this.shutdown) {
                synchronized (this) {
                    // wait releases the monitor, so shutdown's notifyAll can wake this thread
                    // early. A sweep still runs once after waking, before the flag is checked
                    // again.
                    wait(this.waitTime);
                    // Close expired connections in the pool
                    this.connectionManager.closeExpiredConnections();
                    // now close connection that have been idle for too long
                    this.connectionManager.closeIdleConnections(this.maxIdleTimeout, TimeUnit.SECONDS);
                }
            }
        }
        catch (InterruptedException ex) {
            // An interrupt ends the thread; it is only logged and is not restarted here.
            _logger.error(HttpClientResources.getInstance().getString("IdleConnectionMonitor.error"), ex);
            // terminate
        }
    }

    /**
     * Shutdown the thread that is monitoring the connection manager.
     */
    public void shutdown() {
        // The flag is set before notifying, so the woken loop exits after its current sweep.
        this.shutdown = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Set the amount of time to wait between checks of the pool for expired
     * and idle connections.
     *
     * @param wait - wait time in mS
     */
    public void setWaitTime(int wait) {
        // Takes effect at the next wait. With 0, wait blocks until notified, so sweeps happen only
        // on shutdown. A negative value makes wait throw IllegalArgumentException, which run does
        // not catch, so the thread ends.
        this.waitTime = wait;
    }
}
