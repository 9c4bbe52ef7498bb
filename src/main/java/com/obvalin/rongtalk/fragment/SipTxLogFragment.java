/*
 * Shows the in-memory SIP log entries newest first, with each row colored by direction. loadLogs
 * reads SIPLogCache on a background thread and reverses a copy of the list. On the main thread it
 * either builds SIPLogAdapter or swaps the adapter's data, reattaching it if the view was
 * recreated. It runs on each onResume and on each update() call.
 */
package com.obvalin.rongtalk.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.utils.SIPLogCache;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.CrashLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class SipTxLogFragment extends LogFragment implements View.OnClickListener {
	public static String TAG = SipTxLogFragment.class.getSimpleName();

	private ListView listView;

	private SIPLogAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_sip_log, container, false);
		listView = (ListView) view.findViewById(R.id.sip_log_list);
		listView.setEmptyView(view.findViewById(android.R.id.empty));

		return view;
	}

	@Override
	public void onResume() {
		NLog.i(TAG, "onResume");
		super.onResume();
		loadLogs();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}

	}

	@SuppressLint("SimpleDateFormat")
	private void loadLogs() {
		new AsyncTask<String, Integer, List<CrashLog>>() {

			@Override
			protected List<CrashLog> doInBackground(String... params) {
				// The cache's list is only read here; reverseLogs builds a new list, so the cache
				// keeps its own order.
				List<CrashLog> logs = SIPLogCache.instance().getLogs();
				return reverseLogs(logs);
			}

			@Override
			protected void onPostExecute(List<CrashLog> result) {
				if (adapter == null) {
					adapter = new SIPLogAdapter(result, getActivity());
					listView.setAdapter(adapter);
				} else {
					adapter.updateData(result);
					if (listView.getAdapter() != adapter) {
						listView.setAdapter(adapter);
					}
				}
				// Selects the last row, which after the reversal holds the oldest entry.
				listView.setSelection(adapter.getCount() - 1);
				super.onPostExecute(result);
			}

		}.execute();
	}

	@Override
	public void update() {
		NLog.i("test", "sip log fragment");
		loadLogs();
	}

	/**
	 * 让log最后的显示在最上边
	 */
	private List<CrashLog> reverseLogs(List<CrashLog> ret) {
		// Pushing every entry onto a stack and then popping them all reverses the order: [a, b, c]
		// becomes [c, b, a]. An empty input gives an empty list.
		List<CrashLog> actRet = new ArrayList<CrashLog>();
		Stack<CrashLog> crashlogs = new Stack<CrashLog>();
		for (CrashLog temp : ret) {
			crashlogs.push(temp);
		}
		while (!crashlogs.isEmpty()) {
			CrashLog log = crashlogs.pop();
			actRet.add(log);
		}
		return actRet;
	}

	/**
	 * Binds CrashLog entries to sip_log_item rows that show a formatted time and the log text.
	 * updateData replaces its list wholesale rather than editing it in place.
	 */
	public class SIPLogAdapter extends BaseAdapter {

		private List<CrashLog> logs;

		private Context context;

		private LayoutInflater inflater;

		/**
		 * The inflater is created only when a context is given, and getView depends on it.
		 */
		public SIPLogAdapter(List<CrashLog> logs, Context context) {
			this.logs = logs;
			this.context = context;
			if (context != null) {
				inflater = LayoutInflater.from(this.context);

			}
		}

		public void updateData(List<CrashLog> logs) {
			this.logs = logs;
			notifyDataSetChanged();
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
			// Ids are just positions, so they change whenever the list is replaced.
			return position;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows carry their ViewHolder as the tag, so the lookups by id happen only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sip_log_item, null);
				holder = new ViewHolder();
				holder.timeView = (TextView) convertView
						.findViewById(R.id.sip_log_time);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.sip_log_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CrashLog ret = logs.get(position);
			// The time is printed in the default time zone with a 24-hour clock, for example
			// 14:05:09 for 2:05:09 PM.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = ret.getDate();

			holder.timeView.setText(sdf.format(date));

			String logString = ret.getLog();
			// Empty or null text is shown as "sip.tx", and such rows end up blue.
			if (TextUtils.isEmpty(logString)) {
				logString = "sip.tx";
			}
			// only the start of the entry tells its direction
			if ((logString.length() > 20 ? logString.substring(0, 20) : logString).contains("received")) {
				// For example, "received INVITE…" is red, while an entry whose "received" does not
				// lie wholly within the first 20 characters stays blue.
				holder.contentView.setTextColor(this.context.getResources()
						.getColor(android.R.color.holo_red_light));
			} else {
				holder.contentView.setTextColor(this.context.getResources()
						.getColor(android.R.color.holo_blue_light));
			}
			holder.contentView.setText(logString);
			return convertView;
		}

		public class ViewHolder {

			TextView timeView;

			TextView contentView;

		}
	}
}
