package com.velmeria.esales.connector;

import com.velmeria.util.http.RequestExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class CloudConnector extends Connector {
    private static final Map<String, CloudConnector> CONNECTORS = new HashMap<>();

    /**
     * Get a previously created CloudConnector for the given URI.
     *
     * @return The connector, or null if none exists for the uri.
     */
    public static CloudConnector get(String uri) {
        synchronized (CONNECTORS) {
            return CONNECTORS.get(uri);
        }
    }

    /**
     * Get a previously created CloudConnector for the given URI,
     * or create and store a CloudConnector.
     *
     * @return The connector.
     * @throws MalformedURLException If a valid CloudConnector cannot be created from the uri String
     */
    public static CloudConnector getOrCreate(String uri) throws MalformedURLException {
        synchronized (CONNECTORS) {
            if (!CONNECTORS.containsKey(uri)) {
                CONNECTORS.put(uri, new CloudConnector(uri));
            }
            return CONNECTORS.get(uri);
        }
    }

    /**
     * Create a CloudConnector to an infrastructure for the given URI, using the given RequestExecutor.
     * It is possible to specify the servers used to fetch the configuration of an infrastructure
     * in the URI using the following syntax:
     * <code>esales://server1:14004;server2:14008/<configuration-path></code>
     * If not specified the connector will use a set of default servers.
     * The created connector is not stored.
     * @throws MalformedURLException If a valid CloudConnector cannot be created from the uri String
     */
    static CloudConnector getOrCreate(String uri, RequestExecutor requestExecutor) throws MalformedURLException {
        return new CloudConnector(uri, requestExecutor);
    }

    private CloudConnector(String uri) throws MalformedURLException {
        super(new CloudCluster(ClusterUri.parse(uri)));
    }

    CloudConnector(String uri, RequestExecutor requestExecutor) throws MalformedURLException {
        super(new CloudCluster(ClusterUri.parse(uri), requestExecutor));
    }
    /**
     * Import the active markets from a file.
     *
     * @param importFile The file holding the XML structure of all markets to be used.
     * @param name The name used to identify this collection of markets in the system.
     * Typically, the name of a corresponding index or account.
     * @throws IOException
     */
    public final void importActiveMarkets(File importFile, String name) throws IOException {
        importHelper("active_markets", importFile, name, null);
    }

    /**
     * Import the active markets from a stream.
     *
     * @param importXml A stream holding the XML structure of all markets to be used.
     * @param name The name used to identify this collection of markets in the system.
     * Typically, the name of a corresponding index or account.
     * @throws IOException
     */
    public final void importActiveMarkets(InputStream importXml, String name) throws IOException {
        importHelper("active_markets", importXml, name, null);
    }

    /**
     * Export the active markets to a local file.
     *
     * @throws IOException
     */
    public final long exportActiveMarkets(File dest) throws IOException {
        return save(exportActiveMarkets(), dest);
    }

    /**
     * Export the active markets to a stream.
     *
     * Example:
     * <pre>
     * {@code
     * InputStream input = exportActiveMarkets();
     * BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
     * String line;
     * while (null != (line = reader.readLine())) {
     *     System.out.println(line);
     * }
     * }
     * </pre>
     *
     * @throws IOException
     */
    public final InputStream exportActiveMarkets() throws IOException {
        return exportHelper("active_markets");
    }

}
