package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Base of the server models: the id every resource carries. Serializable because nodes, with their
 * versions and permissions, travel in Bundles.
 */
public class BaseModel implements Serializable {

    @JsonProperty("id")
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
