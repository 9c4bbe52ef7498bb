/*
 * Shows a focusable popup list, anchored below a view or placed at a location, and dims the
 * activity behind it while it is open. The constructor inflates the layout and builds the
 * PopupWindow once. setItems then installs an adapter of Item titles and the caller's click
 * listener. Each show method first dims the screen, either by adding a black mask over the content
 * frame or by lowering the window's alpha, depending on dimBackground. DismissListener undoes the
 * same choice when the popup closes, and a list click forwards to the listener and then dismisses.
 */
package com.android.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.common.R;

import java.util.List;

public class ActivityPopUpMenu {

  private Activity activity;
  private PopupWindow popupWindow;
  private ListView listView;
  private OnMenuItemClickListener itemClickListener;
  private FrameLayout maskLayout;
  /**
   * Fixed for the object's lifetime; show and dismiss both branch on it, so the mask and the
   * window-alpha paths always stay paired.
   */
  private boolean dimBackground;
  /**
   * Popup width in pixels, taken from resources; getXOff reuses it to place the popup against the
   * anchor.
   */
  private int width;
  private int offset;

  public ActivityPopUpMenu(Activity activity) {
    this.activity = activity;
    this.dimBackground = true;
    initView();
  }

  public ActivityPopUpMenu(Activity activity, boolean dimBg) {
    this.activity = activity;
    this.dimBackground = dimBg;
    initView();
  }

  private void initView() {
    View menu = LayoutInflater.from(activity).inflate(R.layout.custom_popup_menu, null);
    listView = (ListView) menu.findViewById(R.id.popup_list_view);
    width = activity.getResources().getDimensionPixelSize(R.dimen.custom_popup_width);
    offset = activity.getResources().getDimensionPixelSize(R.dimen.custom_popup_off);
    popupWindow = new PopupWindow(menu, width, ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setFocusable(true);
    // An empty ColorDrawable gives the popup a transparent background, and together with the
    // focusable and outside-touchable settings this lets a touch outside close it.
    popupWindow.setBackgroundDrawable(new ColorDrawable());
    // setElevation exists only from API 21, so older versions skip the shadow.
    if (Build.VERSION.SDK_INT >= 21) {
      popupWindow.setElevation(10);
    }
    popupWindow.setOutsideTouchable(true);
    popupWindow.setOnDismissListener(new DismissListener());
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener runs before the dismiss, so it still sees the popup showing.
        if (itemClickListener != null) {
          itemClickListener.onItemClick(parent, view, position, id);
        }
        if(popupWindow.isShowing()){
          popupWindow.dismiss();
        }
      }
    });
  }

  /**
   * Replaces both the adapter and the listener, and returns this for chaining.
   */
  public ActivityPopUpMenu setItems(List<Item> items, OnMenuItemClickListener listener) {
    listView.setAdapter(createAdapter(items));
    this.itemClickListener = listener;
    return this;
  }

  public ActivityPopUpMenu create() {
    return this;
  }

  /**
   * Changes the alpha of the whole activity window; used when dimBackground is false, with 0.7 on
   * show and 1.0 on dismiss.
   */
  private void setWindowAlpha(float alpha) {
    Window window = activity.getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    params.alpha = alpha;
    window.setAttributes(params);
  }

  /**
   * On show, builds the mask once with the given alpha; on a later show it first detaches the mask
   * from any old parent, because a view can have only one parent. On dismiss the mask is removed
   * but kept for reuse. The alpha argument only takes effect when the mask is first built.
   */
  private void updateDimLayer(float alpha, boolean dismiss) {

    if (dimBackground) {
      if (dismiss) {
        if (maskLayout != null)
          ((ViewGroup) (maskLayout.getParent())).removeView(maskLayout);
      } else {
        if (maskLayout == null) {
          maskLayout = new FrameLayout(activity);
          maskLayout.setBackgroundColor(Color.BLACK);
          maskLayout.setAlpha(alpha);
        } else {
          ViewParent parent = maskLayout.getParent();
          if (parent != null && parent instanceof ViewGroup)
            ((ViewGroup) parent).removeView(maskLayout);
        }
        // android.R.id.content is the activity's content FrameLayout, whose default child params
        // are match-parent, so the mask covers the content and sits above the earlier children.
        FrameLayout decorView = (FrameLayout) (activity.findViewById(android.R.id.content));
        decorView.addView(maskLayout);
      }
    }
  }

  public void showAtLocation(View parent, int gravity, int x, int y) {
    if (dimBackground)
      updateDimLayer(0.3f, false);
    else
      setWindowAlpha(0.7f);
    popupWindow.showAtLocation(parent, gravity, x, y);
  }

  /**
   * Offsets the popup so its right edge lands near the anchor's middle; e.g. anchor width 200,
   * width 160, offset 20 gives 100 - 160 + 20 = -40.
   */
  public int getXOff(View view) {
    return view.getMeasuredWidth() / 2 - width + offset;
  }

  public void showAsDropDown(View view) {
    showAsDropDown(view, getXOff(view), 0);
  }

  public void showAsDropDown(View anchor, int xoff, int yoff) {
    if (dimBackground)
      updateDimLayer(0.3f, false);
    else
      setWindowAlpha(0.7f);
    popupWindow.showAsDropDown(anchor, xoff, yoff);
  }

  public boolean isShowing() {
    return popupWindow != null ? popupWindow.isShowing() : false;
  }

  public void dismiss() {
    if (popupWindow != null)
      popupWindow.dismiss();
  }

  private ListAdapter createAdapter(List<Item> items) {
    return new MenuAdapter(activity, items);
  }

  /**
   * Pairs an operation code with a title; the adapter only shows the title, and the caller maps a
   * clicked position back to its operation.
   */
  public static class Item {

    int operation;
    String title;

    public Item(int operation, String title) {
      this.operation = operation;
      this.title = title;
    }

    public int getOperation() {
      return operation;
    }

    public String getTitle() {
      return title;
    }
  }

  class MenuAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Item> items;

    public MenuAdapter(Context context, List<Item> items) {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
      this.items = items;
    }

    @Override public int getCount() {
      // A null list counts as empty, so setItems(null, ...) shows an empty popup.
      return items == null ? 0 : items.size();
    }

    @Override public Object getItem(int position) {
      return getItemAt(position);
    }

    public Item getItemAt(int position) {
      return items == null ? null : items.get(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses recycled rows through the holder stored in the view tag, so findViewById runs only
     * when a row is first inflated.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      MenuViewHolder menuHolder = null;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.custom_popup_list_item, parent, false);
        menuHolder = new MenuViewHolder();
        menuHolder.titleView = (TextView) convertView.findViewById(R.id.list_popup_item_name);
        convertView.setTag(menuHolder);
      } else {
        menuHolder = (MenuViewHolder) convertView.getTag();
      }
      Item item = getItemAt(position);
      if (item != null) {
        menuHolder.titleView.setText(item.title);
      }
      return convertView;
    }

    class MenuViewHolder {
      TextView titleView;
    }
  }

  public interface OnMenuItemClickListener {
    void onItemClick(AdapterView<?> parent, View view, int position, long id);
  }

  /**
   * Runs on every dismissal, whether from an item click, an outside touch or dismiss(), and
   * restores full alpha or removes the mask.
   */
  final class DismissListener implements PopupWindow.OnDismissListener {
    @Override
    public void onDismiss() {
      if (dimBackground)
        updateDimLayer(1.0f, true);
      else
        setWindowAlpha(1.0f);
    }
  }
}
