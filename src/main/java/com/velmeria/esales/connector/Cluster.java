package com.velmeria.esales.connector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Defines the methods that a Cluster should fulfill.
 *
 * A Cluster takes care of the communication with the backend servers, while checking which backend
 * servers that should be used.
 */
@Deprecated
public interface Cluster {
    static final int DEFAULT_CONNECTION_TIMEOUT = 2 * 1000;
    static final int DEFAULT_QUERY_TIMEOUT = 3 * 1000;
    static final int DEFAULT_IMPORT_TIMEOUT = 60 * 1000;
    static final int DEFAULT_EXPORT_TIMEOUT = 60 * 1000;
    static final int DEFAULT_REPORT_TIMEOUT = 120 * 1000;
    static final int DEFAULT_NOTIFICATION_TIMEOUT = 3 * 1000;

    /**
     * Notifies the Cluster that something interesting happened, and that the cluster should use the
     * passed in parameters to find out what that was.
     */
    void notify(String function, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException;

    /**
     * Sends a report query and returns a stream of the response.
     */
    InputStream queryReport(String function, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException;

    /**
     * Sends a panel query and returns a stream of the response.
     */
    InputStream queryPanel(String function, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException;

    /**
     * Sends the parameters to a searchserver and returns a local byte stream of the response, or an exception
     * if something went wrong. The backend server is determined by the cluster.
     */
    InputStream queryStream(String function, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException;

}
