/*
 * Names a message's target in one of three shapes, one per constructor: a chat type with an
 * address, a directed type, or a list of destinations. Each constructor sets only its own fields
 * and the rest stay null; toString prints all four.
 */
package com.obvalin.sdk.args;

import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.DirectedType;

import java.io.Serializable;
import java.util.List;

/**
 * 消息的目的地：一个号码或群uri，定向推送时为自己的其他终端，群发时为号码列表。
 */
public class ChatUri implements Serializable {
    public ChatType chatType;
    /** 对方号码、群uri或公众号id */
    public String address;
    /** 仅DIRECTED */
    public DirectedType directedType;
    /** 仅BROADCAST */
    public List<String> destinations;

    public ChatUri(ChatType chatType, String address) {
        this.chatType = chatType;
        this.address = address;
    }

    public ChatUri(DirectedType directedType) {
        this.chatType = ChatType.DIRECTED;
        this.directedType = directedType;
    }

    public ChatUri(List<String> destinations) {
        this.chatType = ChatType.BROADCAST;
        this.destinations = destinations;
    }

    @Override
    public String toString() {
        return "ChatUri{chatType=" + chatType + ", address=" + address + ", directedType=" + directedType
                + ", destinations=" + destinations + "}";
    }
}
