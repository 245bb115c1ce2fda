package com.velmeria.esales.connector;

import com.velmeria.util.http.Authority;
import com.velmeria.util.http.BadRequestException;
import com.velmeria.util.http.Request;
import com.velmeria.util.http.RequestExecutor;
import com.velmeria.util.http.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Load balances connections between a number of searchserver instances.
 *
 *
 */
abstract class AbstractCluster {
    private final List<Authority> configurationServers = new ArrayList<>();
    private final int configurationRefreshPeriod;
    private final RequestExecutor reqExecutor;
    private final TimeoutSettings timeouts;
    private volatile LoadBalancer loadBalancer = null;
    private String currentServers = null;

    /**
     * The point in time (in milliseconds) when the configuration is to be refreshed next.
     */
    volatile long timeToRefreshConfiguration = Long.MIN_VALUE;

    /**
     * Creates a cluster from a combination of a default configuration server and
     * a number of backend servers.
     *
     * @param infrastructure A descriptive name for this infrastructure, e.g. "Cloud"
     * @param configurationRefreshPeriod The amount of time (in milliseconds) to wait
     * between each refresh attempt.
     * @param re A request executor that will be used to perform the HTTP requests.
     */
    protected AbstractCluster(String infrastructure, int configurationRefreshPeriod,
                              RequestExecutor re, TimeoutSettings timeouts) {
        this.configurationRefreshPeriod = configurationRefreshPeriod;

        try {
            re.setUserAgent(UserAgent.buildUserAgent("eSalesConnector", infrastructure));
        } catch (Exception ignore) {
        }
        this.reqExecutor = re;

        this.timeouts = timeouts;
    }

    /**
     * Adds a configuration server for this cluster.
     */
    protected void addConfigurationServer(Authority server) {
        configurationServers.add(server);
    }

    public TimeoutSettings timeouts() {
        return timeouts;
    }

    /**
     * Creates a request to be used for fetching the configuration from a configuration server.
     */
    protected abstract Request fetchConfigurationRequest();

    /**
     * Tries to retrieve the cluster configuration from, one after one, the configuration servers.
     */
    synchronized String fetchConfiguration() throws FetchClusterException {
        Request req = fetchConfigurationRequest();
        IOException lastException = null;
        String servers = null;

        for (Authority server : configurationServers) {
            // Try to read the info from the current configuration server
            try {
                try (Response res = reqExecutor.execute(req, server)) {
                    servers = res.bodyAsString().trim();
                }
            } catch (BadRequestException e) {
                throw new FetchClusterException("Error when trying to fetch cluster.", e);
            } catch (IOException ioe) {
                lastException = ioe;
                continue;
            }
            break;
        }

        if (servers != null) {
            return servers;
        } else {
            throw new FetchClusterException("Error when trying to fetch cluster.", lastException);
        }
    }

    /**
     * Parses a configuration fetched from a configuration server.
     */
    protected abstract List<Authority> parseConfiguration(String servers) throws MalformedURLException;

    synchronized void useConfiguration(List<Authority> servers) {
        // The order of the resolved servers is kept as it is
        Authority[] serverArray = servers.toArray(new Authority[servers.size()]);
        loadBalancer = new LoadBalancer(serverArray, reqExecutor);
    }

    private synchronized void tryUpdateConfiguration() {
        try {
            String servers = fetchConfiguration();
            if (!servers.equals(currentServers)) {
                useConfiguration(parseConfiguration(servers));
                currentServers = servers;
            }
        } catch (FetchClusterException | MalformedURLException ignored) {
        }

        timeToRefreshConfiguration = System.currentTimeMillis() + configurationRefreshPeriod;
    }

    public LoadBalancer loadBalancer() throws ClusterUnavailableException {
        if (System.currentTimeMillis() >= timeToRefreshConfiguration) {
            tryUpdateConfiguration();
        }
        if (loadBalancer == null) {
            throw new ClusterUnavailableException("Failed to fetch cluster configuration.");
        }
        return loadBalancer;
    }
}
