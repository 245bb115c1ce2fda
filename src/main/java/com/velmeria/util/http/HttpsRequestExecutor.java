/*
 * Sends requests over HTTPS with HttpsURLConnection and turns each reply into an HttpsResponse or
 * an exception. A constructor or trustAllCertificates fixes the SSL socket factory, and every
 * later execute call applies that factory to its connection, so those calls must come first.
 * execute checks that the body can be resent, builds the URL from the server and the encoded
 * query, and sets headers, timeouts and authentication. It then streams the body in chunks and
 * hands the connection to processResponse. processResponse maps the status class to a result: 2xx
 * gives a body stream, gunzipped when the server says so, and other codes throw with the Location
 * header or the trimmed error body.
 */
package com.velmeria.util.http;

import com.velmeria.util.io.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/** 
 * Executes client requests over HTTPS.
 */
public class HttpsRequestExecutor extends RequestExecutor {
  /**
   * Shared by every request this executor sends; a constructor sets it and trustAllCertificates
   * replaces it.
   */
  private SSLSocketFactory socketFactory;
  /**
   * Null means no User-Agent header is set, so the connection's own default is left in place.
   */
  private String userAgent = null;
  
  public HttpsRequestExecutor() {
    // Starts from the JVM-wide default factory, so trust follows the platform defaults until the
    // factory is replaced.
    socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
  }

  /**
   * Sets the user agent string to be sent with all requests.
   */
  @Override
  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }
  
  /* Replaces the socket factory with one that validates server certificates
   * against the platform's default trust store.
   */
  public void trustAllCertificates() 
      throws SSLException {
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load trust material from the platform's default source.
      tmf.init((KeyStore) null);

      // Create SSL context using the trust managers
      SSLContext sslContext = SSLContext.getInstance("SSL");
      TrustManager[] trustManagers = tmf.getTrustManagers();
      sslContext.init(null, trustManagers, null);
      // Assigned only after init succeeds; if any step fails, the previous factory stays in use
      // and an SSLException is thrown.
      socketFactory = sslContext.getSocketFactory();
    } catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException e) {
      throw new SSLException("Failed to initialize SSLSocketFactory.", e);
    }

  }

/**
 * Constructs an instance of {@code HttpsRequestExecutor} using a custom
 * {@code KeyStore} instead of the default one.
 * 
 * @param trustStore  the custom {@code KeyStore} to be used
 * @throws SSLException  if something is wrong with the {@code KeyStore}
 */
  public HttpsRequestExecutor(KeyStore trustStore) 
      throws SSLException {
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
      // PKIX trust managers are built from the given store; a null store falls back to the default
      // trust source.
      tmf.init(trustStore);
    
      // Create SSL context using the trust managers
      SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, tmf.getTrustManagers(), null);
      socketFactory = sslContext.getSocketFactory();
    } catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException e) {
      // Construction fails as a whole here, so no executor exists without a configured factory.
      throw new SSLException("Failed to initialize SSLSocketFactory.", e);
    }
  }

  /**
   * Executes an HTTP request to a back-end server.
   *
   * @param req  the client request
   * @param server  the server that should process the request
   * @return  the response from the server
   * @throws RequestException 
   */
  @Override
  public HttpsResponse execute(Request req, Authority server) throws RequestException {
    /* A request body that was consumed by a previous attempt can only be
     * resent if it can be rewound.
     */
    if (req.body != null && !req.body.rewind()) {
      // For the sources shown, rewind returns true before the first send, so only a repeat attempt
      // whose body cannot be reset reaches this.
      throw new ResendException("Cannot send request again since request body is consumed from previous attempts.");
    }
    // Built before the port check, so a null or empty argument name throws
    // IllegalArgumentException first.
    String args = queryString(req.args);

    if (server.port < -1 || server.port > 65535) {
      // The port must be either -1 (in which case the protocol's default port used, http == 80, https == 443)
      // or an integer in the range of 0-65535.
      throw new IllegalArgumentException("Invalid port: " + server.port);
    }
    URL url;
    try {
      // The path is joined to the query without encoding, so req.path must already be URL-safe;
      // for example, path /search with args {q: a b} gives /search?q=a+b.
      url = new URL("https", server.host, server.port, req.path + args);
    } catch (MalformedURLException impossible) {
      throw new IllegalArgumentException("Malformed request.", impossible);
    }

    HttpsURLConnection conn;
    try {
      // For the https protocol the default handler returns an HttpsURLConnection, which the cast
      // relies on; opening the connection object does not connect yet.
      conn = (HttpsURLConnection) url.openConnection();
    } catch (IOException e) {
      throw new NetException(e);
    }

    if (userAgent != null) {
      conn.setRequestProperty("User-Agent", userAgent);
    }
    // Pairs with resultStream, which wraps the success body in GZIPInputStream when the server
    // answers with Content-Encoding gzip.
    conn.addRequestProperty("Accept-Encoding", "gzip");
    // Custom headers are added after the defaults, so a custom User-Agent or Accept-Encoding adds
    // a second value instead of replacing the first. The Authorization header set later replaces
    // any custom one.
    addCustomHeaders(req, conn);
    
    // Must be applied before the connection opens, and getOutputStream or getResponseCode below
    // open it.
    conn.setSSLSocketFactory(socketFactory);
    conn.setAllowUserInteraction(false);
    // Redirects are not followed, so processResponse sees 3xx codes and reports them as
    // RedirectException with the Location value.
    conn.setInstanceFollowRedirects(false);
    conn.setUseCaches(false);
    // Both timeouts are in milliseconds, and zero means wait without limit.
    conn.setConnectTimeout(req.connectTimeout);
    conn.setReadTimeout(req.readTimeout);
    try {
      conn.setRequestMethod(req.method.name());
    } catch (ProtocolException e) {
      throw new IllegalArgumentException("Unsupported method: " + req.method.name(), e);
    }
    conn.setDoInput(true);

    // Basic authentication is sent only when both user and password are set; either one alone is
    // ignored.
    if (server.user != null && server.password != null) {
      addAuthentication(server, conn);
    }

    if (req.body != null) {
      // do not specify content length: we always stream
      try {
        conn.setDoOutput(true);
        conn.setChunkedStreamingMode(-1); // a non-positive value selects the default chunk length
        // Opening the output stream connects and sends the headers, so every header and setting
        // must be applied before this point.
        OutputStream outputStream = conn.getOutputStream();
        // stream up in chunks
        req.body.sendTo(outputStream);
      } catch (IOException e) {
        throw new NetException(e);
      }
    }

    try {
      // The status is read only after the whole body has been written. RequestExceptions from here
      // pass through unchanged, and any other IOException becomes a NetException.
      return processResponse(conn);
    } catch (RequestException e) { // rethrow as is instead of wrapping
      throw e;
    } catch (IOException e) {
      throw new NetException(e);
    }
  }

  /**
   * Builds the query string in the map's iteration order, with each name and value form-encoded as
   * UTF-8. Entries with a null value are dropped, and only included entries move the separator
   * from ? to &. For example, {a: x y, b: null, c: 1} in that order gives ?a=x+y&c=1. An empty
   * map, or one with only null values, gives the empty string.
   */
  private String queryString(Map<String, String> arguments) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String k: arguments.keySet()) {
      if(k == null || k.isEmpty()){
        throw new IllegalArgumentException("Null or empty parameter names are not allowed.");
      }
      String value = arguments.get(k);
      if (value != null) {
        sb.append(first? "?" : "&");
        try {
          sb.append(URLEncoder.encode(k, "UTF-8"));
          sb.append("=");
          sb.append(URLEncoder.encode(value, "UTF-8"));
          first = false;
        } catch (UnsupportedEncodingException impossible) {
          throw new RuntimeException("Unexpected error.", impossible);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Only the 2xx branch returns, and the body stream it returns stays open for the caller. For 4xx
   * and 5xx, an IOException while reading the error body escapes in place of the status exception.
   * For other codes, such a failure just leaves the body null.
   */
  private HttpsResponse processResponse(HttpsURLConnection urlc) throws IOException {

    int responseCode = urlc.getResponseCode();
    String responseMessage = urlc.getResponseMessage();

    if (responseCode >= 200 && responseCode < 300) {
      return new HttpsResponse(responseCode, responseMessage, resultStream(urlc));
    }

    if (responseCode >= 300 && responseCode < 400) {
      // May be null when the server sends no Location header.
      String location = urlc.getHeaderField("Location");
      throw new RedirectException(responseCode + " " + responseMessage, location);
    }

    if (responseCode >= 400 && responseCode < 500) {
      String body = gobbleBody(errorReader(urlc));
      throw new BadRequestException(responseCode, responseMessage, body);
    }

    if (responseCode >= 500 && responseCode < 600) {
      String body = gobbleBody(errorReader(urlc));
      throw new BadServerException(responseCode, responseMessage, body);
    }

    String body = null;
    try {
      body = gobbleBody(errorReader(urlc));
    } catch (IOException ignore) { // the body is optional for unrecognized status codes
    }

    throw new UnrecognizedStatusException(responseCode, responseMessage, body);
  }

  /**
   * Only the exact value gzip is decompressed; any other Content-Encoding passes through as raw
   * bytes. The result is buffered for the response's reads.
   */
  private BufferedInputStream resultStream(HttpsURLConnection urlc) throws IOException {
    InputStream result = urlc.getInputStream();
    if("gzip".equals(urlc.getHeaderField("Content-Encoding"))){
      result = new GZIPInputStream(result);
    }
    return new BufferedInputStream(result);
  }

  /**
   * Error bodies are decoded as UTF-8 and are not gunzipped.
   */
  private BufferedReader errorReader(HttpsURLConnection urlc) throws IOException {
    InputStream stream = urlc.getErrorStream();
    if(stream == null){
      // no error stream available, fall back to the regular input stream
      stream = urlc.getInputStream();
    }
    return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
  }

  /**
   * Returns the body with leading spaces, tabs, CR and LF removed, or null when nothing else
   * remains; trailing whitespace is kept. For example, a newline, two spaces and Not found give
   * Not found. A SocketException while the leading whitespace is skipped still propagates.
   */
  private String gobbleBody(Reader r) throws IOException {
    int c;
    do {
      c = r.read();
    } while(c >= 0 && (" \n\r\t".indexOf(c)) >= 0);
    if (c < 0) {
      r.close();
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // Reads one char at a time until the end of the stream or a dropped connection.
    while (c >= 0) {
      sb.append((char)c);
      try{
        c = r.read();
      }catch(SocketException e){
        // Dropped connection; treat it as the end of the body.
        c = -1;
      }
    }
    r.close();
    return sb.toString();
  }
  
  private void addAuthentication(Authority server, HttpsURLConnection conn) {
    // Builds Basic credentials from user:password in UTF-8; for example, user u and password p
    // give u:p, which encodes to dTpw.
    byte[] unencoded = (server.user + ":" + server.password).getBytes(StandardCharsets.UTF_8);
    String authBase64 = Base64.encodeBytes(unencoded);
    conn.setRequestProperty("Authorization", "Basic " + authBase64);
  }

  /**
   * Adds one header per map key, with the value passed as it is.
   */
  private void addCustomHeaders(Request req, HttpsURLConnection conn) {
    for (String headerName: req.customHeaders.keySet()) {
      conn.addRequestProperty(headerName, req.customHeaders.get(headerName));
    }
  }

}
