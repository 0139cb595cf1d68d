package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of User and UserPreferences. Unknown keys are skipped for both.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseEntity {

    @JsonProperty("id")
    protected String id;

    public String getId() {
        return id;
    }
}
