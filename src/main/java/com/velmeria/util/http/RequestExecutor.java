/*
 * Base for objects that send a Request to an Authority. Subclasses supply execute and
 * setUserAgent, and executeWithRetries adds a retry loop around execute.
 */
package com.velmeria.util.http;

public abstract class RequestExecutor {

  private static final long RETRY_COOLDOWN = 1000;

  public abstract void setUserAgent(String s);

  /**
   * Execute a request.
   *
   *  @param req        The request to execute.
   *  @param server     The server to send the request to.
   *  @return The response. Remember to close it!
   */
  public abstract Response execute(Request req, Authority server) throws RequestException;

  /**
   * Execute a request, retrying on network errors and on "service unavailable" responses.
   * If no success can be achieved within timeout milliseconds, the exception that prompted the
   * last retry will be thrown.
   *
   *  @param req        The request to execute.
   *  @param server     The server to send the request to.
   *  @param timeout    The time in milliseconds after which retries will be abandoned, and the exception thrown.
   *  @return The response. Remember to close it!
   */
  public Response executeWithRetries(Request req, Authority server, final long timeout) throws RequestException {
    final long startTime = System.currentTimeMillis();
    while (true) {
      final long requestStartTime = System.currentTimeMillis();
      try {
        return execute(req, server);
      } catch (NetException | BadServerException e) {
        if (e instanceof BadServerException && ((BadServerException) e).statusCode() != HttpStatus.SERVICE_UNAVAILABLE.code())
          throw e;
        // The deadline is checked only after a failure, so the last attempt can run past timeout.
        // A timeout of 0 allows exactly one attempt.
        if (System.currentTimeMillis() - startTime >= timeout)
          throw e;
        try {
          // Spaces the starts of attempts about RETRY_COOLDOWN ms apart. For example, an attempt
          // that fails after 300 ms sleeps 700 ms, and one that fails after 1500 ms sleeps 1 ms.
          Thread.sleep(Math.max(1, RETRY_COOLDOWN - (System.currentTimeMillis() - requestStartTime)));
        } catch (InterruptedException e1) {
          // An interrupt ends the retries as an unchecked exception.
          throw new RuntimeException(e1);
        }
      }
    }
  }


}
