/*
 * Base class for the log tabs: subclasses override update() to reload, and share the code that
 * decompresses stored log records and filters them into CrashLog entries.
 */
package com.obvalin.rongtalk.fragment;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.utils.CompressionUtil;
import com.quavora.ucp.CrashLog;
import com.quavora.ucp.LogData;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import org.json.JSONObject;

public abstract class LogFragment extends Fragment{
	
	public void update() {

	}

	/**
	 * 获取日志
	 */
	protected String decompressLogData(byte[] data) {
		// A failed decompression yields the exception text instead of the log; the stack-trace
		// path cannot parse that as JSON and drops the record.
		byte[] result = null;
		try {
			result = CompressionUtil.decompressData(data);
		} catch (DataFormatException e) {
			NLog.e("LogFragment", e);
			return e.toString();
		} catch (AssertionError e) {
			NLog.e("LogFragment", e);
			return e.toString();
		}
		// The bytes are turned into text with the platform default charset.
		return result != null ? new String(result) : null;
	}
	/**
	 * Keeps input order and copies each record's id and date. With isPersistent the CUSTOM_DATA
	 * field becomes the log text, otherwise STACK_TRACE does; records whose field is missing,
	 * empty or unparsable are left out.
	 */
	protected List<CrashLog> selectLogs(List<LogData> logs, boolean isPersistent) {
		List<CrashLog> selectLogs = new ArrayList<CrashLog>();
		for (LogData log : logs) {
			CrashLog getLog = new CrashLog();
			getLog.setId(log.getId());
			getLog.setDate(log.getDate());
			String logstr = decompressLogData(log.getLogdata());
			if (isPersistent) {
				// The plain text check skips records without the key before any JSON parsing is
				// tried.
				if (logstr.contains("CUSTOM_DATA")) {
					try {
						JSONObject logjson = new JSONObject(logstr);
                        String customdata =  logjson.getString("CUSTOM_DATA");
						// A CUSTOM_DATA of "{}" counts as empty, so a record holding
						// {"CUSTOM_DATA":"{}"} is skipped.
						if (!TextUtils.isEmpty(customdata) && !customdata.equals("{}")) {
							getLog.setLog(customdata);
							selectLogs.add(getLog);
						}
					} catch (Exception e) {
						NLog.e("LogFragment", e);
					}
				}
			} else {
				try {
					JSONObject jsonRet = new JSONObject(logstr);
					if(jsonRet.has("STACK_TRACE")){
						String trace = jsonRet.getString("STACK_TRACE");
						if(!TextUtils.isEmpty(trace)){
							getLog.setLog(trace);
							selectLogs.add(getLog);
						}
					}
					
				} catch (Exception e) {
					NLog.e("LogFragment", e);
				}
			}
		}
		return selectLogs;
	}

}
