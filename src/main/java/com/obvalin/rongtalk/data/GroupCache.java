/*
 * Picks a display name for a group member. The order is group nickname, then the member's own
 * name, then a contact name that differs from the URI, then the raw URI. One overload reads the
 * names from GroupMemberNameCache and falls back to GroupMember.query only when both cached names
 * are empty. The other reads them from a GroupMember the caller already has.
 */
package com.obvalin.rongtalk.data;

import android.content.Context;
import android.text.TextUtils;

import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.message.GroupMemberNameCache;
import com.quavora.ucp.data.GroupMember;

public class GroupCache
{
    private GroupCache()
    {

    }

    /**
     * A null context or an empty groupUri returns groupUri unchanged. The contact name here is
     * looked up by groupUri, not memberUri. With an empty memberUri, that contact name or groupUri
     * is returned.
     */
    public static String getGroupMemberName(Context context, String groupUri, String memberUri)
    {
        if (context == null || TextUtils.isEmpty(groupUri))
        {
            return groupUri;
        }

        String phoneName = null;
        String iMSIName = null;
        String displayName = null;
        ContactsAbstract ca = ContactsDataGlobal.instance()
                .getFirstContactByNumber(groupUri);
        if (ca != null && !TextUtils.isEmpty(ca.getName()))
        {
            phoneName = ca.getName();
        }
        if (TextUtils.isEmpty(memberUri))
        {
            return TextUtils.isEmpty(phoneName) ? groupUri : phoneName;
        }

        iMSIName = GroupMemberNameCache.getName(groupUri, memberUri);
        displayName = GroupMemberNameCache.getNickName(groupUri, memberUri);

        // The database is queried only when both cached names are empty; one non-empty cached
        // value is enough to skip it.
        if (TextUtils.isEmpty(iMSIName) && TextUtils.isEmpty(displayName))
        {
            GroupMember member = GroupMember.query(context, groupUri, memberUri);
            if (member != null)
            {
                iMSIName = member.getName();
                displayName = member.getNickName();
            }
        }
        String name;
        if (!TextUtils.isEmpty(displayName))
        {
            name = displayName;
        }
        else if (!TextUtils.isEmpty(iMSIName))
        {
            name = iMSIName;
        }
        else if (!TextUtils.isEmpty(phoneName) && !groupUri.equals(phoneName))
        {
            name = phoneName;
        }
        else
        {
            name = groupUri;
        }
        return name;
    }

    /**
     * Returns null for a null member or an empty URI. Otherwise it follows the same order as the
     * other overload, but the contact is looked up by the member's own URI.
     */
    public static String getGroupMemberName(GroupMember member)
    {
        if (member == null)
        {
            return null;
        }
        String uri = member.getUri();

        if (TextUtils.isEmpty(uri))
        {
            return null;
        }
        String name = member.getName();
        String nickName = member.getNickName();
        String contactName = null;

        ContactsAbstract ca = ContactsDataGlobal.instance().getFirstContactByNumber(uri);
        if (ca != null && !TextUtils.isEmpty(ca.getName()))
        {
            contactName = ca.getName();
        }
        String result = uri;
        if (!TextUtils.isEmpty(nickName))
        {
            result = nickName;
        }
        else if (!TextUtils.isEmpty(name))
        {
            result = name;
        }
        else if (!TextUtils.isEmpty(contactName) && !uri.equals(contactName))
        {
            result = contactName;
        }
        return result;
    }
}
