/*
 * Shows the members of one multi-party conversation, chosen by a thread id passed in the
 * fragment's arguments. Each resume starts a background task that turns the id into a ContactList.
 * A negative id is looked up as an MMS conversation by its negated value. Any other id is looked
 * up as an RCS conversation, whose members are read from the group-member content provider. The
 * result is stored in the contactList field, which feeds the title, the list adapter and the right
 * title button; that button opens a message screen prefilled with the serialized recipients. A
 * zero id, or a null or empty result, closes the fragment through a posted runnable.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mms.data.Contact;
import com.android.mms.data.ContactList;
import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.message.ContactsNameCache;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.GroupMemberDao;
import com.quavora.ucp.data.RcsConversation;

import org.telegram.ui.ActionBar.BaseFragment;

/**
 * 点击多方会话之后，显示会话的联系人的信息
 */
public class MultiRecipientsInfoActivity extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Argument key read by the constructor; when it is missing the id defaults to 0, and onResume
	 * then closes the fragment instead of loading.
	 */
	public static final String ARG_THREAD_ID = "arg_thread_id";
	private TextView titleView;
	private ListView listView;
	private ContactListAdapter adapter;
	/**
	 * 0 means no conversation was given; a negative value selects the MMS lookup in queryContacts.
	 */
	private long threadId = 0;
	/**
	 * Assigned on the main thread by handleResult and null until the first load finishes; onClick
	 * ignores the modify button while it is null.
	 */
	private ContactList contactList;

	public MultiRecipientsInfoActivity(Bundle args) {
		super(args);
		threadId = args.getLong(ARG_THREAD_ID, 0);
	}

	@Override
	public boolean onFragmentCreate() {
		return true;
	}

	@Override
	public View createView(Context context, LayoutInflater inflater) {
		View view = inflater.inflate(
				R.layout.activity_multi_recipients_info, null);
		listView = (ListView) view.findViewById(R.id.contact_list);
		titleView = (TextView) view.findViewById(R.id.simple_title_title_text);
		view.findViewById(R.id.simple_title_home).setOnClickListener(this);
		TextView btn = (TextView) view.findViewById(R.id.simple_title_right_button);
		btn.setText(R.string.rt_modify_recipients);
		btn.setOnClickListener(this);
		
		fragmentView = view;
		// -1 is MATCH_PARENT, so the inflated view fills its parent in both dimensions.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(- 1, - 1);
		fragmentView.setLayoutParams(params);
		return fragmentView;
	}
    @Override
    public void onResume() {
    	super.onResume();
        // Loading runs on every resume, so recipients are read again after returning from another
        // screen; THREAD_POOL_EXECUTOR runs the task on the shared pool rather than the serial
        // default executor.
        if (threadId != 0) {
        	new LoadContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadId);
        } else {
        	// Finishing is posted to the main handler, so it runs after onResume has returned
        	// rather than inside it.
        	App.mainHandler().post(new Runnable() {
        		@Override
        		public void run() {
        			finishFragment();
        		}
        	});
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onFragmentDestroy() {
    	super.onFragmentDestroy();
    }

	/**
	 * doInBackground calls queryContacts off the main thread, and onPostExecute passes the result
	 * to handleResult on the main thread.
	 */
	class LoadContactsTask extends AsyncTask<Long, Object, ContactList> {
		@Override
		protected ContactList doInBackground(Long... params) {
			return loadContacts(params);
		}

		@Override
		protected void onPostExecute(ContactList result) {
			handleResult(result);
		}

		protected ContactList loadContacts(Long... params) {
			return queryContacts(params[0]);
		}

		/**
		 * A null or empty list closes the fragment; otherwise the list becomes the fragment's
		 * contactList and the views are refreshed from it.
		 */
		protected void handleResult(ContactList contactList) {
			super.onPostExecute(contactList);
			MultiRecipientsInfoActivity.this.contactList = contactList;
			if (MultiRecipientsInfoActivity.this.contactList == null || MultiRecipientsInfoActivity.this.contactList.size() == 0) {
				NLog.i("MultiRecipientsInfoActivity", "contact list is empty");
				App.mainHandler().post(new Runnable() {
					@Override
					public void run() {
						finishFragment();
					}
				});
			} else {
				refreshView();
			}
		}
	};
	
	/**
	 * The first call creates the adapter against the parent activity; later calls only swap in the
	 * new list, which triggers notifyDataSetChanged.
	 */
	private void refreshView() {
		titleView.setText(MessageUtil.formatNames(contactList));
		if (adapter == null) {
			adapter = new ContactListAdapter(contactList, getParentActivity());
			listView.setAdapter(adapter);
		} else {
			adapter.setContactList(contactList);
		}
	}



	/**
	 * Returns null when the conversation is not found, when the cursor is null or when the query
	 * throws, and handleResult treats null as empty.
	 */
	private ContactList queryContacts(long threadId) {
		ContactList contactList = null;
		Context context = App.getContext();
		Cursor cur = null;
		if (threadId < 0) {
			// a negative thread id refers to an mms conversation
			MmsConversation mmsConversation = MergeConversation.getMmsConversation(- 1 * threadId, true);
			if (mmsConversation == null) {
				NLog.i("MultiRecipientsInfoActivity", "mms conversation is null : " + threadId);
			} else {
				contactList = mmsConversation.getRecipients();
			}
		} else {
			RcsConversation rcsConversation = MergeConversation.getRcsConversation(threadId, true);
			if (rcsConversation == null) {
				NLog.i("MultiRecipientsInfoActivity", "rcs conversation is null : " + threadId);
			} else {
				// Selects the group-member rows whose group-uri column equals the RCS
				// conversation's number.
				String selection = GroupMemberDao.Properties.GroupUri.columnName + "=?";
				String[] selectionArgs = {rcsConversation.getNumber()};
				try {
					cur = context.getContentResolver().query(GroupMemberContentProvider.CONTENT_URI, null, selection, selectionArgs, null);
					if (cur != null) {
						// The array has one slot per row, and each member uri is stored at its
						// cursor position; two members a and b are joined into "a;b" for
						// ContactList.getByNumbers.
						final String[] participants = new String[cur.getCount()];
						while (cur.moveToNext()) {
							String uri = cur.getString(cur.getColumnIndex(GroupMemberDao.Properties.Uri.columnName));
							participants[cur.getPosition()] = uri;
						}
						contactList = ContactList.getByNumbers(TextUtils.join(";", participants), true, false);
					}
				} catch (Exception e) {
					NLog.e("MultiRecipientsInfoActivity", e);
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
				NLog.i("MultiRecipientsInfoActivity", "cursor size is " + (cur == null ? 0 : cur.getCount()));
			} 
		}
		return contactList;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.simple_title_home == id) {
			finishFragment();
		} else if (R.id.simple_title_right_button == id) {
			// Ignored until a load has stored a list, since the recipients must be serialized into
			// the bundle.
			if (contactList == null) {
				return;
			}
			Bundle bundle = new Bundle();
			// The message screen receives a flag marking it as opened from an existing
			// conversation, plus the current recipients serialized under "number".
			bundle.putBoolean("arg_create_from_exist_conversation", true);
			bundle.putString("number", contactList.serialize());
			bundle.putBoolean("arg_is_animation", true);
			presentFragment(new MessageActivity(bundle));
		}
		
	}

	

	/**
	 * Binds one row per contact, showing a name and an avatar; the list is replaced through
	 * setContactList.
	 */
	static class ContactListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ContactList contactList;

		public ContactListAdapter(ContactList contactList, Context context) {
			this.contactList = contactList;
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		public void setContactList(ContactList contactList) {
			this.contactList = contactList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list gives zero rows, so getView is not normally asked for a row in that
			// state.
			return contactList == null ? 0 : contactList.size();
		}

		@Override
		public Object getItem(int position) {
			return contactList == null ? null : contactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(contactList == null) {
				return null;
			}
			Contact contact = contactList.get(position);
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.multi_recipient_conversation_contact_list_item, null);
			}
			// The holder is cached in the row's tag, so findViewById runs only once per inflated
			// row view and recycled rows reuse it.
			ViewHolder holder = (ViewHolder)view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.nameView = (TextView)view.findViewById(R.id.contact_item_name);
				holder.photoView = (PhotoView)view.findViewById(R.id.contact_item_photo);
				view.setTag(holder);
			}
			
			// The cached name for the number wins; the contact's own name is used when the cache
			// gives null or empty.
			String name = ContactsNameCache.get(contact.getNumber());
			if (TextUtils.isEmpty(name)) {
				name = contact.getName();
			} 
			holder.nameView.setText(name);
            // The avatar is requested through a "tel" uri built from the number; the default
            // portrait shows while loading and on failure, and images are cached in memory only
            // and decoded as RGB_565.
            String uri = MyImageDownloader.createUri("tel", contact.getNumber());
            ImageLoader.getInstance().displayImage(uri, holder.photoView, new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.portrait_large_d).showImageOnFail(R.drawable.portrait_large_d)
					.cacheInMemory(true).cacheOnDisk(false)
					.handler(App.mainHandler().getLowPriorityHandler()).bitmapConfig(Bitmap.Config.RGB_565).build());
			return view;
		}
		
		class ViewHolder {
			TextView nameView;
			PhotoView photoView;
		}
	}
}
