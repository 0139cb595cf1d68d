/*
 * Keeps the Phoenix channels in a list keyed by topic and moves each one through join and leave
 * states as the server acknowledges them. addChannel registers a channel once per topic and
 * requestForLeave marks it as leaving. onStatusChanged, called on an acknowledgement for a topic,
 * either marks a joining channel as joined or removes a leaving one.
 */
package com.selrenix.valocloud.phoenix;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChannelsController {
    private static final String TAG = "ChannelsController";

    private List<Channel> mChannels = new ArrayList<>();

    /**
     * Duplicates are found by topic only, so a second channel with a known topic is dropped and
     * the first one keeps its state.
     */
    public void addChannel(@NonNull Channel channel) {
        Log.d(TAG, "addChannel() " + channel.getTopic());

        boolean alreadyExist = getChannelByTopic(channel.getTopic()) != null;

        if (!alreadyExist) {
            mChannels.add(channel);
            Log.d(TAG, "    added  size = " + mChannels.size());
        } else
            Log.d(TAG, "    NOT ADDED - already exist  size = " + mChannels.size());
    }

    public void delChannel(@NonNull String topic) {
        Channel channel = getChannelByTopic(topic);
        if (channel != null)
            mChannels.remove(channel);
    }

    /**
     * A matching channel that is in neither state 1 nor state 3 is left unchanged. Removal waits
     * until after the loop so the list is not modified while it is being iterated.
     */
    public void onStatusChanged(@NonNull String topic) {

        Log.d(TAG, "onStatusChanged() " + topic);

        Channel finded = null;

        for (Channel channel : mChannels) {
            if (topic.equals(channel.getTopic())) {

                // 1: join requested, 2: joined
                if (channel.getStatus() == 1) {
                    Log.d(TAG, "   = WAS JOINED size = " + mChannels.size());
                    channel.setStatus(2);
                    break;
                }

                // 3: leave requested
                if (channel.getStatus() == 3) {
                    finded = channel;
                    break;
                }
            }
        }

        if (finded != null) {
            mChannels.remove(finded);
            Log.d(TAG, "  = LEFT " + topic + " size = " + mChannels.size());
        }
    }

    /**
     * This only marks the channel; it leaves the list when a later acknowledgement for the topic
     * reaches onStatusChanged.
     */
    public void requestForLeave(@NonNull String topic) {

        Log.d(TAG, "requestForLeave() " + topic);

        Channel channel = getChannelByTopic(topic);
        if (channel != null)
            channel.setStatus(3);
    }

    private Channel getChannelByTopic(@NonNull String topic) {
        for (Channel channel : mChannels)
            if (topic.equals(channel.getTopic()))
                return channel;

        return null;
    }
}
