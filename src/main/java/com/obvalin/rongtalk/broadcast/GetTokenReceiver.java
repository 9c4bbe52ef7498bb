/*
 * Answers token requests sent as broadcasts, with one branch per action. Each branch calls goAsync
 * to keep the broadcast open and posts the work to App.asyncHandler(). There it asks the
 * CMCCHelper instance for the matching app id for a token, and the listener callback hands the
 * token back and calls finish. The cloud-file action replies with a new broadcast to this package
 * carrying the token. The profile, emoticon and online-hall actions pass the caller's invalid
 * token to invalidToken and return the new token as result data. Unknown actions are ignored.
 */
package com.obvalin.rongtalk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.obvalin.rongtalk.cmcc.CMCCUtils;
import com.quavora.ucmcccommon.dao.TokenResult;

public class GetTokenReceiver extends BroadcastReceiver {
    /**
     * Extra holding the token the requester found rejected; it is passed unchanged to invalidToken
     * and is null when the sender left it out.
     */
    public static final String EXTRA_INVALID_TOKEN = "EXTRA_INVALID_TOKEN";

    // 获取token时使用（广播方式）
    public static final String ACTION_GET_PROFILE_TOKEN = "com.jalvezo.sdk.rongxin.broadcast.ACTION_GET_PROFILE_TOKEN";

    public static final String ACTION_GET_EMTICON_TOKEN = "com.jalvezo.sdk.rongxin.broadcast.ACTION_GET_EMTICON_TOKEN";

    public static final String ACTION_GET_ONLINE_HALL_TOKEN = "com.jalvezo.sdk.rongxin.broadcast.ACTION_GET_ONLINE_HALL_TOKEN";

    /**
     * Unlike the other actions, this one is answered with a separate broadcast rather than result
     * data.
     */
    public static final String ACTION_GET_CLOUD_FILE_TOKEN = "getFileLoaderToken";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        NLog.d("GetTokenReceiver", "onReceive() action:" + action);

        if (ACTION_GET_CLOUD_FILE_TOKEN.equals(action)) {
            // goAsync lets onReceive return while the broadcast stays pending; every callback path
            // must call finish once, or the pending broadcast is never released.
            final PendingResult pendingResult = goAsync();
            App.asyncHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The phone number is read on the handler thread and sent as the username
                    // extra beside logintype 3.
                    final String number = CMCCUtils.getSIMPhoneNumber();
                    final Intent tokenIntent = new Intent();
                    // setPackage limits the reply to receivers inside this app.
                    tokenIntent.setAction("fileLoaderToken");
                    tokenIntent.setPackage(App.getContext().getPackageName());
                    tokenIntent.putExtra("logintype", 3);
                    tokenIntent.putExtra("username", number);
                    CMCCHelper.instance(CMCCHelper.APPID_CLOUDFILE).getNewToken(
                            new com.obvalin.rongtalk.cmcc.CMCCHelper.TokenListener() {
                                @Override
                                public void onFailed(TokenResult result) {
                                    // On failure the reply still goes out, with an empty token, so
                                    // the requester always gets an answer.
                                    tokenIntent.putExtra("token", "");
                                    App.getContext().sendBroadcast(tokenIntent);
                                    NLog.w("GetTokenReceiver", "sendBroadcast() logintype:3, number:" + number + ", token:null");
                                    pendingResult.finish();
                                }

                                @Override
                                public void onSucceed(String token, TokenResult result) {
                                    tokenIntent.putExtra("token", token);
                                    App.getContext().sendBroadcast(tokenIntent);
                                    pendingResult.finish();
                                    NLog.d("GetTokenReceiver", "sendBroadcast() logintype:3, number:" + number + ", token received");
                                }
                            });
                }
            });
        } else if (ACTION_GET_PROFILE_TOKEN.equals(action)) {
            final PendingResult pendingResult = goAsync();
            // Copied into a final local so the Runnable and listener can use it after onReceive
            // returns.
            final String invalidToken = intent.getStringExtra(EXTRA_INVALID_TOKEN);
            NLog.d("GetTokenReceiver", "ACTION_GET_PROFILE_TOKEN invalidToken : " + invalidToken);
            App.asyncHandler().post(new Runnable() {
                @Override
                public void run() {
                    CMCCHelper.instance(CMCCHelper.APPID_PROFILE).invalidToken(invalidToken, new CMCCHelper.TokenListener() {
                        @Override
                        public void onFailed(TokenResult result) {
                            // Result data reaches the sender only for an ordered broadcast; null
                            // tells it no token came back.
                            pendingResult.setResultData(null);
                            pendingResult.finish();
                            NLog.w("GetTokenReceiver", "invalidToken() Failed to get profile token!");
                        }

                        @Override
                        public void onSucceed(String token, TokenResult result) {
                            // The result data is set before finish, because finish delivers the
                            // result onward.
                            pendingResult.setResultData(token);
                            pendingResult.finish();
                            NLog.d("GetTokenReceiver", "invalidToken() profileToken received");
                        }
                    });
                }
            });
        } else if (ACTION_GET_EMTICON_TOKEN.equals(action)) {
            // Same flow as the profile branch, with only the emoticon app id and log text changed.
            final PendingResult pendingResult = goAsync();
            final String invalidToken = intent.getStringExtra(EXTRA_INVALID_TOKEN);
            NLog.d("GetTokenReceiver", "ACTION_GET_EMTICON_TOKEN invalidToken : " + invalidToken);
            App.asyncHandler().post(new Runnable() {
                @Override
                public void run() {
                    com.obvalin.rongtalk.cmcc.CMCCHelper.instance(CMCCHelper.APPID_EMOTICON).invalidToken(invalidToken, new CMCCHelper.TokenListener() {
                        @Override
                        public void onFailed(TokenResult result) {
                            pendingResult.setResultData(null);
                            pendingResult.finish();
                            NLog.w("GetTokenReceiver", "invalidToken() Failed to get emoticon token!");
                        }

                        @Override
                        public void onSucceed(String token, TokenResult result) {
                            pendingResult.setResultData(token);
                            pendingResult.finish();
                            NLog.d("GetTokenReceiver", "invalidToken() emoticon Token received");
                        }
                    });
                }
            });
        } else if (ACTION_GET_ONLINE_HALL_TOKEN.equals(action)) {
            // Same flow again for the online-hall app id; a failure also returns null result data.
            final PendingResult pendingResult = goAsync();
            final String invalidToken = intent.getStringExtra(EXTRA_INVALID_TOKEN);
            NLog.d("GetTokenReceiver", "ACTION_GET_ONLINE_HALL_TOKEN invalidToken : " + invalidToken);
            App.asyncHandler().post(new Runnable() {
                @Override
                public void run() {
                    com.obvalin.rongtalk.cmcc.CMCCHelper.instance(CMCCHelper.APPID_ONLINE_HALL).invalidToken(invalidToken, new CMCCHelper.TokenListener() {
                        @Override
                        public void onFailed(TokenResult result) {
                            pendingResult.setResultData(null);
                            pendingResult.finish();
                            NLog.w("GetTokenReceiver", "invalidToken() Failed to get online hall token!");
                        }

                        @Override
                        public void onSucceed(String token, TokenResult result) {
                            pendingResult.setResultData(token);
                            pendingResult.finish();
                            NLog.d("GetTokenReceiver", "invalidToken() online hall Token received");
                        }
                    });
                }
            });
        }
    }
}
