/*
 * Lists the request methods; HttpsRequestExecutor passes the constant's name to the connection as
 * the method string.
 */
package com.velmeria.util.http;

/** HTTP request method. */
public enum Method {
  GET,  //This should be a safe method, ie it should not change state on the server.
  HEAD, //This should be a safe method, ie it should not change state on the server.
  POST, //This is not a safe method, ie the request may change state on the server.
  PUT,  //This is not a safe method, ie the request may change state on the server.
  DELETE,
  TRACE,
  OPTIONS
}
