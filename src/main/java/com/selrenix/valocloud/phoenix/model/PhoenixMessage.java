/*
 * A Jackson-mapped message with topic, event, payload and ref fields, written to JSON in that
 * order. Static factories build heartbeat, join and leave messages for a ref that the caller
 * supplies; nothing here counts or checks refs. When reading, unknown JSON fields are ignored.
 * When writing, a null topic or event is left out, while payload is always written, as null when
 * unset.
 */
package com.selrenix.valocloud.phoenix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "topic",
    "event",
    "payload",
    "ref"}
)
public class PhoenixMessage
{
    @JsonProperty("topic")
    private String topic;
    @JsonProperty("event")
    private String event;
    // Overrides the class-level NON_NULL rule, so a message with no payload still serializes with
    // "payload":null; each factory below leaves payload unset.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("payload")
    private JsonNode payload;
    // Primitive int, so NON_NULL never drops it; an unset ref is written as 0.
    @JsonProperty("ref")
    private int ref;
    
    // The heartbeat always goes to the fixed topic "phoenix", unlike join and leave, which take
    // the channel name as their topic.
    public static PhoenixMessage getServiceMessage(int ref) {
        PhoenixMessage m = new PhoenixMessage();
        m.setEvent("heartbeat");
        m.setTopic("phoenix");
        m.setRef(ref);
        return m;
    }
    
    public static PhoenixMessage getJoinChannelMessage(int ref, String channelName) {
        PhoenixMessage m = new PhoenixMessage();
        m.setEvent("phx_join");
        m.setTopic(channelName);
        m.setRef(ref);
        return m;
    }
    
    public static PhoenixMessage getLeaveChannelMessage(int ref, String channelName) {
        PhoenixMessage m = new PhoenixMessage();
        m.setEvent("phx_leave");
        m.setTopic(channelName);
        m.setRef(ref);
        return m;
    }
    
    public PhoenixMessage()
    {
        
    }
    public PhoenixMessage(String topic, String event, JsonNode payload, int ref)
    {
        super();
        this.topic = topic;
        this.event = event;
        this.payload = payload;
        this.ref = ref;
    }

    @JsonProperty("topic")
    public String getTopic()
    {
        return topic;
    }

    @JsonProperty("topic")
    public void setTopic(String topic)
    {
        this.topic = topic;
    }

    @JsonProperty("event")
    public String getEvent()
    {
        return event;
    }

    @JsonProperty("event")
    public void setEvent(String event)
    {
        this.event = event;
    }

    @JsonProperty("payload")
    public JsonNode getPayload()
    {
        return payload;
    }

    @JsonProperty("payload")
    public void setPayload(JsonNode payload)
    {
        this.payload = payload;
    }

    @JsonProperty("ref")
    public int getRef()
    {
        return ref;
    }

    @JsonProperty("ref")
    public void setRef(int ref)
    {
        this.ref = ref;
    }
}
