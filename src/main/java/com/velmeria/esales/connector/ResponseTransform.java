/*
 * Converts an HTTP Response into a result of type T; apply may throw AllowedRetryException or the
 * transform's own exception type E.
 */
package com.velmeria.esales.connector;

import com.velmeria.util.http.Response;

/**
 * Functor that is applied to HTTP responses in order to turn them into
 * a result of the expected type.
 * 
 * @param <T>   the type of response
 * @param <E>   the exception type that the call to the transform throws
 */
interface ResponseTransform<T, E extends Exception> {

    public T apply(Response rsp) throws AllowedRetryException, E;
    
}
