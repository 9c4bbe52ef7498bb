/*
 * Lays out members as a grid of rows with four equal-width cells each, filled from the inner
 * adapter's views, with optional add and delete placeholder entries appended to the member list.
 * setMembers copies the list into the adapter, appends placeholders for whichever flags are set at
 * that moment, and then rebuilds every row. The flag setters only rebind the cells that already
 * exist, so a placeholder appears or disappears only on the next setMembers call. Clicks on a cell
 * reach the registered listener with its position, its member and whether it may be deleted.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.util.Utils;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemberListLayout extends LinearLayout  implements View.OnClickListener{
	private MemberAdapter mAdapter;

	/**
	 * Cells per row; the row count and the index-to-cell mapping i * columns + j both depend on
	 * it.
	 */
	private int columns = 4;

	/**
	 * One horizontal layout per grid row, kept so that updateViews(false) can rebind cells without
	 * recreating them; it is assigned only by a full rebuild with a non-empty list.
	 */
	private LinearLayout[] rows;
	private OnMemberClickListener clickListener;

	public MemberListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public MemberListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MemberListLayout(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		mAdapter = new MemberAdapter(context);
		this.setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * A null list leaves the adapter unchanged, but the rows are still rebuilt from its current
	 * contents.
	 */
	public void setMembers(List<Member> newMembers) {
		mAdapter.setMembers2(newMembers);
		updateViews(true);
		invalidate();
	}


	public void setOnMemberClickListener(OnMemberClickListener l) {
		clickListener = l;
	}

	/**
	 * With addMode true, all rows are discarded and built again; with false, the views already in
	 * rows are rebound to the adapter's current data.
	 */
	private void updateViews(boolean addMode) {
		int count = mAdapter.getCount();
		if (addMode) {
			this.removeAllViews();
			if (count == 0) {
				return;
			}
			// Ceiling division: 10 entries in 4 columns give 2 full rows plus 1 partial row, so 3
			// rows.
			int row = count % columns == 0 ? (count / columns) : (count / columns + 1);
			NLog.e("MemberListLayout", "row : " + row);
			rows = new LinearLayout[row];
			for (int i = 0; i < row; i ++) {
				rows[i] = new LinearLayout(getContext());
				rows[i].setOrientation(HORIZONTAL);
				for (int j = 0; j < columns; j ++) {
					int index = i * columns + j;
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.weight = 1;
					if (index < count) {

						View v = mAdapter.getView(index, null, null);
					    rows[i].addView(v, lp);
						v.setOnClickListener(this);
					} else {
						// A blank spacer fills each unused cell of the last row, so that with
						// weight 1 the member cells keep the width they have in full rows; for 10
						// entries, the third row gets 2 members and 2 spacers.
						View v = new View(getContext());
						rows[i].addView(v, lp);
					}
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 0, Utils.getPixByDip(23));
				NLog.e("MemberListLayout", "row : " + row);
				this.addView(rows[i], lp);
			}
		} else {
			// An emptied list drops all rows; otherwise cells whose index is at or beyond count
			// are left as they were.
			if (count == 0) {
				this.removeAllViews();
				return ;
			}

			for (int i = 0; i < rows.length; i ++) {
				int childCount = rows[i].getChildCount();
				for (int j = 0; j < childCount; j ++) {

					int index = i * columns + j;
					if(index < count){
						View v = rows[i].getChildAt(j);
						mAdapter.getView(index, v, null);
					}
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		// The position comes from the ViewHolder tag that getView wrote into the cell.
		int index = ((MemberAdapter.ViewHolder)v.getTag()).position;
		if (clickListener != null) {
			clickListener.onMemberClick(mAdapter.isDeletable(index), false, index, mAdapter.getMember(index));
		}
	}

	public void clearDeleteStatus() {
		mAdapter.setDeleteEnabled(false);
	}

	public void setDeleteMemberEnable(boolean enable) {
		mAdapter.setDeleteEnabled(enable);
	}
	public void setAddMemberEnable(boolean enable) {
		mAdapter.setAddEnabled(enable);
	}

	public static interface OnMemberClickListener {
		void onMemberClick(boolean isDeleteItem, boolean isAddItem, int position, Member member);
	}


	public static class Member {

		private final String uri;
		private final String name;

		public Member(String uri, String name) {
			this.uri = uri;
			this.name = name;
		}

		public String getUri() {
			return uri;
		}


		public String getName() {
			return name;
		}

	}


	class MemberAdapter {
		private Context context;
		private List<Member> members;

		private boolean addEnabled;
		private boolean deleteEnabled;
		private String ownerNumber;
		/**
		 * Placeholder entries with a null uri, recognized by identity (==) rather than by content.
		 */
		private Member addItem = new Member(null, "添加");
		private Member deleteItem = new Member(null, "删除");
		private boolean deleteItemVisible;

		MemberAdapter(Context context) {
			this.context = context;
			this.members = Collections.synchronizedList(new ArrayList<Member>());
			// The logged-in number in international form, compared with member uris to find the
			// owner.
			this.ownerNumber = NgccTextUtils.getInternationalNumber(LoginState.getNumber());
		}

		public boolean isAddEnabled() {
			return addEnabled;
		}

		public boolean isDeleteEnabled() {
			return deleteEnabled;
		}

		public void setAddEnabled(boolean enable) {
			addEnabled = enable;
			updateViews(false);
		}

		public void setDeleteEnabled(boolean enable) {
			deleteEnabled = enable;
			updateViews(false);
		}

		/**
		 * The owner and the add placeholder are never deletable; every other entry, the delete
		 * placeholder included, follows the delete flag.
		 */
		public boolean isDeletable(int position) {
			Member m = getMember(position);
			if (isOwner(m)) {
				return false;
			}
			if (m == addItem) {
				return false;
			}


			return isDeleteEnabled();
		}

		/**
		 * Placeholders are appended in the order add, then delete, and only for flags already set
		 * when this runs.
		 */
		public void setMembers2(List<Member> newMembers) {

			if (newMembers != null) {
				this.members.clear();
				this.members.addAll(newMembers);
			} else {
				return ;
			}


			if (isAddEnabled()) {
				members.add(addItem);
			}

			if (isDeleteEnabled()) {
				members.add(deleteItem);
			}


		}

		public int getCount() {
			return members.size();
		}

		public Member getMember(int position) {
			return members.get(position);
		}

		/**
		 * Inflates a holder-tagged view when none is given, otherwise rebinds the given one; the
		 * visibility and delete badge set first are then overridden by the branches for
		 * placeholders and the owner.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder vh;

			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.item_group_member, parent);
				vh = new ViewHolder();
				vh.photo = (PhotoView) view.findViewById(R.id.item_member_photo);
				vh.nameView = (TextView) view.findViewById(R.id.item_member_name);
				vh.deleteView = view.findViewById(R.id.item_member_delete);
				vh.ownerIcon = view.findViewById(R.id.item_owner_icon);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			vh.position = position;

			final Member member = members.get(position);

			view.setVisibility(View.VISIBLE);

			if (isDeletable(position)) {
				vh.deleteView.setVisibility(View.VISIBLE);

			} else {
				vh.deleteView.setVisibility(View.INVISIBLE);

			}

			// Placeholders never show the delete badge, whatever isDeletable decided above.
			if (member == addItem) {

				vh.ownerIcon.setVisibility(View.GONE);
				vh.nameView.setText("添加");
				vh.photo.setImageResource(R.drawable.icon_add);
				vh.deleteView.setVisibility(View.INVISIBLE);
			} else if (member == deleteItem) {
				vh.ownerIcon.setVisibility(View.GONE);
				vh.deleteView.setVisibility(View.INVISIBLE);
				vh.nameView.setText("删除");
				if (deleteItemVisible) {
					view.setVisibility(View.VISIBLE);
					vh.photo.setImageResource(R.drawable.icon_delete);
				} else {
					view.setVisibility(View.INVISIBLE);
				}
			} else {

				// The photo loads asynchronously from a tel uri built from the member's uri, with
				// a default portrait shown while loading and on failure.
				String uri = MyImageDownloader.createUri("tel", member.getUri());


				ImageLoader.getInstance().displayImage(uri, vh.photo, new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.portrait_large_d)
						.showImageOnFail(R.drawable.portrait_large_d)
						.cacheInMemory(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.handler(App.mainHandler().getLowPriorityHandler())
						.build());

				String name = member.getName();
				vh.nameView.setText(EmojiconUtils.emojify(context, name));
				if (isOwner(member)) {
					vh.deleteView.setVisibility(View.INVISIBLE);
				}
			}


			return view;
		}

		private boolean isOwner(Member member) {
			// The add and delete placeholder items have no uri
			return member != null && member.getUri() != null && member.getUri().equals(ownerNumber);
		}

		class ViewHolder {
			PhotoView photo;
			TextView nameView;
			View deleteView;
			View ownerIcon;
			int position;
		}
	}

}
