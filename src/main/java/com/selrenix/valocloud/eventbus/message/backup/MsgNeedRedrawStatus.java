/*
 * Event-bus message with no data; subscribers react to its type alone.
 */
package com.selrenix.valocloud.eventbus.message.backup;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class MsgNeedRedrawStatus extends MessageEvent{
    public MsgNeedRedrawStatus(){

    }
}
