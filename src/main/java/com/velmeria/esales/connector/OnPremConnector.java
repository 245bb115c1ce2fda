/*
 * Keeps one shared connector per cluster URI string and adds the on-premise administrative and
 * test calls to the base connector. The static registry is looked up or filled under its own lock.
 * A new connector parses the URI into a cluster that all requests go through. Most calls build an
 * argument map and a POST or GET request with the cluster's timeouts, then send it through the
 * cluster's load balancer and check or read the body. Two calls do not use the load balancer:
 * defining a cluster contacts the first listed node directly, and query statistics targets one
 * server chosen by port. The attribute and rule listings fetch a server document and hand its
 * stream to a parser.
 */
package com.velmeria.esales.connector;

import com.velmeria.panel.Path;
import com.velmeria.util.http.Authority;
import com.velmeria.util.http.ClientCreationException;
import com.velmeria.util.http.InputSource;
import com.velmeria.util.http.Method;
import com.velmeria.util.http.Request;
import com.velmeria.util.http.RequestExecutor;
import com.velmeria.util.http.Response;
import com.velmeria.util.http.SocketRequestExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnPremConnector extends Connector {
    /**
     * Registry keyed by the exact URI string, so two spellings of the same cluster give two
     * connectors; every access locks on the map itself.
     */
    private static final Map<String, OnPremConnector> CONNECTORS = new HashMap<>();
    /**
     * Used directly only by queryStatistics; the same executor is also handed to the cluster in
     * the constructor.
     */
    private final RequestExecutor requestExecutor;

    /**
     * Returns null when no connector was created for this exact string; it never creates one.
     */
    public static OnPremConnector get(String uri) {
        synchronized (CONNECTORS) {
            return CONNECTORS.get(uri);
        }
    }

    /**
     * The check and the insert share one lock, so concurrent callers with the same URI get the
     * same instance and only one connector is built; if the constructor throws, nothing is stored
     * and a later call tries again.
     */
    public static OnPremConnector getOrCreate(String uri) throws ClientCreationException, FetchClusterException, MalformedURLException  {
        synchronized (CONNECTORS) {
            if (!CONNECTORS.containsKey(uri)) {
                CONNECTORS.put(uri, new OnPremConnector(uri, new SocketRequestExecutor()));
            }
            return CONNECTORS.get(uri);
        }
    }

    OnPremConnector(String uri, RequestExecutor requestExecutor) throws MalformedURLException {
        // ClusterUri.parse throws MalformedURLException for an unparsable URI before any field is
        // set.
        super(new OnPremCluster(ClusterUri.parse(uri), requestExecutor));
        this.requestExecutor = requestExecutor;
    }

    /**
     * Define_cluster is only allowed in non-production environments.
     * It will fail if a cluster is already configured.
     * @param clusterString on the form [hostname]:[port];[hostname]:[port];...;[group];[alias]
     * @throws IOException if it fails.
     * @return an OnPremConnector for the cluster, will try to fetch an up-to-date cluster configuration.
     */
    public static OnPremConnector defineCluster(String clusterString) throws IOException {
        // The definition request runs first, and the connector is looked up or created afterwards,
        // keyed by the raw cluster string, which is also parsed as the cluster URI.
        defineClusterHelper(clusterString, new SocketRequestExecutor());
        try {
            return getOrCreate(clusterString);
        } catch (ClientCreationException | FetchClusterException e) {
            // Creation failures are wrapped so callers only deal with IOException.
            throw new IOException(e);
        }
    }

    static void defineClusterHelper(String clusterString, RequestExecutor executor, Long timestampForTesting) throws IOException {
        // Only the first node is validated and contacted; for example
        // "host1:9000;host2:9000;grp;alias" gives nodes[0] = "host1:9000", nodeParts = ["host1",
        // "9000"] and port 9000.
        String[] nodes = clusterString.split(";");
        String[] nodeParts = nodes[0].split(":");
        // An empty string or a node without a port splits into one part, and "a:b:c" into three;
        // both are rejected here.
        if (nodeParts.length != 2) {
            throw new IOException("Invalid cluster string");
        }
        // A non-numeric port makes parseInt throw NumberFormatException, which is not an
        // IOException.
        int port = Integer.parseInt(nodeParts[1]);
        if (port < 1 || port > 65535) {
            throw new IOException("Invalid cluster string. Invalid port: " + port);
        }

        ArgMap args = new ArgMap();
        // The whole string, including the other nodes, group and alias, is sent for the server to
        // interpret.
        args.put("cluster", clusterString);
        if (timestampForTesting != null) {
            args.put("timestamp_for_testing", timestampForTesting);
        }
        // Default timeouts are used because no connector or cluster exists yet to supply them.
        final TimeoutSettings ts = TimeoutSettings.createDefault();
        Request req = Request.requestWithArguments(Method.POST, "/esales/cluster/define_cluster", args, ts.connect, ts.query);
        try (Response res = executor.execute(req, new Authority(nodeParts[0], port))) {
            // checkBody is what turns a server-side refusal into an exception; the response is
            // closed either way by the try block.
            res.checkBody();
        }
    }

    static void defineClusterHelper(String clusterString, RequestExecutor executor) throws IOException {
        defineClusterHelper(clusterString, executor, null);
    }

    /**
     * Synchronize the catalogue with the database. Only allowed in non-production environments
     * @param ignore whether to ignore already imported data. When importing large amounts of static data, this
     *               can speed up subsequent imports.
     * @throws IOException If it fails.
     */
    public void synchronize(boolean ignore) throws IOException {
        ArgMap args = new ArgMap();
        if (ignore) {
            // The flag is sent only when true; when false the argument is left out rather than
            // sent as "false".
            args.put("ignore", "true");
        }
        // Uses the import timeout, not the query timeout, because a synchronization can run much
        // longer than a query.
        Request req = Request.requestWithArguments(Method.POST, "/esales/cluster/synchronize", args,
                cluster.timeouts().connect, cluster.timeouts().importTimeout);
        // The empty string is the routing key passed to the load balancer, since this call belongs
        // to no session.
        try (Response res = cluster.loadBalancer().send("", req)) {
            res.checkBody();
        }
    }

    /**
     * Retrieves and returns avalonia querystats.
     * @param qp full qp port, e.g. "8022"
     * @return string containing html
     * @throws IOException if it fails.
     */
    public String queryStatistics(int qp) throws IOException {
        ArgMap args = new ArgMap();
        // The _xsl argument is sent with an empty value.
        args.put("_xsl", "");
        Request req = Request.requestWithArguments(Method.GET, "/querystats/display", args,
                cluster.timeouts().connect, cluster.timeouts().query);
        // The request goes to the one server the load balancer maps to this port, and is executed
        // directly instead of through send, so it reaches that server.
        final Authority server = cluster.loadBalancer().server(qp);
        try (Response res = requestExecutor.execute(req, server)) {
            return res.bodyAsString();
        }
    }

    /**
     * If a cluster uses dual backend, this will initiate
     * the wrap up phase. It will block until it is completed.
     * Timeout is the same as for "synchronize".
     * @exception IOException if it fails.
     */
    public void defragment() throws IOException {
        defragmentHelper(null);
    }

    /**
     * Takes a timestamp only for testing; null leaves the argument out, which is what defragment
     * passes.
     */
    void defragmentHelper(Long timestampForTesting) throws IOException {
        ArgMap args = new ArgMap();
        if (timestampForTesting != null) {
            args.put("timestamp_for_testing", timestampForTesting);
        }
        // Like synchronize, it waits up to the import timeout, since the call blocks until the
        // wrap up completes.
        Request req = Request.requestWithArguments(Method.POST, "/esales/cluster/defrag", args,
                cluster.timeouts().connect, cluster.timeouts().importTimeout);
        try (Response res = cluster.loadBalancer().send("", req)) {
            res.checkBody();
        }
    }

    /**
     * Identifiers of accepted attribute types.
     * @return list of attribute type ids.
     */
    public List<String> availableAttributeTypes() throws IOException {
        // Any exception, including an IOException from the request itself or a parse failure, is
        // wrapped in a new IOException whose cause is the original.
        try (Response res = getHelper("/esales/attribute_types")) {
            List<String> types = new TypeParser().parse(res.bodyAsStream());
            return Collections.unmodifiableList(types);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Identifiers of string rules.
     * @return list of string rule ids.
     */
    public List<String> availableStringRules() throws IOException {
        // The rules document is fetched again on every call, so asking for both string and scan
        // rules makes two requests.
        try (Response res = getHelper("/esales/rules")) {
            RuleParser parser = new RuleParser();
            parser.parse(res.bodyAsStream());
            return Collections.unmodifiableList(parser.stringRules());
        } catch(Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Identifiers of scan rules.
     * @return list of scan rule ids.
     */
    public List<String> availableScanRules() throws IOException {
        try (Response res = getHelper("/esales/rules")) {
            RuleParser parser = new RuleParser();
            parser.parse(res.bodyAsStream());
            return Collections.unmodifiableList(parser.scanRules());
        } catch(Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Identifiers of accepted product attributes.
     * @return list of product attribute ids.
     */
    public List<String> availableProductAttributes() throws IOException {
        // Unlike availableAttributeTypes, this wrap keeps the original message as the message of
        // the new IOException.
        try (Response res = getHelper("/esales/attributes")) {
            AttributeParser parser = new AttributeParser();
            parser.parse(res.bodyAsStream());
            return Collections.unmodifiableList(parser.productAttributes());
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Identifiers of accepted ad attributes.
     * @return list of ad attribute ids.
     */
    public List<String> availableAdAttributes() throws IOException {
        try (Response res = getHelper("/esales/attributes")) {
            AttributeParser parser = new AttributeParser();
            parser.parse(res.bodyAsStream());
            return Collections.unmodifiableList(parser.adAttributes());
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Identifiers of accepted category attributes.
     * @return list of category attribute ids.
     */
    public List<String> availableCategoryAttributes() throws IOException {
        try (Response res = getHelper("/esales/attributes")) {
            AttributeParser parser = new AttributeParser();
            parser.parse(res.bodyAsStream());
            return Collections.unmodifiableList(parser.categoryAttributes());
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Deprecated
    public String testPanel(String panelXml, String panel, String role, Map<? extends CharSequence, ? extends CharSequence> arguments) throws IOException {
        // Uses the fixed session key "TEST" and event number 1 for every call.
        ArgMap args = new ArgMap();
        args.put("session_key", "TEST");
        args.put("event_number", "1");
        // Caller arguments are copied in before role is put.
        putStrings(arguments, args);
        args.put("role", role);
        // The panel path is appended to the prefix as given, with no separator added; the panel
        // XML is sent as the request body under the import timeout.
        Request req = Request.requestWithBody(Method.POST, "/esales/test/panels" + panel, args, new InputSource.StringSource(panelXml),
                cluster.timeouts().connect, cluster.timeouts().importTimeout);
        // The routing key is derived from the same argument map, so it follows the "TEST" session
        // key.
        try (Response rs = cluster.loadBalancer().send(sessionKey(args), req)) {
            return rs.bodyAsString();
        }
    }

    @Deprecated
    public PanelContent testPanelAndParse(String panelXml, String panel, String role, Map<? extends CharSequence, ? extends CharSequence> arguments) throws IOException, ParseException {
        ArgMap args = new ArgMap();
        args.put("session_key", "TEST");
        args.put("event_number", "1");
        putStrings(arguments, args);
        args.put("role", role);
        Request req = Request.requestWithBody(Method.POST, "/esales/test/panels" + panel, args, new InputSource.StringSource(panelXml),
                cluster.timeouts().connect, cluster.timeouts().importTimeout);
        try (Response rs = cluster.loadBalancer().send(sessionKey(args), req)) {
            // Parsing starts from the root path rather than from the tested panel's path.
            PanelParser parser = new PanelParser(Path.root());
            return parser.parse(rs.bodyAsStream());
        }
    }

    public String testPanel(String panelXml, String panel, String role, Map<String, String> arguments, String sessionKey, String market, String customerKey) throws IOException {
        // A null or empty session key falls back to "TEST"; the resulting key is used both in the
        // request and for load balancer routing.
        sessionKey = (sessionKey == null || sessionKey.isEmpty()) ? "TEST" : sessionKey;
        Request req = testRequest(panelXml, panel, role, arguments, sessionKey, market, customerKey);
        try (Response rs = cluster.loadBalancer().send(sessionKey, req)) {
            return rs.bodyAsString();
        }
    }

    public PanelContent testPanelAndParse(String panelXml, String panel, String role, Map<String, String> arguments, String sessionKey, String market, String customerKey) throws IOException, ParseException {
        sessionKey = (sessionKey == null || sessionKey.isEmpty()) ? "TEST" : sessionKey;
        Request req = testRequest(panelXml, panel, role, arguments, sessionKey, market, customerKey);
        try (Response rs = cluster.loadBalancer().send(sessionKey, req)) {
            PanelParser parser = new PanelParser(Path.root());
            return parser.parse(rs.bodyAsStream());
        }
    }

    /**
     * Builds the test request shared by the two newer test methods; the market and customer key
     * travel as headers, not arguments.
     */
    private Request testRequest(String panelXml, String panel, String role, Map<String, String> arguments, String sessionKey, String market, String customerKey) {
        ArgMap args = new ArgMap();
        Session testSession = session(sessionKey, customerKey, market);
        // Only the market and customer key that are non-null become headers, so either may be
        // absent.
        Map<String, String> headers = Panel.propertyHeaders(testSession);
        putStrings(arguments, args);
        // role, event_number and session_key are put after the caller's arguments.
        args.put("role", role);
        args.put("event_number", "1");
        args.put("session_key", sessionKey);

        return Request.requestWithAdditionalHeaders(Method.POST, "/esales/test/panels" + panel, args, headers,
                new InputSource.StringSource(panelXml), cluster.timeouts().connect, cluster.timeouts().importTimeout, false, false);
    }

    /**
     * Copies a map whose keys and values may be any CharSequence into the ArgMap as strings.
     */
    private void putStrings(Map<? extends CharSequence, ? extends CharSequence> arguments, ArgMap args) {
        for (CharSequence arg : arguments.keySet()) {
            if (arg == null) {
                // A null key is forwarded as null with its value unconverted.
                args.put(null, arguments.get(null));
            } else {
                CharSequence val = arguments.get(arg);
                if (val == null) {
                    args.put(arg.toString(), null);
                } else {
                    args.put(arg.toString(), val.toString());
                }
            }
        }
    }

}
