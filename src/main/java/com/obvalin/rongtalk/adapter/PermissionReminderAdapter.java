/*
 * Builds the rows of a list of per-device permission guides. Each row's label string is matched
 * exactly against a fixed set of literals. The matching branch inflates one of three layouts,
 * fills in the title, step text and screenshots, and attaches an expand/collapse tap handler.
 * getCount, getItem and getItemId read straight from the list given to the constructor. Every
 * image goes through loadBitmapDrawable, which decodes the resource again on each call. The
 * adapter keeps no expansion state; that lives only in the visibility of each inflated row's
 * content panel.
 */
package com.obvalin.rongtalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvezo.rongxin.R;

import java.util.ArrayList;

/**
 * No ViewHolder is used, and a recycled convertView is never reused for a recognised label. Each
 * getView call therefore creates a new view tree and decodes its images again. A row scrolled out
 * and back in comes back collapsed.
 */
public class PermissionReminderAdapter extends BaseAdapter {

	/**
	 * Holds the list by reference exactly as passed in, with no copy. getCount and getItem see any
	 * later change to it, and the list widget redraws only after notifyDataSetChanged.
	 */
	private ArrayList<String> items;
	/**
	 * Built once from the constructor's context and used by every getView branch to inflate row
	 * layouts.
	 */
	private LayoutInflater inflater;
	/**
	 * Used only by loadBitmapDrawable, both to open raw image streams and to bind the resulting
	 * BitmapDrawable to the same Resources.
	 */
	private Context context;

	/**
	 * Both the inflater and every image load come from this context, so it must be able to reach
	 * the app's resources. A null list makes getCount throw a NullPointerException.
	 */
	public PermissionReminderAdapter(Context paramContext, ArrayList<String> paramArrayList) {
		this.inflater = LayoutInflater.from(paramContext);
		this.items = paramArrayList;
		this.context = paramContext;
	}

	/**
	 * The row count is the list's current size, so an empty list yields zero rows and the list
	 * never asks getView for one.
	 */
	public int getCount() {
		return this.items.size();
	}

	/**
	 * Returns the label at that position; an index outside 0..size-1 throws
	 * IndexOutOfBoundsException from ArrayList.get.
	 */
	public Object getItem(int paramInt) {
		return this.items.get(paramInt);
	}

	/**
	 * Uses the position itself as the id, so ids follow index rather than content: whatever label
	 * sits at index 3 reports id 3, even after reordering.
	 */
	public long getItemId(int paramInt) {
		return paramInt;
	}

	/**
	 * Picks the row by exact, case-sensitive String.equals against each literal in turn. The
	 * checks are separate ifs rather than else-if, but a label can equal at most one literal, so
	 * at most one branch replaces convertView. That branch inflates a fresh view and ignores any
	 * recycled one passed in.
	 */
	public View getView(int position, View convertView, ViewGroup paramViewGroup) {
		// The default entry shows only a single tips image and gets no tap handler, so its row
		// cannot expand.
		if (getItem(position).equals("默认")) {
			// Inflating with a null parent means the root element's layout_ attributes are not
			// applied; the list supplies default layout params when it adds the row.
			convertView = inflater.inflate(R.layout.permission_operation_origin, null);
			LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			ImageView localImageView = (ImageView) convertView.findViewById(R.id.iv);
			localImageView.setImageDrawable(loadBitmapDrawable(R.drawable.security_tips));
		}

		// Two-step guide: this branch and the next share one layout with two text blocks (tv_1,
		// tv_2) and two images (iv_1, iv_2), filled from branch-specific string and drawable
		// resources.
		if (getItem(position).equals("小米手机")) {
			convertView = inflater.inflate(R.layout.permission_operation_xiaomi, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			// The header title is the label itself, so the literal matched above is also the text
			// the user sees.
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			// 8 is the value of View.GONE. Starting collapsed makes the first tap take the expand
			// path, because the listener below tests for GONE.
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv_1);
			localTextView2.setText(R.string.xiaomi_1);
			TextView localTextView3 = (TextView) convertView.findViewById(R.id.tv_2);
			localTextView3.setText(R.string.xiaomi_2);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv_1);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.xiaomi));
			ImageView localImageView2 = (ImageView) convertView.findViewById(R.id.iv_2);
			localImageView2.setImageDrawable(loadBitmapDrawable(R.drawable.xiaomi_02));

			// The handler closes over this row's own final views, so each row toggles on its own
			// and nothing about it is stored in the adapter.
			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Visibility is the only toggle state. GONE means collapsed, so a tap expands
					// the panel, swaps in the pressed arrow and greys the header. Any other value,
					// VISIBLE here, collapses it again.
					if (permission_content.getVisibility() == View.GONE) {
						// Each tap decodes the arrow image again through loadBitmapDrawable;
						// nothing is cached between taps.
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						// The grey marks the header while open. Collapsing sets the platform
						// white, whatever background the layout itself declared.
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		// Same layout and handler as the branch above; only the label and the string and drawable
		// resources differ.
		if (getItem(position).equals("华为手机")) {
			convertView = inflater.inflate(R.layout.permission_operation_xiaomi, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv_1);
			localTextView2.setText(R.string.huawei_1);
			TextView localTextView3 = (TextView) convertView.findViewById(R.id.tv_2);
			localTextView3.setText(R.string.huawei_2);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv_1);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.huawei_01));
			ImageView localImageView2 = (ImageView) convertView.findViewById(R.id.iv_2);
			localImageView2.setImageDrawable(loadBitmapDrawable(R.drawable.huawei_02));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		// One-step guide: this branch and every one after it inflate a second layout with a single
		// text block and a single image instead of the numbered pairs.
		if (getItem(position).equals("联想手机")) {
			convertView = inflater.inflate(R.layout.permission_operation_lenovo, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			// This layout uses the ids tv and iv rather than the numbered ids of the two-step
			// branches.
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv);
			localTextView2.setText(R.string.lenovo);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.lianxiang));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		// From here on each branch repeats the one-step pattern. Adding a label means one more
		// block with its own literal, string resource and drawable; the header text comes from the
		// literal.
		if (getItem(position).equals("酷派手机")) {
			convertView = inflater.inflate(R.layout.permission_operation_lenovo, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv);
			localTextView2.setText(R.string.kupai);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.kupai));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		if (getItem(position).equals("OPPO手机")) {
			convertView = inflater.inflate(R.layout.permission_operation_lenovo, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv);
			localTextView2.setText(R.string.oppo);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.oppo));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		if (getItem(position).equals("魅族手机")) {
			convertView = inflater.inflate(R.layout.permission_operation_lenovo, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv);
			localTextView2.setText(R.string.meizu);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.meizu));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		if (getItem(position).equals("三星手机")) {
			convertView = inflater.inflate(R.layout.permission_operation_lenovo, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv);
			localTextView2.setText(R.string.sumsung);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.xiaomi));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		if (getItem(position).equals("HTC手机")) {
			convertView = inflater.inflate(R.layout.permission_operation_lenovo, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv);
			localTextView2.setText(R.string.htc);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.htc));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		if (getItem(position).equals("乐视手机")) {
			convertView = inflater.inflate(R.layout.permission_operation_lenovo, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv);
			localTextView2.setText(R.string.letv);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.leshi));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		// The last three literals describe an installed app rather than a device, yet they are
		// handled exactly like the device entries.
		if (getItem(position).equals("已安装腾讯手机管家")) {
			convertView = inflater.inflate(R.layout.permission_operation_lenovo, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv);
			localTextView2.setText(R.string.tencent);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.tengxun));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		if (getItem(position).equals("已安装360手机卫士")) {
			convertView = inflater.inflate(R.layout.permission_operation_lenovo, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv);
			localTextView2.setText(R.string.a360);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.a360));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		if (getItem(position).equals("已安装百度手机卫士")) {
			convertView = inflater.inflate(R.layout.permission_operation_lenovo, null);
			final LinearLayout width = (LinearLayout) convertView.findViewById(R.id.phone_brand_operation);
			TextView localTextView1 = (TextView) convertView.findViewById(R.id.phone_brand);
			localTextView1.setText((CharSequence) this.items.get(position));
			final ImageView triangle_icon = (ImageView) convertView.findViewById(R.id.triangle_icon);
			final LinearLayout permission_content = (LinearLayout) convertView.findViewById(R.id.permission_content);
			permission_content.setVisibility(8);
			TextView localTextView2 = (TextView) convertView.findViewById(R.id.tv);
			localTextView2.setText(R.string.baidu);
			ImageView localImageView1 = (ImageView) convertView.findViewById(R.id.iv);
			localImageView1.setImageDrawable(loadBitmapDrawable(R.drawable.baidu));

			width.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (permission_content.getVisibility() == View.GONE) {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu_press));
						permission_content.setVisibility(View.VISIBLE);
						width.setBackgroundResource(R.color.brand_grey_pressed);
					} else {
						triangle_icon.setImageDrawable(loadBitmapDrawable(R.drawable.icon_irght_menu));
						permission_content.setVisibility(View.GONE);
						width.setBackgroundResource(android.R.color.white);
					}
				}
			});
		}

		// Returns the view built by the matching branch, with its title, content and listener
		// already set.
		return convertView;

	}

	/**
	 * Decodes a resource by streaming its raw bytes rather than through Resources.getDrawable.
	 * Every call allocates a new Bitmap, and callers invoke it for each image on every getView and
	 * on every tap.
	 */
	private BitmapDrawable loadBitmapDrawable(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha. A 480x800
		// screenshot therefore takes 768,000 bytes rather than 1,536,000.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// These two flags affect only older platform releases; from API 21 the decoder ignores
		// them.
		options.inPurgeable = true;
		options.inInputShareable = true;
		// openRawResource supplies the file's bytes without density information, and the options
		// set none. The bitmap keeps the image file's own pixel size instead of the density
		// scaling a drawable-folder load applies. If decoding fails, decodeStream returns null.
		Bitmap bitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, options);
		// Wrapping with the Resources ties the drawable to this context's display metrics; a null
		// bitmap gives a drawable that draws nothing.
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
