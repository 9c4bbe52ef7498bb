/*
 * Declares an alias activity that adds nothing to AliasActivity's behaviour.
 */
package com.obvalin.rongtalk.activity;

import android.app.AliasActivity;

public class ConversationsActivity extends AliasActivity {

}
