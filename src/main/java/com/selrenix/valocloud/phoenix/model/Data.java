package com.selrenix.valocloud.phoenix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The changed object: {"type":"node|share|preference","id":"<uuid>","attributes":{…}}. The
 * attributes are kept as a tree and read by type (PreferencesAttr for "preference").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Data
{
    @JsonProperty("type")
    private String type;
    @JsonProperty("id")
    private String id;
    @JsonProperty("attributes")
    private JsonNode attributes;

    public String getType()
    {
        return type;
    }

    public String getId()
    {
        return id;
    }

    public JsonNode getAttributes()
    {
        return attributes;
    }
}
