package com.obvalin.ngcc.logic;

/**
 * The connection setting that SharedPreferencesUtil keeps as JSON under "connect_setting". No
 * screen sets any field yet.
 */
public class ConnectSetting {
}
