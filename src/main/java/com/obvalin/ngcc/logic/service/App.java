/*
 * Gives callers the application Context held by MmsApp.
 */
package com.obvalin.ngcc.logic.service;

import android.content.Context;

import com.android.mms.MmsApp;

public class App {
	public static Context getContext() {
		return MmsApp.getAppContext();
	}
}
