package com.selrenix.valocloud.phoenix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Payload of a phx_reply frame: {"status":"ok","response":{}}; only the status is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceResponse
{
    @JsonProperty("status")
    private String status;

    public String getStatus()
    {
        return status;
    }
}
