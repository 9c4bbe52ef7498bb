/*
 * Turns the SDK's argument objects into calls on the bound working service. sendMessage branches
 * on the argument's subclass and the chat type, the two fetch methods differ in how the file is
 * downloaded, and the rest forward their fields. Nothing comes back here; results arrive later
 * through pending or a broadcast. Every call first asks WorkingServiceProxy for the service, so
 * each throws RemoteException while it is not bound.
 */
package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.obvalin.sdk.args.CardMessageArg;
import com.obvalin.sdk.args.CloudfileMessageArg;
import com.obvalin.sdk.args.FTMessageArg;
import com.obvalin.sdk.args.FetchFileMessageArg;
import com.obvalin.sdk.args.MessageArg;
import com.obvalin.sdk.args.RedBagArg;
import com.obvalin.sdk.args.ReportMessageArg;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.args.VemoticonMessageArg;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.utils.LogUtil;

public class RCSMessageManager {

    /**
     * 发送消息：按参数的类型和会话类型（单聊、群聊、公众号）选择发送方式，结果为message_send_result。
     * 阅后即焚（isTransient）的单聊文本和文件以消息类型1发送
     */
    public static void sendMessage(String owner, MessageArg arg, PendingIntent pending) throws RemoteException {
        LogUtil.i("RCSMessageManager", "sendMessage, arg = " + arg);
        // Fetched once, so the whole dispatch uses the same binder and an unbound service throws
        // before any branch runs.
        IRCSWorkingService s = WorkingServiceProxy.instance().service();
        String id = arg.getMessageID();
        ChatType chatType = arg.getChatUri().chatType;
        // A broadcast chat has several destinations joined with ";", e.g. ["a", "b"] becomes
        // "a;b"; every other chat type sends to the single address.
        String to = chatType == ChatType.BROADCAST ? TextUtils.join(";", arg.getChatUri().destinations)
                : arg.getChatUri().address;
        boolean group = chatType == ChatType.GROUP;
        // The subclasses are tested in this order; an argument of any other class matches no
        // branch, so no call is made and pending never fires.
        if (arg instanceof TextMessageArg) {
            String text = ((TextMessageArg) arg).text;
            if (group) {
                // The call has no field of its own for the members the text mentions (ccNumber): they go as its
                // last string, ";" between them.
                s.msgGpSendText(owner, to, to, id, text, false,
                        arg.ccNumber == null ? null : TextUtils.join(";", arg.ccNumber), pending);
            } else if (chatType == ChatType.PUBLICACCOUNT) {
                s.msgPubSendText(owner, to, id, text, false, pending);
            } else {
                // isTransient reaches the service only here and in the single-chat file call, as 1
                // or 0; the group and public-account calls take no such value.
                s.msgSendText(owner, to, id, text, false, false, arg.isTransient ? 1 : 0, false, null, pending);
            }
        } else if (arg instanceof FTMessageArg) {
            FTMessageArg ft = (FTMessageArg) arg;
            // file must be non-null; only its path crosses to the service, which reads the file
            // from there.
            String path = ft.file.getPath();
            String mime = mime(ft.contentType);
            if (group) {
                // The group address is passed twice, as in the other group calls.
                s.msgGpSendFile(owner, to, to, id, path, 0, mime, false, 0, null, 0, pending);
            } else if (chatType == ChatType.PUBLICACCOUNT) {
                s.msgPubSendFile(owner, to, id, path, 0, mime, false, 0, null, 0, pending);
            } else {
                s.msgSendFile(owner, to, id, path, 0, mime, false, 0, null, arg.isTransient ? 1 : 0, false, 0, false,
                        null, pending);
            }
        } else if (arg instanceof VemoticonMessageArg) {
            VemoticonMessageArg v = (VemoticonMessageArg) arg;
            // Public-account chats have no emoticon, cloud-file, red-bag or card call, so from
            // here on they fall into the single-chat branch.
            if (group) {
                s.msgGpSendVemoticon(owner, to, to, id, v.name, v.content, false, pending);
            } else {
                s.msgSendVemoticon(owner, to, id, v.content, v.name, false, false, 0, pending);
            }
        } else if (arg instanceof CloudfileMessageArg) {
            CloudfileMessageArg c = (CloudfileMessageArg) arg;
            if (group) {
                s.msgGpSendCloudfile(owner, to, to, id, c.name, c.content, c.size, false, pending);
            } else {
                s.msgSendCloudfile(owner, to, id, c.name, c.content, c.size, false, false, 0, pending);
            }
        } else if (arg instanceof RedBagArg) {
            if (group) {
                s.msgGpSendRedbag(owner, to, to, id, ((RedBagArg) arg).contentXml, false, pending);
            } else {
                s.msgSendRedbag(owner, to, id, ((RedBagArg) arg).contentXml, false, pending);
            }
        } else if (arg instanceof CardMessageArg) {
            if (group) {
                s.msgGpSendCard(owner, to, to, id, ((CardMessageArg) arg).contentXml, false, pending);
            } else {
                s.msgSendCard(owner, to, id, ((CardMessageArg) arg).contentXml, false, pending);
            }
        }
    }

    /**
     * The MIME type a file of this content type is sent with.
     */
    static String mime(ContentType type) {
        // A null type throws NullPointerException at the switch. Any type not listed, such as a
        // plain file, is sent as application/octet-stream.
        switch (type) {
            case PICTURE:
                return "image/*";
            case AUDIO:
                return "audio/*";
            case VIDEO:
                return "video/*";
            case VCARD:
                return "text/vcard";
            case LOCATION:
                return "application/vnd.gsma.rcspushlocation+xml";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * 下载收到的文件到arg.file，结果为message_fetch_result（V3用户为message_send_result）
     */
    public static void fetchFile(String owner, FetchFileMessageArg arg, PendingIntent pending) throws RemoteException {
        LogUtil.i("RCSMessageManager", "fetchFile, arg = " + arg);
        // With no chatUri, e.g. an argument built by the link constructor, the download is treated
        // as a single chat with a null address and "p2p".
        ChatType chatType = arg.chatUri == null ? ChatType.SINGLE : arg.chatUri.chatType;
        // Only GROUP selects "group"; broadcast and public-account chats also send "p2p". arg.file
        // must be non-null for getPath.
        WorkingServiceProxy.instance().service().msgFetchFile(owner, arg.chatUri == null ? null : arg.chatUri.address,
                arg.imdnId, chatType.value(), arg.file.getPath(), arg.size, chatType == ChatType.GROUP ? "group" : "p2p",
                arg.transferId, 0, 0, arg.hash, false, pending);
    }

    /**
     * 按链接下载文件（公众号消息）到arg.file
     */
    public static void fetchHttpFile(String owner, FetchFileMessageArg arg, PendingIntent pending)
            throws RemoteException {
        LogUtil.i("RCSMessageManager", "fetchHttpFile, arg = " + arg);
        // start carries the byte count already saved, so a resumed download continues from there;
        // contentType and file must be set.
        WorkingServiceProxy.instance().service().msgHttpFetch(owner, arg.imdnId, arg.contentType.value(),
                arg.file.getPath(), arg.start, arg.size, arg.link, pending);
    }

    /**
     * 向消息的发送者发送报告（如已送达）
     */
    public static void sendReportMessage(String owner, ReportMessageArg arg, PendingIntent pending)
            throws RemoteException {
        // The report always travels as "p2p", whatever chat the original message came from.
        WorkingServiceProxy.instance().service().msgSendReport(owner, arg.to, arg.imdnId, arg.reportType.value(), 0,
                "p2p", pending);
    }

    /**
     * 为发给非V3号码的消息生成短链，结果为msg2shorturl_result
     */
    public static void msg2Shorturl(String owner, String cpim, int msgType, String text, String fileUrl,
            PendingIntent pending) throws RemoteException {
        WorkingServiceProxy.instance().service().msg2Shorturl(owner, cpim, msgType, text, fileUrl, pending);
    }

    /**
     * 修改与userId的会话中imdnId的状态（如已读）
     */
    public static void msgSetConvStatus(String owner, String userId, String imdnId, int status, ChatType chatType,
            PendingIntent pending) throws RemoteException {
        // The service takes chatType before status, the reverse of this method's parameter order.
        WorkingServiceProxy.instance().service().msgSetConvStatus(owner, userId, imdnId, chatType.value(), status,
                pending);
    }
}
