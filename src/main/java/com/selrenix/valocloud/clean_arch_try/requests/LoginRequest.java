/*
 * Holds the login credentials for Jackson to write; the field login goes out as "email". The
 * class-level NON_NULL rule covers all three fields, so a null email or password is left out too.
 */
package com.selrenix.valocloud.clean_arch_try.requests;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of api/auth/login.json: {"email","password","device_id"}. A null device id is left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoginRequest {

    @JsonProperty("email")
    private String login;

    @JsonProperty("password")
    private String password;

    @JsonProperty("device_id")
    private String deviceId;

    public LoginRequest(String login, String password, String deviceId) {
        this.login = login;
        this.password = password;
        this.deviceId = deviceId;
    }
}
