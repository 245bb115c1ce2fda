/*
 * Configures a cluster of self-hosted servers from a cluster URI. The constructor rejects URIs
 * that contain a user or a path. It turns each host into an Authority, using the default port
 * unless the URI gives one, and registers each with the base class as a configuration server. It
 * then calls loadBalancer(); if that reports the cluster unavailable, it uses the URI's own
 * servers instead. parseConfiguration turns the server list fetched by fetchConfigurationRequest
 * into Authorities.
 */
package com.velmeria.esales.connector;

import com.velmeria.util.http.Authority;
import com.velmeria.util.http.Method;
import com.velmeria.util.http.Request;
import com.velmeria.util.http.RequestExecutor;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

class OnPremCluster extends AbstractCluster {

	private static final int CONFIGURATION_REFRESH_PERIOD = 60_000; // ms
	private static final int DEFAULT_PORT = 35810;

	public OnPremCluster(ClusterUri uri, RequestExecutor reqExecutor) throws MalformedURLException {
		super("OnPrem", CONFIGURATION_REFRESH_PERIOD, reqExecutor, TimeoutSettings.createFromUri(uri));
		
		// With no hosts, the password part of the URI is reported as an invalid port.
		if(uri.hosts().isEmpty() && uri.password() != null) {
			throw new MalformedURLException("Invalid port: " + uri.password());
		} else if (uri.user() != null) {
			throw new MalformedURLException("User may not be specified for on-premise clusters.");
		} else if (uri.path() != null) {
			throw new MalformedURLException("Path may not be specified for on-premise clusters.");
		}
		
		List<Authority> defaultServers = new ArrayList<>();
		for (int i = 0; i < uri.hosts().size(); i++) {
			Authority server = new Authority(uri.host(i), uri.port(i, DEFAULT_PORT));
			addConfigurationServer(server);
			defaultServers.add(server);
		}
		try {
			loadBalancer();
		} catch (ClusterUnavailableException e) {
			// Falls back to the servers listed in the URI when the balancer cannot be loaded from
			// the cluster.
			useConfiguration(defaultServers);
		}
	}
	
	@Override
	protected List<Authority> parseConfiguration(String servers) throws MalformedURLException {
		return parseConfiguration(servers, DEFAULT_PORT);
	}
	
	/**
	 * Splits a semicolon-separated list of host or host:port entries; "a:1234;b" gives a on port
	 * 1234 and b on defaultPort. An empty string gives an empty list, and a port that is not an
	 * integer throws MalformedURLException.
	 */
	static List<Authority> parseConfiguration(String servers, int defaultPort) throws MalformedURLException {
		List<Authority> result = new ArrayList<Authority>();
		if(servers.isEmpty()) {
			return result;
		}
		for(String server : servers.split(";")) {
			final int cIx = server.indexOf(':');
			String host = cIx == -1? server : server.substring(0, cIx); 
			int port = defaultPort;
			if(cIx != -1) {
				try {
					port = Integer.parseInt(server.substring(cIx + 1));
				} catch (NumberFormatException e) {
					throw new MalformedURLException("Invalid server: " + server);
				}
			}
			result.add(new Authority(host, port));
		}
		return result;
	}
	
	@Override
	protected Request fetchConfigurationRequest() {
		return Request.request(Method.GET, "/esales/cluster", 50, 50);
	}
}
