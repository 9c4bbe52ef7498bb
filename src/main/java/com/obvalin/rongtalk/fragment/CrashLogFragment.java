/*
 * Shows stack traces from the newest stored log records in a list. Each onResume and each update()
 * call runs loadLogs, which queries the database and filters the rows through the inherited
 * selectLogs on a background thread. It then fills the list on the main thread. The adapter is
 * kept in a field, so a view that is recreated gets the same adapter and data back.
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

public class CrashLogFragment extends LogFragment implements View.OnClickListener {
	public static String TAG = CrashLogFragment.class.getSimpleName();
	private ListView listView;
	private LogAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_crash_log,container, false);
		listView = (ListView)view.findViewById(R.id.crash_log_list);
		listView.setEmptyView(view.findViewById(android.R.id.empty));
		// On the first creation the adapter is still null and is built when the first load
		// finishes; a view recreated later reuses the existing adapter at once.
		if(adapter != null){
			listView.setAdapter(adapter);
		}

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
		NLog.i("test", "crashlog fragment");
		loadLogs();
	}
	private void loadLogs(){
		new AsyncTask<String, Integer, List<CrashLog>>() {

			@Override
			protected List<CrashLog> doInBackground(String... params) {
				// Rows come newest first by _id, capped at 100. The cap applies before filtering,
				// so fewer than 100 entries can appear.
				List<LogData> logs = UcpDB.getDaoSession(App.getContext())
						.getLogDataDao()
						.queryRaw("order by _id desc limit 100");
				// Stack-trace mode: records whose JSON has no non-empty STACK_TRACE field are
				// dropped.
				return selectLogs(logs,false);
			}

			@Override
			protected void onPostExecute(List<CrashLog> result) {
				if(adapter == null){
					adapter = new LogAdapter(result,getActivity());
					listView.setAdapter(adapter);
				}else{
					adapter.updateData(result);
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

}
