/*
 * Searches RCS messages by handing the text, count and offset to the message search, then converts
 * every returned ChatInfo into an RcsSearchResult in the same order. Each result's id is the
 * conversation id, which RcsSearchResult parses to open the chat. The title and avatar are derived
 * from the chat info.
 */
package com.obvalin.rongtalk.search;

import android.content.Context;

import com.obvalin.rongtalk.data.GroupCache;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.sdk.enums.ChatType;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.MessageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Searcher} implementation, used to search Rcs messages.
 */
public class RcsSearcher implements Searcher<SearchResult> {

    private Context mContext;

    /**
     * @param context the caller's context
     */
    public RcsSearcher(Context context) {
        mContext = context;
    }

    @Override
    public String name() {
        return "rcs";
    }

    @Override
    public String desc() {
        return "RCS 消息";
    }

    @Override
    public List<SearchResult> search(final String text, final int fetchCount, final int offset) {
        // The fetch count and offset are handed straight to the message search; paging happens there.
        final List<ChatInfo> chatinfos = MessageHelper.search(mContext, text, fetchCount, offset);
        // A new list is built even when there are no matches, so an empty search yields an empty
        // list rather than null.
        List<SearchResult> retList = new ArrayList<SearchResult>();
        for (ChatInfo chatInfo : chatinfos) {
            retList.add(toResult(chatInfo, text));
        }
        return retList;
    }

    private RcsSearchResult toResult(ChatInfo chatInfo, String searchKey) {
        RcsSearchResult ret = new RcsSearchResult();
        // Incoming group messages are prefixed with the sender's member name, looked up from the
        // sender and the group, which gives "<member name>:hello". Outgoing group messages and
        // single chats keep the bare content.
        if (chatInfo.getChatType() == ChatType.GROUP
                && chatInfo.getDirection() != Direction.Out) {
            ret.content = GroupCache.getGroupMemberName(mContext,
                    chatInfo.getMsgFrom(), chatInfo.getMsgTo()) + ":" + chatInfo.getContent();
        } else {
            ret.content = chatInfo.getContent();
        }
        ret.key = searchKey;
        ret._id = chatInfo.getConversationId();
        ret.title = MessageUtil.getTitleByChatInfo(mContext, chatInfo);
        ret.iconUri = MessageUtil.getAvatarUriByChatInfo(chatInfo);
        return ret;
    }
}
