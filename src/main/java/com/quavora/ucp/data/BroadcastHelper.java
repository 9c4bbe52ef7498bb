package com.quavora.ucp.data;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quavora.ucp.ConversationContentProvider;
import com.quavora.ucp.ConversationDao;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.GroupsContentProvider;

import java.util.List;

/**
 * Helper class for broadcast.
 */
public class BroadcastHelper {

    /**
     * Broadcast list members limit[127].
     */
    public static final int BROADCAST_LIST_MEMBER_LIMIT = 127;

    /**
     * Delete broadcast.
     *
     * @param context
     * @param id che broadcast uri.
     * @return
     */
    public static boolean deleteBroadcast(Context context,String id) {
        Log.i("BroadCast", "deleteBroadcast() broadcastUri:" + id);

        boolean result = false;
        if (context != null && !TextUtils.isEmpty(id)) {
            final ContentResolver cr = context.getContentResolver();
            // Deletes conversation rows whose Number column equals the given broadcast id.
            int rowCount = cr.delete(
                    ConversationContentProvider.CONTENT_URI,
                    ConversationDao.Properties.Number.columnName + "=?",
                    new String[] {
                            id
                    });

            // Observers of group members are notified only when at least one row was deleted.
            if (rowCount > 0) {
                // notify that group members changed.
                cr.notifyChange(GroupMemberContentProvider.CONTENT_URI,null);
            }

            result = rowCount > 0;
        }

        return result;
    }

    /**
     * Create a broadcast with the list of recipients.
     *
     * @param context the context.
     * @param subject . broadcast name.
     * @param recipientsCsv . comma-separated recipients
     * @param openIdSelf the open id.
     * @return the broadcast uri or {@code null}.
     */
    public static String createBroadcastList(final Context context, String subject,
            final String recipientsCsv, final String openIdSelf) {
        // The extra keys and method name are a contract with the provider's call handler and must
        // match its strings exactly. openIdSelf is passed as the call argument.
        final Bundle b = new Bundle();
        b.putString("EXTRA_KEY_BROADCAST_NAME", subject);
        b.putString("EXTRA_KEY_BROADCAST_RECIPIENTS", recipientsCsv);
        Bundle bc =
                context.getContentResolver().call(GroupsContentProvider.CONTENT_URI,
                        "METHOD_CREATE_BROADCAST",openIdSelf,b);
        // Bundle.getString returns null when the provider leaves this key unset.
        return bc.getString("RESULT_KEY_URI");
    }

    /**
     * Create if broadcast not exist else return existing.
     *
     * @param context the context.
     * @param subject . broadcast name.
     * @param recipientsCsv . comma-separated recipients
     * @return the broadcast uri or {@code null}.
     */
    public static String getOrCreateBroadcastList(final Context context, String subject,
            final String recipientsCsv, final String openIdSelf) {
        // Same extras as createBroadcastList; only the method name differs, and it selects
        // get-or-create behaviour in the provider.
        final Bundle b = new Bundle();
        b.putString("EXTRA_KEY_BROADCAST_NAME", subject);
        b.putString("EXTRA_KEY_BROADCAST_RECIPIENTS", recipientsCsv);
        Bundle bc =
                context.getContentResolver().call(GroupsContentProvider.CONTENT_URI,
                        "METHOD_GET_OR_CREATE_BROADCAST",openIdSelf,b);
        return bc.getString("RESULT_KEY_URI");
    }

    /**
     * Add members to a existing broadcast.
     *
     * @param context the context.
     * @param broadcastUri broadcast uri.
     * @param newRecipientsCsv . comma-separated recipients.
     * @param openIdSelf the open id.
     * @return row count.
     */
    public static int addMembers(Context context, String broadcastUri,
            String newRecipientsCsv, String openIdSelf) {
        final Bundle b = new Bundle();
        b.putString("EXTRA_KEY_BROADCAST_URI", broadcastUri);
        b.putString("EXTRA_KEY_BROADCAST_RECIPIENTS", newRecipientsCsv);
        Bundle bc =
                context.getContentResolver().call(GroupsContentProvider.CONTENT_URI,
                        "METHOD_ADD_BROADCAST_MEMBER",openIdSelf,b);
        // Bundle.getInt returns 0 when the key is absent, which reads the same as no rows changed.
        return bc.getInt("RESULT_KEY_ROW_COUNT");
    }

    /**
     * Delete members from a existing broadcast.
     *
     * @param context the context.
     * @param broadcastUri broadcast uri.
     * @param newRecipientsCsv . comma-separated recipients.
     * @param openIdSelf the open id.
     * @return row count.
     */
    public static int deleteMembers(Context context, String broadcastUri,
            String newRecipientsCsv, String openIdSelf) {
        final Bundle b = new Bundle();
        b.putString("EXTRA_KEY_BROADCAST_URI", broadcastUri);
        b.putString("EXTRA_KEY_BROADCAST_RECIPIENTS", newRecipientsCsv);
        Bundle bc =
                context.getContentResolver().call(GroupsContentProvider.CONTENT_URI,
                        "METHOD_DELETE_BROADCAST_MEMBER",openIdSelf,b);
        // Same contract as addMembers; the recipients here are the members to remove.
        return bc.getInt("RESULT_KEY_ROW_COUNT");
    }

    /**
     * Rename broadcast list.
     *
     * @param context the context.
     * @param broadcastUri broadcast uri.
     * @param newSubject . broadcast name.
     * @param openIdSelf the open id.
     * @return whether the rename succeeded.
     */
    public static boolean renameList(Context context, String broadcastUri, String newSubject,
            String openIdSelf) {
        final Bundle b = new Bundle();
        b.putString("EXTRA_KEY_BROADCAST_URI", broadcastUri);
        b.putString("EXTRA_KEY_BROADCAST_NAME", newSubject);
        Bundle bc =
                context.getContentResolver().call(GroupsContentProvider.CONTENT_URI,
                        "METHOD_RENAME_BROADCAST",openIdSelf,b);
        // Bundle.getBoolean returns false when the key is absent.
        return bc.getBoolean("RESULT_KEY_SUCCESS");
    }

    /**
     * Resolve members of broadcast.
     *
     * @param context the context.
     * @param gcQueryUri the broadcast uri.
     * @return the members of the broadcast.
     */
    public static List<GroupMember>  getMembers(Context context, String gcQueryUri) {
        // This only delegates; the broadcast uri is used as the group query uri.
        return GroupMember.query(context, gcQueryUri);
    }

}
