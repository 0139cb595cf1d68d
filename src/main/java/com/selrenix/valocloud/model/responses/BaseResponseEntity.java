/*
 * Common base for server response bodies read by Jackson: an id, a list of messages under the JSON
 * key message, and an error string, with unknown keys ignored. Subclasses add their own fields on
 * top of these.
 */
package com.selrenix.valocloud.model.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.springframework.http.HttpStatus;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResponseEntity implements Serializable {

    /**
     * Excluded from JSON, so it holds a value only after code calls setHttpStatus on the parsed
     * object.
     */
    @JsonIgnore
    private HttpStatus httpStatus;

    @JsonProperty("id")
    protected String id;

    @JsonProperty("message")
    protected List<String> messages;

    @JsonProperty("error")
    protected String error;

    public String getError() {
        return error;
    }

    public List<String> getMessages() {
        return messages;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public String getId() {
        return id;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public void setHttpStatus(HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
    }

    public void setId(String id) {
        this.id = id;
    }

}
