/*
 * Lists crash log records: each row shows the record's timestamp as text and its log body in an
 * EditText.
 */
package com.obvalin.rongtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvezo.rongxin.R;
import com.quavora.ucp.CrashLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LogAdapter extends BaseAdapter {
	private List<CrashLog> logs;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * The inflater is only created when a context is given, and getView needs it to build new
	 * rows.
	 */
	public LogAdapter(List<CrashLog> logs, Context context) {
		super();
		this.logs = logs;
		this.context = context;
		if(null != context){
			inflater = LayoutInflater.from(this.context);
		}
	}

	/**
	 * Swaps the list reference and redraws. getCount then reads the new list directly, so it must
	 * not be null.
	 */
	public void updateData(List<CrashLog> data){
		this.logs = data;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return logs.size();
	}

	@Override
	public Object getItem(int position) {
		return logs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.log_item, null);
			holder.idView = (TextView) convertView.findViewById(R.id.log_id);
			holder.traceView = (EditText) convertView.findViewById(R.id.log_trace);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CrashLog log = logs.get(position);
		// Formats with the default locale and time zone as year-month-day hours:minutes:seconds; a
		// new formatter is built for every row shown.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = log.getDate();
		String id = formatter.format(date);
		holder.idView.setText(id);
		
		// The log body is placed in an EditText, which lets the text be selected from the row.
		holder.traceView.setText(log.getLog());
		return convertView;
	}

	public static class ViewHolder {
		TextView idView;
		EditText traceView;
		
	}
}
