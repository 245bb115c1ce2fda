package com.velmeria.esales.connector;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ClusterUri {
	/**
	 * The only timeout argument names accepted; any other argument except ignore_certificates
	 * makes parsing fail.
	 */
	private static final Set<String> timeoutParameters = getTimeoutParameters();
	private static final String ignoreCertificateParameter = "ignore_certificates";

	private static Set<String> getTimeoutParameters() {
		Set<String> timeoutParameters = new HashSet<>();
		Collections.addAll(timeoutParameters, new String[] { "connection_timeout", "query_timeout", "report_timeout",
				"export_timeout", "import_timeout", "notification_timeout" });
		return timeoutParameters;
	}

	/**
	 * Parse a connection String to extract the following information:
	 * <ul>
	 *     <li>Which account to use</li>
	 *     <li>Which password to use</li>
	 *     <li>Which servers to use</li>
	 *     <li>Which path should be used for certain types of requests</li>
	 * </ul>
	 *
	 * @param uri The connection String
	 * @return The cluster URI
	 * @throws MalformedURLException Thrown if the uri is not possible to parse
	 */
	static ClusterUri parse(String uri) throws MalformedURLException {
		if (uri == null) {
			throw new MalformedURLException("URI must not be null.");
		}

		uri = checkAndRemoveProtocol(uri);

		String accountString = getAccount(uri);
		Account account = parseAccount(accountString);

		String[] servers = getServers(uri);

		List<String> hosts = new ArrayList<>();
		List<Integer> ports = new ArrayList<>();

		try {
			parseServers(servers, hosts, ports);
		} catch (MalformedURLException e) {
			// There is one special case: If there are no accounts, and only one server,
			// let's treat the alleged server as an account instead while disregarding parse errors.
			if (account.isEmpty() && servers.length == 1) {
				account = parseAccount(servers[0]);
				assert hosts.isEmpty() && ports.isEmpty();
			} else {
				throw e;
			}
		}

		ClusterUri clusterUri = new ClusterUri(account.user, account.password, getPath(uri), hosts, ports);

		parseArguments(getArguments(uri), clusterUri);

		return clusterUri;
	}

	private static String checkAndRemoveProtocol(String uri) throws MalformedURLException {
		// A string without "://" is returned unchanged, so the scheme is optional.
		int protocolIx = uri.indexOf("://");
		if (protocolIx > -1) {
			String protocol = uri.substring(0, protocolIx);
			uri = uri.substring(protocolIx + 3);

			if (!protocol.equals("esales")) {
				throw new MalformedURLException("Unsupported protocol: " + protocol + ".");
			}
		}
		return uri;
	}

	private static String[] getArguments(String uri) {
		int qIx = uri.indexOf('?');
		// A trailing "?" with nothing after it yields one empty argument, which parseArguments
		// rejects as an unknown parameter.
		return qIx == -1 ? new String[0] : uri.substring(qIx + 1).split("&");
	}

	private static String[] getServers(String uri) {
		// With no '@' this gives 0, so the server list starts at the beginning of the string.
		int firstCharacter = uri.indexOf('@') + 1;
		int lastCharacter = uri.indexOf('/');

		// Without a path the list ends at '?', so "h1:80;h2?query_timeout=500" gives ["h1:80",
		// "h2"].
		if (lastCharacter == -1) {
			lastCharacter = uri.indexOf('?');
		}

		if (lastCharacter == -1) {
			lastCharacter = uri.length();
		}

		String servers = uri.substring(firstCharacter, lastCharacter);

		return servers.isEmpty() ? new String[0] : servers.split(";");
	}

	private static String getPath(String uri) {
		// The returned path keeps its leading '/' and excludes the arguments, so
		// "h/accounts/x?a=1" yields "/accounts/x".
		int firstCharacter = uri.indexOf('/');
		if (firstCharacter != -1) {
			int lastCharacter = uri.indexOf('?');
			if (lastCharacter == -1) {
				lastCharacter = uri.length();
			}
			return uri.substring(firstCharacter, lastCharacter);
		}
		return null;
	}

	private static void parseServers(String[] servers, List<String> hosts, List<Integer> ports) throws MalformedURLException {
		for (String server : servers) {
			String host = getHost(server);
			Integer port = getPort(server);

			hosts.add(host);
			ports.add(port);
		}
	}

	private static String getHost(String server) {
		int cIx = server.indexOf(':');
		return cIx == -1 ? server : server.substring(0, cIx);
	}

	private static Integer getPort(String server) throws MalformedURLException {
		int cIx = server.indexOf(':');
		if (cIx == -1) {
			return null;
		}
		String portString = server.substring(cIx + 1);
		try {
			int port = Integer.parseInt(portString);
			// Only values 0 to 65535 pass. 70000 has high bits set, and so does any negative
			// number.
			if ((port & 0xFFFF0000) != 0) {
				throw new MalformedURLException("Invalid port: " + portString);
			}
			return port;
		} catch (NumberFormatException ex) {
			throw new MalformedURLException("Invalid port: " + portString);
		}
	}

	private static String getAccount(String uri) {
		int accountEnd = uri.indexOf('@');
		if (accountEnd == -1) {
			return null;
		}
		return uri.substring(0, accountEnd);
	}

	private static Account parseAccount(String account) {
		String user = null;
		String password = null;
		if (account != null) {
			// A limit of 2 keeps every ':' after the first inside the password. Both parts are
			// URL-decoded, so "%40" becomes '@'.
			String[] userAndPassword = account.split(":", 2);
			try {
				user = URLDecoder.decode(userAndPassword[0], "UTF-8");
				if (userAndPassword.length == 2) {
					password = URLDecoder.decode(userAndPassword[1], "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return new Account(user, password);
	}

	private static void parseArguments(String[] args, ClusterUri cluster) throws MalformedURLException {
		String name;
		String value;
		Set<String> seenArgs = new HashSet<>();

		for (String arg : args) {
			int eIx = arg.indexOf('=');
			name = eIx == -1 ? arg : arg.substring(0, eIx);
			try {
				// An argument without '=' gets a null value. Integer.parseInt then throws for a
				// timeout, and Boolean.parseBoolean yields false.
				value = eIx == -1 ? null : URLDecoder.decode(arg.substring(eIx + 1), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// This should never happen since the JVM has to support UTF-8
				throw new RuntimeException("Unexpected error.", e);
			}
			// A repeated name is rejected even when both values are equal.
			if (seenArgs.contains(name)) {
				throw new MalformedURLException("Argument specified twice: " + name + ".");
			}
			seenArgs.add(name);

			if (timeoutParameters.contains(name)) {
				try {
					cluster.timeouts.put(name, Integer.parseInt(value));
				} catch (NumberFormatException ex) {
					throw new MalformedURLException("Invalid timeout: " + name + "=" + value + ".");
				}
			} else if (ignoreCertificateParameter.equals(name)) {
				cluster.ignoreCertificate = Boolean.parseBoolean(value);
			} else {
				throw new MalformedURLException("Unknown parameter: " + name + ".");
			}
		}
	}

	private static class Account {
		private final String user;
		private final String password;

		public Account(String user, String password) {
			this.user = user;
			this.password = password;
		}

		/**
		 * Only a missing user counts as empty; a password alone does not.
		 */
		public boolean isEmpty() {
			return user == null;
		}
	}

	private final String path, user, password;
	private final List<String> hosts;
	private final List<Integer> ports;

	/**
	 * Holds only the timeouts given in the URI; timeout() falls back to the caller's default for
	 * the others.
	 */
	private final Map<String, Integer> timeouts = new HashMap<>();
	private boolean ignoreCertificate = false;

	private ClusterUri(String user, String password, String path, List<String> hosts, List<Integer> ports) {
		this.password = password;
		this.path = path;
		this.user = user;
		this.hosts = hosts;
		this.ports = ports;
	}

	String path() {
		return path;
	}

	List<String> hosts() {
		return Collections.unmodifiableList(hosts);
	}

	List<Integer> ports() {
		return Collections.unmodifiableList(ports);
	}

	String user() {
		return user;
	}

	String password() {
		return password;
	}

	Set<String> timeouts() {
		return Collections.unmodifiableSet(timeouts.keySet());
	}

	String host(int i) {
		return hosts.get(i);
	}

	Integer port(int i) {
		return ports.get(i);
	}

	/**
	 * Uses the default when the server at index i was given without a port.
	 */
	int port(int i, int defaultValue) {
		Integer port = port(i);
		return port != null ? port : defaultValue;
	}

	int timeout(String name, int defaultValue) {
		return timeouts.containsKey(name) ? timeouts.get(name) : defaultValue;
	}

	public boolean ignoreCertificate() {
		return ignoreCertificate;
	}
}
