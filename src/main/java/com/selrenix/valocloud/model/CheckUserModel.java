package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the session ping: the signed-in user, with its current token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckUserModel {

    @JsonProperty("user")
    private User user;

    public User getUser() {
        return user;
    }
}
