/*
 * Checked exception that signals a query could not be built; its four constructors only pass the
 * message and cause through to Exception.
 */
package com.fenvovel.lucene.core.builder.query.exception;

/**
 * Throw exception when build query instance failed
 */
public class QueryBuildFaildException extends Exception{
    public QueryBuildFaildException(){
        super();
    }

    public QueryBuildFaildException(String message){
        super(message);
    }

    public QueryBuildFaildException(String message, Throwable cause){
        super(message, cause);
    }

    public QueryBuildFaildException(Throwable cause){
        super(cause);
    }
}
