/*
 * Shows a themed dialog with an optional title above a ListView, filled either from Item titles or
 * from an adapter the caller supplies. The title row starts hidden, and only setTitle reveals it.
 * Item clicks go straight to the caller's AdapterView listener. Nothing here dismisses the dialog
 * after a click, so it stays open unless the listener closes it.
 */
package com.android.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.R;

import java.util.List;

public class ListDialog {

  private Context context;
  private Dialog dialog;
  private ListView listView;
  private TextView titleView;
  private View titleLayout;
  private AdapterView.OnItemClickListener itemClickListener;

  public ListDialog(Context context) {
    this.context = context;
    dialog = new Dialog(context, R.style.CustomDialogTheme);
    // With FLAG_NOT_FOCUSABLE unset, this flag makes the window act as if it needs no soft input,
    // so it is placed without regard to an active keyboard.
    dialog.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    dialog.setContentView(R.layout.custom_dialog_list);

    titleView = (TextView) dialog.findViewById(R.id.dialog_title);
    listView = (ListView) dialog.findViewById(R.id.dialog_list);
    titleLayout = dialog.findViewById(R.id.title_ll);
    // Hidden until a setTitle overload runs, so a dialog without a title shows only the list.
    titleLayout.setVisibility(View.GONE);
  }

  /**
   * Set the title displayed in the {@link Dialog}.
   */
  public ListDialog setTitle(CharSequence title) {
    titleLayout.setVisibility(View.VISIBLE);
    titleView.setText(title);
    return this;
  }

  /**
   * Set the title displayed in the {@link Dialog}.
   */
  public ListDialog setTitle(int titleId) {
    titleLayout.setVisibility(View.VISIBLE);
    titleView.setText(context.getString(titleId));
    return this;
  }

  /**
   * This is set item into list view
   */
  public ListDialog setItems(List<Item> items, AdapterView.OnItemClickListener listener) {
    // Wraps the items in ItemAdapter. The listener receives the position, which the caller maps to
    // an Item's operation through the adapter or its own list.
    this.itemClickListener = listener;
    listView.setAdapter(createAdapter(items));
    listView.setOnItemClickListener(itemClickListener);
    return this;
  }

  /**
   * This is set adapter into list view
   */
  public ListDialog setAdapter(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
    // The caller's adapter replaces any earlier one, together with the click listener.
    this.itemClickListener = listener;
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(itemClickListener);
    return this;
  }

  public Dialog getDialog() {
    return dialog;
  }

  public ListDialog create() {
    return this;
  }

  /**
   * Show the dialog.
   */
  public void show() {
    if (dialog != null) {
      dialog.show();
    }
  }

  /**
   * Dismiss the dialog.
   */
  public void dismiss() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  public boolean isShowing() {
    return dialog == null ? false : dialog.isShowing();
  }

  private ListAdapter createAdapter(List<Item> items) {
    return new ItemAdapter(context, items);
  }

  /**
   * Holds an operation code and a title; only the title is shown, and the operation is left for
   * the caller to read.
   */
  public static class Item {
    private String title;
    private int operation;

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

  class ItemAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Item> items;

    public ItemAdapter(Context context, List<Item> items) {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
      this.items = items;
    }

    @Override public int getCount() {
      // A null list counts as empty, so no rows are drawn.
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
     * Rows are recycled through the holder kept in the view tag; item.title is read directly,
     * because the enclosing class may access the private field.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      DialogViewHolder menuHolder = null;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.cutom_dialog_list_item, parent, false);
        menuHolder = new DialogViewHolder();
        menuHolder.titleView = (TextView) convertView.findViewById(R.id.list_dialog_item_name);
        convertView.setTag(menuHolder);
      } else {
        menuHolder = (DialogViewHolder) convertView.getTag();
      }
      Item item = getItemAt(position);
      if (item != null) {
        menuHolder.titleView.setText(item.title);
      }
      return convertView;
    }

    class DialogViewHolder {
      TextView titleView;
    }
  }
}
