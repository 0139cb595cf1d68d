/*
 * Error event that wraps a Spring HttpClientErrorException, so subscribers can get the failed HTTP
 * response through getException.
 */
package com.selrenix.valocloud.eventbus.message.errors;

import org.springframework.web.client.HttpClientErrorException;

public class MsgHttpClientErrorException extends MessageEventError {
    private HttpClientErrorException exception;

    public MsgHttpClientErrorException(HttpClientErrorException exception){
        this.exception = exception;
    }

    public HttpClientErrorException getException() {
        return exception;
    }
}
