/*
 * Sends a request to one server of a cluster, retrying on other servers and setting aside for a
 * while servers that fail. Each send builds its own ServerOrder, a shuffle of the shared
 * BlockableServer array seeded by the session's hash, so one session tries servers in the same
 * order every time. trySend blocks a server for BLOCK_TIME on network errors, 503 responses and
 * 302 or 307 redirects. send then moves on to the next server, for up to MAX_ATTEMPTS tries. Block
 * state lives in AtomicLongs on the shared servers, so a block set during one call affects later
 * calls.
 */
package com.velmeria.esales.connector;

import com.velmeria.util.http.Authority;
import com.velmeria.util.http.BadServerException;
import com.velmeria.util.http.HttpStatus;
import com.velmeria.util.http.NetException;
import com.velmeria.util.http.RedirectException;
import com.velmeria.util.http.Request;
import com.velmeria.util.http.RequestException;
import com.velmeria.util.http.RequestExecutor;
import com.velmeria.util.http.RequestFailedException;
import com.velmeria.util.http.Response;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

class LoadBalancer {

	private static final int MAX_ATTEMPTS = 5;

	static final long BLOCK_TIME = 10_000; // If not available, do not query this server for this amount of time

	/**
	 * Returns the response unchanged, for the send overload that returns the raw Response.
	 */
	static final ResponseTransform<Response, RuntimeException> IDENTITY_TRANSFORM = new ResponseTransform<Response, RuntimeException>() {

		@Override
		public Response apply(Response response) {
			return response;
		}
	};

	private class BlockableServer {

		/**
		 * Time in milliseconds until which the server is skipped; the Long.MIN_VALUE start means a
		 * new server is never blocked.
		 */
		AtomicLong blockedUntil = new AtomicLong(Long.MIN_VALUE);
		final Authority server;

		public BlockableServer(Authority server) {
			this.server = server;
		}

		void block() {
			// Blocks for 10 s from now; a later failure overwrites the deadline rather than
			// extending it.
			blockedUntil.set(System.currentTimeMillis() + BLOCK_TIME);
		}

		boolean isBlocked() {
			return blockedUntil.get() > System.currentTimeMillis();
		}
	}

	// Generates deterministic pseudorandom permutation of servers
	private static class ServerOrder {

		private final BlockableServer[] order;
		private int pos = 0;

		/**
		 * Clones the array so the shuffle leaves the shared one untouched. The loop is a
		 * Fisher-Yates shuffle, so the same seed and server count always give the same order.
		 */
		public ServerOrder(BlockableServer[] servers, long seed) {
			this.order = servers.clone();
			Random random = new Random(seed);
			random.nextInt(); // Discard the first value
			for (int i = order.length - 1; i >= 1; i--) {
				swap(i, random.nextInt(i + 1));
			}
		}

		private void swap(int posA, int posB) {
			BlockableServer t = order[posA];
			order[posA] = order[posB];
			order[posB] = t;
		}

		public BlockableServer next() {
			BlockableServer server;
			do {
				// Cycles through the order with wrap-around, skipping blocked servers. When every
				// server is blocked it returns the next one anyway, so a request is still
				// attempted.
				server = order[pos++ % order.length];
			} while (server.isBlocked() && !allBlocked()); // Keep going if at least one server is not blocked
			return server;
		}

		private boolean allBlocked() {
			for (BlockableServer server : order)
				if (!server.isBlocked())
					return false;
			return true;
		}
	}

	private final BlockableServer[] servers;
	RequestExecutor re;

	public LoadBalancer(Authority[] servers, RequestExecutor executor) {
		if(servers == null) {
			throw new IllegalArgumentException("Servers must not be null.");
		}
		this.re = executor;
		this.servers = new BlockableServer[servers.length];
		for (int i = 0; i < servers.length; i++) {
			this.servers[i] = new BlockableServer(servers[i]);
		}
	}

	public Response send(Object session, Request req) throws RequestException, ClusterUnavailableException {
		return send(session, req, IDENTITY_TRANSFORM);
	}

	/**
	 * Seeds the order with session.hashCode(), so session must be non-null.
	 */
	public <T, E extends Exception> T send(final Object session, final Request req, ResponseTransform<T, E> transform) throws RequestException, ClusterUnavailableException, E {
		if(servers.length == 0) {
			throw new ClusterUnavailableException("Cluster is empty");
		}
		IOException lastException = null;
		ServerOrder clientPermutation = new ServerOrder(servers, session.hashCode());

		// With servers in the order B, A, C and every attempt failing with a network error, the
		// attempts go B, A, C, B, A before giving up.
		for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
			BlockableServer server = clientPermutation.next();
			try {
				return transform.apply(trySend(req, server));
			} catch (NetException|BadServerException e) {
				lastException = e;
			} catch (RedirectException e) {
				// Only 302 and 307 redirects are retried; any other redirect is thrown at once.
				if(e.getMessage().startsWith("307") || e.getMessage().startsWith("302")) {
					lastException = e;
				} else {
					throw e;
				}
			} catch (AllowedRetryException e) {
				// Records the wrapped exception so the final error reports the underlying cause.
				lastException = e.getInnerException();
			}
		}

		String msg = lastException instanceof RequestFailedException ? lastException.toString() : lastException.getMessage();
		throw new ClusterUnavailableException(msg, lastException);
	}
	
	private Response trySend(Request req, BlockableServer server) throws RequestException {
		try {
			return re.execute(req, server.server);
		} catch (NetException e) {
			server.block();
			throw e;
		} catch (BadServerException e) {
			// Only a 503 blocks the server; send still retries other bad-server statuses, but the
			// server stays eligible.
			if (e.statusCode() == HttpStatus.SERVICE_UNAVAILABLE.code())
				server.block();
			throw e;
		} catch (RedirectException e) {
			if (e.getMessage().startsWith("307") || e.getMessage().startsWith("302")) {
				server.block();
			}
			throw e;
		}
	}

	/**
	 * Checked access to the configured servers in their original, unshuffled order.
	 */
	public Authority server(int i) {
		if (i < 0 || i >= servers.length)
			throw new IndexOutOfBoundsException("No eSales Server found for index: " + i + ".");

		return servers[i].server;
	}

	public int size() {
		return servers.length;
	}
}
