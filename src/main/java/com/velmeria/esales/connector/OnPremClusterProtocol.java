/*
 * Carries out the protocol operations for a self-hosted cluster by turning each call into an HTTP
 * request under /esales. Each request goes out through the cluster's load balancer. The connect
 * timeout comes from the cluster, with a separate read timeout for each kind of operation:
 * notification, query or report. The session key taken from the arguments seeds the balancer's
 * server order, so requests from one session try servers in the same order.
 */
package com.velmeria.esales.connector;

import com.velmeria.util.http.InputSource;
import com.velmeria.util.http.Method;
import com.velmeria.util.http.Request;
import com.velmeria.util.http.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

class OnPremClusterProtocol extends Protocol {

	private final AbstractCluster cluster;

	OnPremClusterProtocol(AbstractCluster cluster) {
		this.cluster = cluster;
	}

	@Override
	void notify(String type, Map<String, String> arguments, Map<String, String> headers) throws IOException {
		if (type == null) {
			// A null type posts to /esales/notifications itself.
			type = "";
		}
		Request req = Request.requestWithAdditionalHeaders(Method.POST, "/esales/notifications" + type, arguments, headers, null, cluster.timeouts().connect, cluster.timeouts().notification, false, false);
		// The response body is not used, so the response is closed at once.
		cluster.loadBalancer().send(Connector.sessionKey(arguments), req).close();
	}

	@Override
	<T, E extends Exception> T retrievePanel(String type, Map<String, String> arguments, Map<String, String> headers, ResponseTransform<T, E> transform) throws IOException, E {
		Request req = Request.requestWithAdditionalHeaders(Method.GET, "/esales/panels" + type, arguments, headers, null, cluster.timeouts().connect, cluster.timeouts().query, true, false);
		return cluster.loadBalancer().send(Connector.sessionKey(arguments), req, transform);
	}

	@Override
	<T, E extends Exception> T retrieveDynamicPage(String type, Map<String, String> arguments, Map<String, String> headers, String body, ResponseTransform<T, E> transform) throws IOException, E {
		// A slash is inserted before type here, while the other paths append type directly and
		// expect it to start with one; the body is sent as a string source.
		Request req = Request.requestWithAdditionalHeaders(Method.POST, "/esales/dynamic_page/" + type, arguments, headers, new InputSource.StringSource(body), cluster.timeouts().connect, cluster.timeouts().query, true, false);
		return cluster.loadBalancer().send(Connector.sessionKey(arguments), req, transform);
	}

	@Override
	InputStream retrieveReport(String type, Map<String, String> arguments) throws IOException {
		Request req = Request.requestWithAllSettings(Method.GET, "/esales/reports" + type, arguments, null, cluster.timeouts().connect, cluster.timeouts().report, true, false);
		Response res = cluster.loadBalancer().send(Connector.sessionKey(arguments), req);
		// Returns the body without closing the response here, leaving that to the returned stream.
		return res.bodyAsResponseClosingStream();
	}
}
