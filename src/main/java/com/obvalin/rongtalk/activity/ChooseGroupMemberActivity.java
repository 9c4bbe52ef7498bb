/*
 * Shows the members of one group, minus the logged-in user, in a four-column grid and returns the
 * URI of the tapped member to the caller. onCreate reads the group URI from the intent, finishes
 * at once if it is empty, then sets up the action bar, the grid and a content observer. onResume
 * registers the observer on the group-member provider and loads the data, and onPause unregisters
 * it, so provider changes trigger reloads only while the screen is in front. Each load queries in
 * the background, stores the filtered list in the members field and then hands it to the adapter
 * on the main thread.
 */
package com.obvalin.rongtalk.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activites.BaseActivity;
import com.obvalin.rongtalk.data.GroupCache;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.data.Groups;

import java.util.ArrayList;
import java.util.List;

public class ChooseGroupMemberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra holding the group URI; without it the activity finishes in onCreate.
     */
    public static final String ARG_GROUP_URI = "arg_group_uri";

    /**
     * Result extra holding the chosen member's URI, returned with RESULT_OK.
     */
    public static final String RESULT_NUMBER = "result_number";

    private GridView gridView;

    private MemberAdapter adapter;

    private TextView titleView;

    /**
     * Rebuilt by each background load with the current user filtered out, then read by showGroup
     * on the main thread.
     */
    private List<GroupMember> members;

    private String groupUri;

    /**
     * Created in onCreate and registered only between onResume and onPause.
     */
    private ContentObserver groupObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail_info);
        groupUri = getIntent().getStringExtra(ARG_GROUP_URI);
        // A missing or empty URI finishes the activity and returns early, so no views, adapter or
        // observer are set up.
        if (TextUtils.isEmpty(groupUri)) {
            NLog.i("ChooseGroupMemberActivity", "arg group uri is empty");
            finish();
            return;
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setCustomView(R.layout.custom_actionbar);
            titleView = (TextView) actionBar.getCustomView()
                    .findViewById(R.id.actionbar_title);
            titleView.setText(R.string.rt_choose_group_member);
            actionBar.getCustomView().findViewById(R.id.actionbar_home)
                    .setOnClickListener(this);
        }
        // The grid set here becomes the content view in place of the layout set above.
        gridView = new GridView(this);
        gridView.setBackgroundResource(R.color.chat_setting_background);
        gridView.setNumColumns(4);
        setContentView(gridView);
        // The adapter starts with a null list, so getCount returns 0 and the grid stays empty
        // until the first load finishes.
        adapter = new MemberAdapter(this, null);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (adapter != null) {
                    GroupMember member = (GroupMember) adapter.getItem(position);
                    if (member != null) {
                        Intent intent = new Intent();
                        // The caller reads the chosen member's URI under RESULT_NUMBER.
                        intent.putExtra(RESULT_NUMBER, member.getUri());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
        // With a null handler, onChange may run on a binder thread, so the reload is posted to the
        // app's main handler before the AsyncTask starts.
        groupObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);

                App.mainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        loadGroupInfo();
                    }
                });

            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so a paused screen does no
        // reloads.
        getBaseContext().getContentResolver().unregisterContentObserver(
                groupObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Descendant notification is on, so a change under any member URI of the provider reloads
        // this screen, not only changes to this group.
        getBaseContext().getContentResolver().registerContentObserver(
                GroupMemberContentProvider.CONTENT_URI, true, groupObserver);
        // Reloading on each resume picks up changes made while the screen was paused and
        // unobserved.
        loadGroupInfo();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.actionbar_home:
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            break;
        default:
            break;
        }
    }

    private void loadGroupInfo() {
        NLog.i("ChooseGroupMemberActivity", "initGroupInfo : group uri " + groupUri);
        // The group URI is passed as the task's only parameter; the query runs off the main thread
        // and the display step runs on it.
        new AsyncTask<String, Void, Groups>() {
            @Override
            protected Groups doInBackground(String... params) {
                return queryGroup(params);
            }

            @Override
            protected void onPostExecute(Groups result) {
                showGroup(result);
            }

            // Returns null when the parameter is missing or empty or the group is not found; in
            // those cases the members field keeps its previous value.
            protected Groups queryGroup(String... params) {
                if (params == null || params.length < 1) {
                    return null;
                }
                String groupUri = params[0];
                NLog.i("ChooseGroupMemberActivity", "params : " + groupUri);
                if (TextUtils.isEmpty(groupUri)) {
                    NLog.i("ChooseGroupMemberActivity",
                            "initGroupInfo group uri is empty");
                    return null;
                }
                Groups group = Groups.query(ChooseGroupMemberActivity.this,
                        groupUri);
                if (group == null) {
                    NLog.i("ChooseGroupMemberActivity",
                            "initGroupInfo, group is null");
                    return null;
                }
                List<GroupMember> members = Groups.getMembers(
                        ChooseGroupMemberActivity.this, groupUri);
                // A fresh list is made before the member query, so a null member result shows an
                // empty grid instead of stale entries.
                ChooseGroupMemberActivity.this.members = new ArrayList<GroupMember>();
                if (members == null) {
                    NLog.i("ChooseGroupMemberActivity", "member list is null");
                } else {
                    for (GroupMember member : members) {
                        if (!isCurrentUser(member)) {
                            ChooseGroupMemberActivity.this.members.add(member);
                        }
                    }
                }
                return group;
            }

            protected void showGroup(Groups group) {

                // showGroup ignores the Groups argument and shows the members field, which stays
                // null only until a load reaches the member query.
                if (ChooseGroupMemberActivity.this.members != null) {
                    if (adapter == null) {
                        adapter = new MemberAdapter(
                                ChooseGroupMemberActivity.this, members);
                        gridView.setAdapter(adapter);
                    } else {
                        adapter.setMembers(members);
                    }
                }
            }
        }.execute(groupUri);
    }

    /**
     * A member is the current user when its URI equals the logged-in number converted to
     * international form; a null member counts as not the current user.
     */
    private boolean isCurrentUser(GroupMember member) {
        if (member != null) {
            return member.getUri().equals(
                    NgccTextUtils.getInternationalNumber(LoginState.getNumber()));
        }
        return false;

    }

    /**
     * Cached in each cell's tag, so recycled cells skip the view lookups.
     */
    class MemberViewHolder {

        PhotoView photoView;

        TextView nameView;

        View deleteView;

        View ownerIcon;

        int position;

    }

    class MemberAdapter extends BaseAdapter {

        MemberAdapter(Context context, List<GroupMember> members) {
            this.members = members;
            this.context = context;
            inflater = LayoutInflater.from(context);
            photoSize = context.getResources().getDimensionPixelSize(R.dimen.photo_member_size);
        }

        private List<GroupMember> members;

        private Context context;

        private LayoutInflater inflater;

        private int defaultHeadRes = R.drawable.dial_list_head;

        private int photoSize;

        
        /**
         * Replaces the list and notifies the grid so it redraws.
         */
        public void setMembers(List<GroupMember> members) {
            this.members = members;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list gives an empty grid.
            return members == null ? 0 : members.size();
        }

        @Override
        public Object getItem(int position) {
            return members == null ? null : members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupMember member = members.get(position);
            if (member == null) {
                return null;
            }
            MemberViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_group_member, null);
                viewHolder = new MemberViewHolder();
                viewHolder.photoView = (PhotoView) convertView.findViewById(R.id.item_member_photo);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_member_name);
                viewHolder.deleteView = convertView.findViewById(R.id.item_member_delete);
                viewHolder.ownerIcon = convertView.findViewById(R.id.item_owner_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MemberViewHolder) convertView.getTag();
            }
            // Owner and delete markers are hidden on every bind because recycled cells keep their
            // last state and this screen only picks a member.
            viewHolder.position = position;
            viewHolder.ownerIcon.setVisibility(View.GONE);
            viewHolder.deleteView.setVisibility(View.GONE);
            // The portrait URL uses the "tel" scheme with the member URI; a placeholder shows
            // while loading and on failure, images are cached in memory as RGB_565 and delivered
            // on the low-priority handler.
            String url = MyImageDownloader.createUri("tel", member.getUri());
            ImageLoader.getInstance().displayImage(url, viewHolder.photoView, new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.portrait_large_d)
                    .showImageOnFail(R.drawable.portrait_large_d)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .handler(App.mainHandler().getLowPriorityHandler())
                    .build());
            // The displayed name comes from GroupCache, not from the member object directly.
            String memberName = GroupCache.getGroupMemberName(member);
            viewHolder.nameView.setText(memberName);
            return convertView;
        }

    }
}
