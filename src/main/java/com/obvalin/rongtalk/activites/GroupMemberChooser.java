/*
 * Lets the user pick one member of a group and returns that member to the caller. The activity
 * reads the group URI from its intent, places a list fragment in its layout and sets up a custom
 * action bar whose home button closes the screen. The fragment loads members on a background
 * handler and hands the list to its adapter on the main handler. It reloads while resumed whenever
 * the group-member content provider reports a change, and it redraws rows when any Contact
 * updates. Tapping a row sets RESULT_OK with the member's display name, name and number, then
 * finishes the activity.
 */
package com.obvalin.rongtalk.activites;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mms.MmsApp;
import com.android.mms.data.Contact;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.data.GroupCache;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.data.Groups;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择群成员
 */
public class GroupMemberChooser extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Keys of the extras put on the RESULT_OK intent in onItemClick; the caller reads the picked
     * member with them.
     */
    public static final String RESULT_EXTRA_MEMBER_NAME = "RESULT_EXTRA_MEMBER_NAME";
    public static final String RESULT_EXTRA_MEMBER_DISPLAY_NAME = "RESULT_EXTRA_MEMBER_DISPLAY_NAME";
    public static final String RESULT_EXTRA_MEMBER_NUMBER = "RESULT_EXTRA_MEMBER_NUMBER";
    /**
     * Intent key for the group URI, read as a String in onCreate and handed unchanged to the
     * fragment.
     */
    public static final String EXTRA_GROUP_URI = "EXTRA_GROUP_URI";
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        // If the extra is absent this is null, and loadMembers passes that null on to
        // Groups.getMembers.
        String group = this.getIntent().getStringExtra(EXTRA_GROUP_URI);
        GroupMemberChooserFragment fragment = new GroupMemberChooserFragment();
        // The URI has to be set before the fragment resumes, because onResume calls loadMembers,
        // which reads groupUri.
        fragment.setGroupUri(group);
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_me_frag, fragment).commit();
        initActionBar();
    }

    @Override
    public void onClick(View v) {
        // Only the home view in the custom action bar registers this listener; the close uses
        // result code 0, which is Activity.RESULT_CANCELED, and a slide-right transition.
        if (v.getId() == R.id.actionbar_home) {
            this.finish();
            setResult(0);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    private void initActionBar() {
        actionBar = getActionBar();
        actionBar.show();
        actionBar.setCustomView(R.layout.custom_actionbar);
        TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
        titleView.setText(R.string.title_choose_group_member);
        View homeView = actionBar.getCustomView().findViewById(R.id.actionbar_home);
        homeView.setOnClickListener(this);
    }

    /**
     * Reads nothing from its own arguments, so setGroupUri supplies the group. It stays subscribed
     * to Contact updates from onCreateView until onDestroy.
     */
    public static class GroupMemberChooserFragment extends Fragment implements AdapterView.OnItemClickListener, Contact.UpdateListener {

        private ListView listView;
        private MemberAdapter adapter;
        private String groupUri;
        private ContentObserver contentObserver;
        /**
         * Runs adapter updates and redraws, since views may only be touched on the main thread.
         */
        private Handler mainHandler = MmsApp.mainHandler();
        /**
         * Runs the group-member query away from the main thread.
         */
        private Handler asyncHandler = MmsApp.asyncHandler();

        void setGroupUri(String groupUri) {
            this.groupUri = groupUri;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With a null Handler, onChange runs on the thread that delivers the notice; that is
            // enough because loadMembers only posts work.
            contentObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    loadMembers();
                }
            };
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View contentView = inflater.inflate(R.layout.group_member_chooser_list, container, false);
            listView = (ListView) contentView.findViewById(R.id.listview);
            adapter = new MemberAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            // Paired with Contact.removeListener in onDestroy, so onUpdate can fire while the
            // fragment is paused.
            Contact.addListener(this);
            return contentView;
        }

        /**
         * Reads the members on asyncHandler, then posts the list to mainHandler for the adapter.
         * Each call posts its own pair of runnables, so the list from the last load to finish is
         * the one shown.
         */
        private void loadMembers() {
            asyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    final List<GroupMember> members = Groups.getMembers(getActivity(), groupUri);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setMembers(members);
                        }
                    });
                }
            });

        }

        @Override
        public void onResume() {
            super.onResume();
            // notifyForDescendants is true, so a change at any URI under CONTENT_URI triggers a
            // reload. Registered here and unregistered in onPause, so changes made while paused
            // are picked up by this resume's loadMembers.
            getActivity().getContentResolver().registerContentObserver(GroupMemberContentProvider.CONTENT_URI, true, contentObserver);
            loadMembers();
        }

        @Override
        public void onPause() {
            super.onPause();
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Contact.removeListener(this);
        }

        @Override
        public void onUpdate(Contact contact) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the adapter's current list, which setMembers may have replaced
            // since the row was drawn.
            GroupMember member = adapter.getMember(position);
            String uri = member.getUri();
            String name = member.getName();
            String nickName = member.getNickName();
            // Display name fallback is nickname, then name. With nickname "" and name "Li", both
            // extras are "Li". If both are empty, both come from Contact.
            String displayName = nickName;
            if (TextUtils.isEmpty(displayName)) {
                if (TextUtils.isEmpty(name)) {
                    Contact contact = Contact.get(uri, false);
                    name = contact.getName();
                }
                displayName = name;
            }
            Intent result = new Intent();
            result.putExtra(RESULT_EXTRA_MEMBER_DISPLAY_NAME, displayName);
            // Carries the name after any Contact lookup, so it can differ from the member's own
            // stored name.
            result.putExtra(RESULT_EXTRA_MEMBER_NAME, name);
            // The member URI is returned as the number.
            result.putExtra(RESULT_EXTRA_MEMBER_NUMBER, uri);
            // Closes the host activity, so the result reaches whoever started GroupMemberChooser.
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }

        /**
         * Backs the list with whatever List the last setMembers call gave it; the list is not
         * copied.
         */
        class MemberAdapter extends BaseAdapter {

            /**
             * Starts empty, so the list shows no rows until the first load arrives.
             */
            private List<GroupMember> members = new ArrayList<GroupMember>(0);

            void setMembers(List<GroupMember> members) {
                // A null result becomes an empty list, so getCount and getView never see null.
                this.members = members == null ? new ArrayList<GroupMember>(0) : members;
                MemberAdapter.this.notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return members.size();
            }

            @Override
            public Object getItem(int position) {
                return getMember(position);
            }

            public GroupMember getMember(int position) {
                return members.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids come from GroupMember.getId rather than from the position.
                return members.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                // Inflates a row and its holder only when there is no recycled view; recycled rows
                // reuse the views cached in their tag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.group_member_chooser_list_item, parent, false);
                    holder = new ViewHolder();
                    convertView.setTag(holder);

                    holder.photo = (PhotoView) convertView.findViewById(R.id.group_member_photo);
                    holder.nameView = (TextView) convertView.findViewById(R.id.group_member_name);
                    holder.numberView = (TextView) convertView.findViewById(R.id.group_member_number);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                GroupMember member = members.get(position);
                String uri = member.getUri();
                String displayName = GroupCache.getGroupMemberName(member);
                // The name line is shown only when the name is non-empty and differs from the URI.
                // For example, a member whose cached name equals its number shows just the number
                // line.
                boolean showName = !TextUtils.isEmpty(displayName) && !uri.equals(displayName);

                if (showName) {
                    holder.nameView.setText(displayName);
                    holder.nameView.setVisibility(View.VISIBLE);
                } else {
                    holder.nameView.setVisibility(View.GONE);
                }
                holder.numberView.setText(uri);

                // Builds the image loader URL from the "tel" scheme and the member URI. While
                // loading and on failure the row shows the default portrait.
                String url = MyImageDownloader.createUri("tel", uri);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.portrait_large_l)
                        .showImageOnFail(R.drawable.portrait_large_l)
                        .cacheInMemory(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .handler(App.mainHandler().getLowPriorityHandler())
                        .build();
                // The photo view is the load target, so when a recycled row starts a new load, the
                // old load for that row is replaced.
                ImageLoader.getInstance().displayImage(url, holder.photo, options);

                return convertView;
            }

            /**
             * Caches a row's child views in its tag so getView skips findViewById on reuse.
             */
            class ViewHolder {
                PhotoView photo;
                TextView nameView;
                TextView numberView;
            }
        }

    }

}
