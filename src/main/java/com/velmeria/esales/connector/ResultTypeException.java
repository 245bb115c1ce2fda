/*
 * Checked exception whose message says a result cannot be retrieved as the named type.
 */
package com.velmeria.esales.connector;

public class ResultTypeException extends Exception{

    private static final long serialVersionUID = 930128332682112050L;

    ResultTypeException(String type){
        super("The result can not be retrieved as :" + type +".");
    }
    
}
