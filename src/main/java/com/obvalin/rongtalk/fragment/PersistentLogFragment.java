/*
 * Lists the custom data carried by the newest stored log records. onResume and update() both start
 * loadLogs, which reads rows and filters them with selectLogs in custom-data mode on a background
 * thread. It then hands the result to the list adapter on the main thread. onCreateView never
 * attaches the adapter; that happens only once a load completes.
 */
package com.obvalin.rongtalk.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obvalin.ngcc.logic.service.App;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.adapter.LogAdapter;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.CrashLog;
import com.quavora.ucp.LogData;
import com.quavora.ucp.UcpDB;

import java.util.List;

public class PersistentLogFragment extends LogFragment implements View.OnClickListener {
	public static String TAG = PersistentLogFragment.class.getSimpleName();


	private ListView listView;
	private LogAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_persistent_log,container, false);
		listView = (ListView)view.findViewById(R.id.persistent_log_list);
		listView.setEmptyView(view.findViewById(android.R.id.empty));

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onResume() {
		NLog.i(TAG, "onResume");
		super.onResume();
		// Reloading on every resume keeps the list current after returning to the tab, and also
		// rebinds the adapter to the view built in onCreateView.
		loadLogs();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}

	}
	@Override
	public void update() {
		NLog.i("test","persistent log fragment");
		loadLogs();
	}
	private void loadLogs(){
		new AsyncTask<String, Integer, List<CrashLog>>() {

			@Override
			protected List<CrashLog> doInBackground(String... params) {
				// Newest 100 rows by _id. Rows without usable CUSTOM_DATA are dropped after this
				// cap, so the list can hold fewer than 100.
				List<LogData> logs = UcpDB.getDaoSession(App.getContext())
						.getLogDataDao()
						.queryRaw("order by _id desc limit 100");
				// Custom-data mode: only records whose CUSTOM_DATA is non-empty and not "{}" are
				// kept.
				return selectLogs(logs,true);
			}

			@Override
			protected void onPostExecute(List<CrashLog> result) {
				// The adapter is built once, on the first result; later loads swap its data
				// and reattach it when the list view has been recreated.
				if(adapter == null){
					adapter = new LogAdapter(result,getActivity());
					listView.setAdapter(adapter);
				}else{
					adapter.updateData(result);
					if(listView.getAdapter() != adapter){
						listView.setAdapter(adapter);
					}
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

}
