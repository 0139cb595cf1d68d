package com.selrenix.valocloud.phoenix;

/**
 * A topic the socket joins, with the ref of its join frame. Status 1: join requested, 2: joined,
 * 3: leave requested.
 */
public class Channel {
    private String topic;
    private int ref;
    private int status = 1;

    public Channel(String topic, int ref) {
        this.topic = topic;
        this.ref = ref;
    }

    public String getTopic() {
        return topic;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
