package com.velmeria.esales.connector;

import com.velmeria.util.http.Authority;
import com.velmeria.util.http.HttpsRequestExecutor;
import com.velmeria.util.http.Method;
import com.velmeria.util.http.Request;
import com.velmeria.util.http.RequestExecutor;
import com.velmeria.util.http.SSLException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Load balances connections between a number of searchserver instances,
 * and uses {@link HttpsRequestExecutor} ATM.
 *
 *
 */
class CloudCluster extends AbstractCluster {
    private static final int CONFIGURATION_REFRESH_PERIOD = 60 * 1000;
    private static final int DEFAULT_PORT = 35000;
    private static final String[] DEFAULT_CONFIGURATION_SERVERS = new String[] {
        "config1.example",
        "config2.example",
        "config3.example"
    };

    private final String configurationPath;
    private final String user, password;


    /**
     * Creates a cluster from a default configuration server and the backend servers contained in the cluster
     * URI. If the uri does not describe any servers, the default configuration servers will be used (in a random order).
     *
     * @param uri The cluster configuration.
     */
    CloudCluster(ClusterUri uri) throws MalformedURLException {
        this(uri, getHttpsRequestExecutor(uri));
    }

    /**
     * Creates a cluster from a default configuration server and the backend servers contained in the cluster
     * URI. If the uri does not describe any servers, the default configuration servers will be used (in a random order).
     * The RequestExecutor will be used to perform necessary requests.
     *
     * @param uri The cluster configuration.
     * @param requestExecutor The RequestExecutor that will be used.
     */
    CloudCluster(ClusterUri uri, RequestExecutor requestExecutor) throws MalformedURLException {
        super("Cloud", CONFIGURATION_REFRESH_PERIOD, requestExecutor, TimeoutSettings.createFromUri(uri));

        if (uri.user() == null) {
            throw new MalformedURLException("A user must be specified.");
        }
        this.user = uri.user();

        if (uri.password() == null) {
            throw new MalformedURLException("A password must be specified.");
        }

        if (uri.path() == null) {
            configurationPath = "/accounts/" + user + "/cluster/https";
        } else {
            configurationPath = uri.path();
        }

        password = uri.password();

        if (uri.hosts().isEmpty()) {
            // A little trick to randomize the order between different users,
            // but to make sure that each instance uses the same server(s) first
            List<String> permutation = new ArrayList<>();
            Collections.addAll(permutation, DEFAULT_CONFIGURATION_SERVERS);
            Collections.shuffle(permutation, new Random(user.hashCode()));
            for (String cs: permutation) {
                addConfigurationServer(new Authority(cs, DEFAULT_PORT, user, password));
            }
        } else {
            for (int i = 0; i < uri.hosts().size(); i++) {
                addConfigurationServer(new Authority(uri.host(i), uri.port(i, DEFAULT_PORT), user, password));
            }
        }
    }

    protected static HttpsRequestExecutor getHttpsRequestExecutor(ClusterUri clusterUri) {
        HttpsRequestExecutor executor = new HttpsRequestExecutor();

        if (clusterUri.ignoreCertificate()) {
            try {
                executor.trustAllCertificates();
            } catch (SSLException e) {
                throw new RuntimeException(e);
            }
        }
        return executor;
    }

    /**
     * Creates a request to be used for fetching the configuration from a configuration server.
     */
    @Override
    protected Request fetchConfigurationRequest() {
        return Request.request(Method.GET, configurationPath, 1000, 1000);
    }

    /**
     * Parses the configuration received from the configuration server
     */
    @Override
    protected List<Authority> parseConfiguration(String servers) throws MalformedURLException {
        List<Authority> result = new ArrayList<>();

        if (servers.isEmpty()) {
            return result;
        }

        for (String server : servers.split(";")) {
            int cIx = server.indexOf(':');
            String host = cIx == -1 ? server : server.substring(0, cIx);
            int port = DEFAULT_PORT;

            if (cIx != -1) {
                try {
                    port = Integer.parseInt(server.substring(cIx + 1));
                } catch (NumberFormatException ex) {
                    throw new MalformedURLException("Invalid server: " + server);
                }
            }

            result.add(new Authority(host, port, user, password));
        }
        return result;
    }
}
