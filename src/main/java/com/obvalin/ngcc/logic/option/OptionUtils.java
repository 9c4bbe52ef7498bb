/*
 * Converts capability flags between CapsResult fields, a boolean array and a long bitmask, and
 * starts capability queries for a phone number. The conversions share the index constants below as
 * bit positions: getBooleanCapability fills an array from a CapsResult, getLongCapability packs
 * the array into bits, and parseOptionSession unpacks bits back into fields. The optionExchange
 * variants normalise the number and stop unless the static isAllowOptionExchange flag is set,
 * LoginState reports registration and the number is non-empty. They then ask CapsManager or
 * PresenceManager to deliver the result through a PendingIntent. The same flag also gates the
 * showOptionIcon checks.
 */
package com.obvalin.ngcc.logic.option;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.android.mms.MmsApp;
import com.android.mms.transaction.UWSReceiver;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.dapi.CapsManager;
import com.obvalin.sdk.dapi.PresenceManager;
import com.obvalin.sdk.result.CapsResult;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.data.CapabilityCache;

public class OptionUtils {

	private static final String TAG = "OptionUtils";

	/**
	 * Each index is both an array slot and a bit position, so msg and groupChat set gives bits 0
	 * and 3, the long value 9.
	 */
	private static final int msg = 0;// 消息功能
	private static final int ft = 1;// 文件传输
	private static final int transientMsg = 2;// 瞬息消息
	private static final int groupChat = 3;// 群聊
	private static final int vemoticon = 4;// 视频表情
	private static final int cloudfile = 5;// 云文件
	private static final int voiceCall = 6;
	private static final int videoCall = 7;

	/* 是否允许option交互 */
	public static boolean isAllowOptionExchange = true;

	public static boolean[] getBooleanCapability(CapsResult caps) {
		boolean[] capability = null;
		if (caps != null) {
			// Only slots 0 to 7 are filled and slots 8 to 14 stay false, so they never set bits; a
			// null caps gives a null array, which packs to 0.
			capability = new boolean[15];
			capability[msg] = caps.msg;
			capability[ft] = caps.ft;
			capability[transientMsg] = caps.transientMsg;
			capability[groupChat] = caps.groupChat;
			capability[vemoticon] = caps.vemoticon;
			capability[cloudfile] = caps.cloudfile;
			capability[voiceCall] = caps.voiceCall;
			capability[videoCall] = caps.videoCall;
		}
		return capability;
	}

	public static long getLongCapability(boolean[] caps) {
		long capability = 0;
		if (caps != null) {
			for (int i = 0; i < caps.length; i++) {
				if (caps[i]) {
					// 1L keeps the shift in long arithmetic, so index 31 and above do not wrap as
					// an int shift would; for example {true,false,true} packs to 1 + 4 = 5.
					capability |= (1L << i);
				}
			}
		}
		return capability;
	}

	public static long getLongCapability(CapsResult caps) {
		long capability = getLongCapability(getBooleanCapability(caps));
		return capability;
	}

	/**
	 * Tests a single bit, so getCapability(5, 2) is true and getCapability(5, 1) is false.
	 */
	public static boolean getCapability(long caps, int index) {
		boolean capability = ((1L << index) & caps) != 0;
		return capability;
	}

	/**
	 * Writes into and returns the passed instance, so caps must not be null and earlier field
	 * values are overwritten.
	 */
	public static CapsResult parseOptionSession(CapsResult caps, long capability) {
		caps.msg = getCapability(capability, msg);
		caps.ft = getCapability(capability, ft);
		caps.transientMsg = getCapability(capability, transientMsg);
		caps.groupChat = getCapability(capability, groupChat);
		caps.vemoticon = getCapability(capability, vemoticon);
		caps.cloudfile = getCapability(capability, cloudfile);
		caps.voiceCall = getCapability(capability, voiceCall);
		caps.videoCall = getCapability(capability, videoCall);
		return caps;
	}

	public static CapsResult generateOptionSession(String number, long capability) {
		CapsResult caps = new CapsResult();
		return parseOptionSession(caps, capability);
	}

	public static void optionExchange(String number) {
		String newNumber = NgccTextUtils.getInternationalNumber(number);
		// All three checks are needed before any query, and a failing check returns silently with
		// no callback.
		if (!isAllowOptionExchange || !LoginState.isRegistered() || TextUtils.isEmpty(newNumber)) {
			return;
		}
		try {
			Application app = MmsApp.getAppContext();
			Intent intent = new Intent(app, UWSReceiver.class);
			intent.setAction("com.jalvezo.sdk.rongxin.broadcast.caps_result");
			// The result comes back as a broadcast with this action to UWSReceiver; with request
			// code 0 and the same intent, repeated calls match the same PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(MmsApp.getAppContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
			CapsManager.getCap(LoginState.getNumber(), newNumber, pendingIntent);
			NLog.v(TAG, "update option, number:" + newNumber);
		} catch (Exception e) {
			// Failures from the query are logged and swallowed, so callers get no signal that
			// nothing was sent.
			NLog.e(TAG, "exchage capability error ", e);
		}
	}

	public static void optionExchange(String number, PendingIntent pendingIntent) {
		String newNumber = NgccTextUtils.getInternationalNumber(number);
		if (!isAllowOptionExchange || !LoginState.isRegistered() || TextUtils.isEmpty(newNumber)) {
			return;
		}
		try {
			CapsManager.getCap(LoginState.getNumber(), newNumber, pendingIntent);
			NLog.v(TAG, "update option, number:" + newNumber);
		} catch (Exception e) {
			NLog.e(TAG, "exchage capability error ", e);
		}
	}

	public static void optionExchangeV3(String number, PendingIntent pendingIntent) {
		String newNumber = NgccTextUtils.getInternationalNumber(number);
		// The V3 path checks isRegisteredV3 and queries presence as getOwnerV3 instead of the caps
		// request.
		if (!isAllowOptionExchange || !LoginState.isRegisteredV3() || TextUtils.isEmpty(newNumber)) {
			return;
		}
		try {
			PresenceManager.getPresence(LoginState.getOwnerV3(), newNumber, pendingIntent);
			NLog.v(TAG, "update V3 option, number:" + newNumber);
		} catch (Exception e) {
			NLog.e(TAG, "exchage capability error ", e);
		}
	}

	public static String dealPhoneNum(String phone) {
		String phoneNum = null;
		try {
			if (!TextUtils.isEmpty(phone)) {
				if (phone.contains("sip:") || phone.contains("tel:")) {
					// The pattern removes "<", an optional "@..." before ">", and everything up to
					// a colon, so "<sip:123@x>" becomes "123"; input without "sip:" or "tel:" is
					// returned unchanged and empty input gives null.
					phoneNum = phone.replaceAll("<|(@.*)?>|.*:", "");
				} else {
					phoneNum = phone;
				}
			}
		} catch (Exception e) {
			NLog.w(TAG, "deal number error:" + e.toString());
		}
		return phoneNum;
	}

	public static boolean showOptionIcon(String[] recipient) {
		boolean showOptionIcon = false;
		if (isAllowOptionExchange && recipient != null) {
			for (String number : recipient) {
				long capability = CapabilityCache.getLongCapability(number);
				// Any non-negative cached value, including 0, counts, and the first matching
				// recipient ends the loop; a null array gives false.
				if (capability >= 0) {
					return true;
				}
			}
		}
		return showOptionIcon;
	}

	public static boolean showOptionIcon(String number) {
		boolean showOptionIcon = false;
		if (isAllowOptionExchange) {
			long capability = CapabilityCache.getLongCapability(number);
			if (capability >= 0) {
				return true;
			}
		}
		return showOptionIcon;
	}

	public static void requestFullUpdate() {

		MmsApp.getAppContext();
		Thread task = new Thread() {
			@Override
			public void run() {
			}
		};
		task.setPriority(Thread.MIN_PRIORITY);
		task.start();
	}

}
