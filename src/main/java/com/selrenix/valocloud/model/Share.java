/*
 * Holds one share as Jackson maps it from server JSON: the id from BaseModel, the user it is
 * shared with, a read-only flag, a message and the creation time. The class has only getters, so
 * Jackson fills the annotated fields and unknown keys are skipped.
 */
package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A share of a node with one user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Share extends BaseModel {

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("read_only")
    private boolean readOnly;

    @JsonProperty("message")
    private String message;

    @JsonProperty("created_at")
    private String createdAt;

    public String getUserId() {
        return userId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getMessage() {
        return message;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
