/*
 * Jackson reads a pushed frame's payload into the changed object and the event that changed it;
 * keys beside data and meta are skipped.
 */
package com.selrenix.valocloud.phoenix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Payload of a pushed frame: {"data":{Data},"meta":{"event":"create|update|delete"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Payload
{
    @JsonProperty("data")
    private Data data;
    @JsonProperty("meta")
    private Meta meta;

    public Data getData()
    {
        return data;
    }

    public Meta getMeta()
    {
        return meta;
    }

    /**
     * Meta skips unknown keys too, so extra fields inside meta do not fail the read; a meta
     * without an event leaves getEvent null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Meta
    {
        @JsonProperty("event")
        private String event;

        public String getEvent()
        {
            return event;
        }
    }
}
