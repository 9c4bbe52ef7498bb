/*
 * Empty alias activity; the platform base class does all of its work.
 */
package com.obvalin.rongtalk.activity;

import android.app.AliasActivity;

public class ComposeMessageActivity extends AliasActivity {

}
