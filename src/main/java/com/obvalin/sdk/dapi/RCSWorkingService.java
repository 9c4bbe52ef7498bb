/*
 * Runs as an Android service that keeps one SdkState per user number and serves client requests
 * through an AIDL binder. Numbers are reduced to national form, keeping any "_v3" suffix, and used
 * as keys in a synchronized map. Most binder calls look up the caller's state and pass their
 * arguments on to SdkApi with a callback carrying the caller's PendingIntent and a result action
 * name; if no state is found they only log. Users must be added with addUser before other calls
 * can find them. Config and provisioning calls register a placeholder under a fixed number, and
 * login and loginAKA remove it first. Connectivity broadcasts push network parameters into every
 * stored state, and onDestroy stops and clears them all.
 */
package com.obvalin.sdk.dapi;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obvalin.sdk.Sdk;
import com.obvalin.sdk.Sdk.SdkState;
import com.obvalin.sdk.SdkAlarm;
import com.obvalin.sdk.SdkApi;
import com.obvalin.sdk.SdkConf;
import com.obvalin.sdk.dapi.callback.ActionCallback;
import com.obvalin.sdk.dapi.callback.AvCallback;
import com.obvalin.sdk.dapi.callback.EPMCallback;
import com.obvalin.sdk.dapi.listener.ListenerProvider;
import com.obvalin.sdk.session.IGetAvSessionCallback;
import com.obvalin.sdk.utils.LogUtil;
import com.obvalin.sdk.utils.NgccTextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.keplerproject.luajava.LuaException;

/**
 * RCS核心服务
 */
public class RCSWorkingService extends Service {
    /**
     * Keys are the normalized numbers built the same way in addUser, removeUser and getSdkState,
     * so a "_v3" user and a plain user with the same digits are separate entries. Single get, put
     * and remove calls are atomic through the synchronized wrapper. Check-then-put sequences and
     * every iteration also lock on the map itself. Collections.synchronizedMap requires that lock
     * when iterating its views.
     */
    private Map<String, SdkState> sdkStates = Collections.synchronizedMap(new HashMap<String, SdkState>());
    /**
     * Created on the first onBind and returned to every later bind, so all clients share one
     * binder instance and one user map.
     */
    private RCSUserBinder binder;

    /**
     * Implement the real businesses
     */
    final class RCSUserBinder extends IRCSWorkingService.Stub {

        /**
         * 广播用户状态
         */
        protected void broadcastUserState(String tUser, int tState) {
            // Receivers read the state code from "extra_user_state", and the user from
            // "extra_user_number" and from "owner". The code is 1 after an add, including when the
            // user already existed, and 2 after a removal. Only apps holding the permission passed
            // to sendBroadcast receive it.
            Intent i = new Intent("com.jalvezo.sdk.rongxin.broadcast.ACTION_USER_STATE");
            Bundle bundle = new Bundle();
            bundle.putInt("extra_user_state", tState);
            bundle.putString("extra_user_number", tUser);
            bundle.putString("owner", tUser);
            i.putExtras(bundle);
            getBaseContext().sendBroadcast(i, "com.jalvezo.sdk.rongxin.broadcast.permission");
        }

        /**
         * 添加用户
         * 
         * @param userName 用户名
         * @return 成功时返回1，用户已存在时返回2，失败时返回0
         */
        public int addUserWithDefaults(String userName) {
            // Passing a null config skips every setter in addUser, so the new SdkConf keeps
            // whatever SdkConf(number) sets on its own. The return codes are the same as
            // addUser's.
            return addUser(userName, null);
        };

        /**
         * 添加用户
         * 
         * @param userName 用户名
         * @param config 用户配置
         * @return 成功时返回1，用户已存在时返回2，失败时返回0
         */
        @Override
        public int addUser(String tUserName, UserConfig tConfig) {
            // Gets its result in three ways: 0 when the number normalizes to empty or any step
            // throws, 2 when a state already exists under the key, and 1 after creating and
            // storing a new state.
            LogUtil.i("RCSWorkingService", "startUser, number = " + tUserName);
            
            if (sdkStates == null) {
                return 0;
            }

            // 带_v3后缀的号码只转换前面的部分，保留后缀
            String number = "";
            // Only the part before the last three characters goes through getNationalNumber, and
            // "_v3" is appended again afterwards. For "X_v3" the key is national(X) + "_v3".
            // getSdkState and removeUser use the same rule, so all three must change together or
            // lookups will miss.
            if (tUserName.endsWith("_v3")) {
                int length = tUserName.length() - 3;
                number = NgccTextUtils.getNationalNumber(tUserName.substring(0, length)) + "_v3";
            } else {
                number = NgccTextUtils.getNationalNumber(tUserName);
            }
            // Rejecting here means no state, no broadcast and no gc request for input that
            // normalizes to nothing.
            if (TextUtils.isEmpty(number)) {
                return 0;
            }

            int ret = 1; 
            try {
                // Holding the map lock across the get and the later put makes the existence check
                // and the insert one step. When two threads add the same number at once, the
                // second one sees the first one's state and returns 2 instead of creating a second
                // SdkState.
                synchronized (sdkStates) {
                SdkState state = sdkStates.get(number);
                if (state != null) {
                    LogUtil.i("RCSWorkingService", "sdk state is not null, user " + number + " already exist");
                    broadcastUserState(number, 1);
                    // This early return still broadcasts state 1, so listeners cannot tell a
                    // repeated add from a new one by the broadcast alone. Only the return code
                    // differs, and no gc is requested on this path.
                    return 2;
                } else {
                    // The provider is built without a state because Sdk.newSdkState needs the
                    // provider first. The setSdkState call below then links the two.
                    ListenerProvider provider = new ListenerProvider(null, getBaseContext());
                    SdkConf conf = new SdkConf(number);
    
                    // Every config field is copied onto the SdkConf before the state is created,
                    // because newSdkState receives the finished conf.
                    if (tConfig != null) {
                        conf.setImsi(tConfig.getImsi());
                        conf.setImei(tConfig.getImei());
                        conf.setStorage(tConfig.getStorage());
                        conf.setNative(tConfig.isNative());
                        conf.setClientVendor(tConfig.getClientVendor());
                        conf.setClientVersion(tConfig.getClientVersion());
                        conf.setSysPath(tConfig.getSysPath());
                        conf.setAppId(tConfig.getAppId());
                    }
    
                    SdkState sdkState = Sdk.newSdkState(getBaseContext(), conf, provider);
                    provider.setSdkState(sdkState);
                    // Only builds with the debuggable flag set in their ApplicationInfo call
                    // startNrepl, with the fixed argument 8000.
                    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        sdkState.startNrepl(8000);
                    }
                    // The state enters the map only after the steps above return. If any step before
                    // this throws, nothing is stored and 0 is returned.
                    sdkStates.put(number, sdkState);
                    LogUtil.d("RCSWorkingService", "add user success, number:" + number);
                }
                }
            } catch (Exception e) {
                LogUtil.e("RCSWorkingService", "addUser exception:" +e);
                return 0;
            }
            // Sent after the lock is released, so receivers that call back into the service do not
            // wait on the map lock.
            broadcastUserState(number, 1);
            
            // 手工进行gc
            System.runFinalization();
            // runFinalization and gc are only requests to the VM, and they run after every
            // successful new user.
            System.gc();
            
            return ret;
        }

        /**
         * 移除用户
         * 
         * @param userName 用户名
         * @return 成功时返回true, 否则返回false
         */
        @Override
        public boolean removeUser(String tUserName) {
            // Returns true only when a state was stored under the normalized key and has now been
            // taken out and stopped. An unknown number returns false and sends nothing.
            LogUtil.i("RCSWorkingService", "removeUser, number = " + tUserName);
            boolean ret = false;

            if (sdkStates == null) {
                return ret;
            }

            String number = "";
            if (tUserName.endsWith("_v3")) {
                int length = tUserName.length() - 3;
                number = NgccTextUtils.getNationalNumber(tUserName.substring(0, length)) + "_v3";
            } else {
                number = NgccTextUtils.getNationalNumber(tUserName);
            }

            // The entry leaves the map before stop() runs, so concurrent lookups can no longer
            // find a state that is shutting down.
            SdkState sdkState = sdkStates.remove(number);
            if (sdkState == null) {
                return ret;
            } else {
                sdkState.stop();
                // The key is turned back into international form only for the comparison with the
                // placeholder number. The broadcast still carries the national key.
                String internationalNumber = NgccTextUtils.getInternationalNumber(number);
                // The fixed number "+8610000000000" is added by getConfig and getConfigByOtp, and
                // by setDmUrl and getConfigByToken when no name is given. Removing it sends no
                // user-state broadcast. Every other removal broadcasts state 2 with the map key, as
                // an add does.
                if(!internationalNumber.equals("+8610000000000")){
                    broadcastUserState(number, 2);
                }
                ret = true;
            }

            return ret;
        }

        /**
         * 配置用户能力
         * 
         * @param userName 用户名
         * @param msg 能否收发消息
         * @param ft 能否收发文件消息
         * @param group 群
         * @param voicecall 能否呼叫音视频
         * @param videocall 能否收发可视电话
         * @param vemotion 能否收发视频表情
         * @param cloudfile 能否收发云空间文件
         * @return 配置成功返回true，否则返回false
         */

        @Override
        public boolean setUserCaps(String tUserName, boolean msg, boolean ft,
                boolean group, boolean voicecall, boolean videocall,
                boolean vemotion, boolean cloudfile, boolean redbag, boolean card, boolean transient_cap) {
            // Returns false for an empty name, and also when SdkApi.setCaps throws a LuaException,
            // which is logged. Otherwise it returns whatever setCaps reports. The ten flags are
            // passed in the same order as they are declared.
            LogUtil.i("RCSWorkingService",
                    "setUserCaps" 
                            + ", number:" + tUserName 
                            + ", msg:" + msg
                            + ", ft:" + ft 
                            + ", group:" + group 
                            + ", voicecall:" + voicecall
                            + ", videocall:" + videocall 
                            + ", vemotion:" + vemotion
                            + ", cloudfile:" + cloudfile
                            + ", redbag:" + redbag
                            + ", transient:" + transient_cap);
            boolean ret = false;
            if (TextUtils.isEmpty(tUserName)) {
                return ret;
            }
            try {
                ret = SdkApi.setCaps(getSdkState(tUserName), msg, ft, group, voicecall, videocall, vemotion, cloudfile, redbag, card, transient_cap);
            } catch (LuaException e) {
                LogUtil.e("RCSWorkingService", e);
            }
            return ret;
        }

        /**
         * 检查用户是否存在
         * 
         * @param userName 用户名
         * @return 存在时返回true, 否则返回false
         */

        @Override
        public boolean existUser(String tUserName) {
            // True only when getSdkState finds a non-null state under the normalized form of the
            // given name. An empty name returns false at once.
            LogUtil.i("RCSWorkingService", "existUser");
            boolean ret = false;

            if (TextUtils.isEmpty(tUserName) || sdkStates == null) {
                return false;
            }

            SdkState state = getSdkState(tUserName);
            if (!isStateMissing(state)) {
                ret = true;
            }
            return ret;
        }

        /**
         * 获取配置中存在的所有用户
         * 
         * @return 所有用户名的列表
         */

        @Override
        public String[] getAllUsers() {
            LogUtil.i("RCSWorkingService", "getAllUsers");

            if (sdkStates == null) {
                return null;
            }
            // toArray walks the key set, so the map lock is needed for the copy. The returned
            // array is a snapshot in hash order, and an empty map gives a zero-length array.
            // Entries are the normalized keys, so they can differ from the strings callers passed
            // to addUser.
            synchronized (sdkStates) {
            Set<String> users = sdkStates.keySet();
            String[] ret = new String[users.size()];
            users.toArray(ret);
            return ret;
            }
        }

        /**
         * 是否使用tls连接
         * 
         * @param owner 登陆用户名
         * @return boolean
         */

        @Override
        public boolean useTls(String owner, boolean value) {
            // Returns false for an empty owner or a missing user. Otherwise it returns the boolean
            // from SdkApi.useTls.
            LogUtil.i("RCSWorkingService",
                    "useTls, owner = " + owner + ", value = " + value);
            boolean ret = false;
            if (TextUtils.isEmpty(owner)) {
                return false;
            }
            SdkState sdkState = getSdkState(owner);
            if (!isStateMissing(sdkState)) {
                ret = SdkApi.useTls(sdkState, value);
            }
            return ret;
        }

        /**
         * 设置dm的地址
         * 
         * @param username 登陆用户名
         * @param url      dm的地址
         * @param port     dm的端口
         * @param token    dm的鉴权字段
         */

        @Override
        public void setDmUrl(String tUserName, String tUrl, String tPort, String tToken) {
            LogUtil.i("RCSWorkingService", "setDmUrl, url = " + tUrl + ",port:"+tPort);
            try {
                // With no user name, the placeholder number is registered first. On repeat calls
                // addUserWithDefaults returns 2 but still broadcasts user state 1. The DM address
                // is then set on the placeholder's state.
                String number = tUserName;
                if (TextUtils.isEmpty(number)) {
                    number = "+8610000000000";
                    addUserWithDefaults(number);
                }

                SdkState sdkState = getSdkState(number);
                if (!isStateMissing(sdkState)) {
                    SdkApi.setDmUrl(sdkState, tUrl, tPort, tToken);
                }
            } catch (LuaException e) {
                // Only a LuaException is caught, and the method returns nothing, so callers get no
                // sign that setting the address failed.
                LogUtil.e("RCSWorkingService", e);
            }
        }

        /**
         * 通知
         * 
         * @param state 获取的状态
         */

        @Override
        public void notifyConnection(int state) {
            // Uses the same action and extra key as notifyServiceState. A receiver sees this
            // client-supplied state in the same field as the service's own 1 and 2 codes.
            LogUtil.i("RCSWorkingService", "notifyConnection, state = " + state);
            Intent i = new Intent("com.jalvezo.sdk.rongxin.broadcast.ACTION_SERVICE_STATE");
            Bundle bundle = new Bundle();
            bundle.putInt("extra_service_state", state);
            i.putExtras(bundle);
            getBaseContext().sendBroadcast(i, "com.jalvezo.sdk.rongxin.broadcast.permission");
        }

        /**
         * 设置客户端信息，目前只记录日志
         * 
         * @param push_token       推送的token
         * @param vendor           厂商的名字
         * @param model            型号
         * @param version          版本号
         */

        @Override
        public void setClientInfo(String push_token, String vendor, String model,
                String version, String updateTime) {
            LogUtil.i("RCSWorkingService", "setClientInfo");
        }

        @Override
        public void getEPStatus(String username, String caps, PendingIntent pi) {
            // Sets the pattern for the calls below: look up the state, and if it exists pass the
            // arguments on with a callback holding pi. For a missing user nothing is sent to pi,
            // so a caller waiting on it gets no reply.
            LogUtil.i("RCSWorkingService", "getEPStatus");
            SdkState sdkState = getSdkState(username);
            if (!isStateMissing(sdkState)) {
                SdkApi.getEPStatus(sdkState, username, caps, new EPMCallback(
                        sdkState, getBaseContext(), pi));
            }
        }
        
		
		@Override
		public void kickEndPoint(String username,String deviceId, String reason, String ifRenew, String mo, PendingIntent pi) {
			// Only the lookup normalizes the number. username, deviceId, reason, ifRenew and mo
			// all reach SdkApi exactly as given.
			LogUtil.i("RCSWorkingService", "kickEndPoint");
			SdkState sdkState = getSdkState(username);
			if (!isStateMissing(sdkState)) {
				SdkApi.kickEndPoint(sdkState, username, deviceId, reason, ifRenew, mo, new EPMCallback(
                        sdkState, getBaseContext(), pi));
			}
		}

		@Override
		public void genPCToken(String username, String caps, String ctype,PendingIntent pi) {
			// Same pattern as getEPStatus, using a new EPMCallback with the base context and pi.
			LogUtil.i("RCSWorkingService", "genPCToken");
			SdkState sdkState = getSdkState(username);
			if (!isStateMissing(sdkState)) {
			     SdkApi.genPCToken(sdkState, username, caps, ctype, new EPMCallback(sdkState, getBaseContext(), pi));
			}
		}
        

        /**
        * 设置预配置的URL和PORT
        * 
        * @param username 登陆用户名
        * @param url      预配置URL
        * @param port     预配置PORT
        */

       @Override
       public void setProvisionUrl(String username, String url, String port) {
           // Sets the URL and port with no callback, so the caller gets no confirmation and the
           // method returns at once.
           LogUtil.i("RCSWorkingService", "setProvisionUrl");
           SdkState sdkState = getSdkState(username);
           if (!isStateMissing(sdkState)) {
               SdkApi.setProvisionUrl(sdkState, url, port);
           }
       }

       /**
        * 获取SMS交互的认证码
        * 
        * @param tUserName 用户名
        * @param tPi
        */

       @Override
       public void getSMSCode(String tUserName, PendingIntent tPi) {
           // The lookup uses the name as given, and getSdkState handles "_v3" itself. The national
           // form passed to SdkApi is computed from the whole string, so for a "_v3" name
           // getNationalNumber receives the suffix as well.
           LogUtil.i("RCSWorkingService", "getSMSCode");
           SdkState sdkState = getSdkState(tUserName);
           tUserName = NgccTextUtils.getNationalNumber(tUserName);
           if (!isStateMissing(sdkState)) {
           SdkApi.getsmscode(sdkState, tUserName, new ActionCallback(sdkState, getBaseContext(), tPi,
                   "com.jalvezo.sdk.rongxin.broadcast.getsmscode_result", "GetSmsCallback"));
           }
       }

       /**
        * 获取Token
        * 
        * @param tUserName 用户名
        * @param tCredential SMS code
        * @param tPi
        */

       @Override
       public void provision(String tUserName, String tCredential, PendingIntent tPi) {
           // Unlike getSMSCode, the name goes to SdkApi.provision without normalization. Results
           // arrive on the same provision_result action that provisionOtp uses, tagged
           // ProvisionCallback.
           LogUtil.i("RCSWorkingService", "provision, user = " + tUserName);
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
           SdkApi.provision(sdkState, tUserName, tCredential, new ActionCallback<>(sdkState,
                   getBaseContext(), tPi, "com.jalvezo.sdk.rongxin.broadcast.provision_result", "ProvisionCallback"));
           }
       }

       /**
        * 通过手机卡中的OTP获取Token
        * 
        * @param tUserName 用户名
        * @param tImsi
        * @param tImei
        * @param tMac
        * @param tTel
        * @param tPi
        */

       @Override
       public void provisionOtp(String tUserName, String tImsi, String tImei, String tMac, String tTel, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "provisionOtp" + ", user = " + tUserName);
           // tUserName is used only to find the state.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
           // SdkApi.provisionOtp takes mac, imei, tel, imsi in that order, which differs from this
           // method's parameter order. Keep the mapping when editing either signature.
           SdkApi.provisionOtp(sdkState, tMac, tImei, tTel, tImsi, new ActionCallback<>(sdkState,
                   getBaseContext(), tPi, "com.jalvezo.sdk.rongxin.broadcast.provision_result", "ProvisionCallback"));
           }
       }

       /**
        * 通过Provision HTTPS获取配置XML
        * 
        * @param fromProvision
        * @param tImei
        * @param tImsi
        * @param tVenderVersion
        * @param tPi
        */

       @Override
       public void getConfig(boolean fromProvision, String tImei, String tImsi, int tVenderVersion, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "getConfig" + ", imei = " + tImei + ", imsi = " + tImsi);
           // The user name is always the fixed placeholder. The first call creates its state, and
           // later calls find it, return 2 and still broadcast user state 1. The lookup then fails
           // only if the add itself failed.
           String tUserName = "+8610000000000";
           addUserWithDefaults(tUserName);
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.getConfig(sdkState, fromProvision, tImei, tImsi, tVenderVersion, new ActionCallback<>(sdkState,
                       getBaseContext(), tPi, "com.jalvezo.sdk.rongxin.broadcast.config_result", "ConfigCallback"));
           }
       }

       /**
        * 通过Provision HTTPS获取配置XML
        * 
        * @param tUserName
        * @param fromProvision
        * @param tImei
        * @param tImsi
        * @param tToken
        * @param tVenderVersion
        * @param tPi
        */

       @Override
       public void getConfigByToken(String tUserName, boolean fromProvision, String tImei, String tImsi, String tToken,
               int tVenderVersion, PendingIntent tPi) {
           // A given name must already have been added; only an empty name falls back to creating
           // the placeholder.
           if (TextUtils.isEmpty(tUserName)) {
               tUserName = "+8610000000000";
               addUserWithDefaults(tUserName);
           }
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               LogUtil.i("RCSWorkingService", "getConfigByToken" + ", imei = " + tImei + ", imsi = " + tImsi);
               // The state is found through the raw name, but SdkApi receives the national form.
               // For the placeholder that is national("+8610000000000").
               SdkApi.getConfigByToken(sdkState, fromProvision, NgccTextUtils.getNationalNumber(tUserName), tImei, tImsi, tToken,
                       tVenderVersion, new ActionCallback<>(sdkState, getBaseContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.config_result", "ConfigCallback"));
           }
       }

       /**
        * 通过Provision HTTPS获取配置XML
        * 
        * @param tToken
        * @param tPi
        */

       @Override
       public void getConfigByOtp(String tToken, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "getConfigByOtp");
           // Always uses the placeholder number, like getConfig, and reports on the same
           // config_result action with the ConfigCallback tag.
           String tUserName = "+8610000000000";
           addUserWithDefaults(tUserName);
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.getConfigByOtp(sdkState, tToken, new ActionCallback<>(sdkState,
                       getBaseContext(), tPi, "com.jalvezo.sdk.rongxin.broadcast.config_result", "ConfigCallback"));
           }
       }

       /**
        * 登入
        * 
        * @param tUserName 用户名
        * @param tToken 由协议栈保存的Token
        * @param tPi
        */

       @Override
       public void login(String tUserName, String tToken, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "login");
           // Removing the placeholder stops its state without a user-state broadcast, and is a
           // no-op returning false when it is absent. If tUserName is itself the placeholder, its
           // state is gone before the lookup below, so login sends nothing.
           removeUser("+8610000000000");
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               // Passing false pushes the current network type into every stored state without
               // calling doConnect. This only happens when a network is connected, so the login
               // goes out with fresh network settings.
               onNetworkChanged(false);
               // Login, logout, user states and message calls build their callbacks with the
               // application context, while endpoint, group, user-info and presence calls use the
               // base context.
               SdkApi.login(sdkState, NgccTextUtils.getNationalNumber(tUserName), tToken, 
                     new ActionCallback(sdkState, getApplicationContext(), tPi,
                     "com.jalvezo.sdk.rongxin.broadcast.login_result", "LoginCallback"));
           }
       }

       /**
        * 使用AKA登入
        * 
        * @param tUserName 登陆用户名
        */

       @Override
       public void loginAKA(String tUserName, int tEx_IsAsyn_en, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "login aka");
           // Same order as login: drop the placeholder, refresh network settings, then start AKA
           // login. tEx_IsAsyn_en is passed through unchanged.
           removeUser("+8610000000000");
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               onNetworkChanged(false);
               SdkApi.loginAKA(sdkState, NgccTextUtils.getNationalNumber(tUserName), tEx_IsAsyn_en,
                       new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.login_result", "LoginCallback"));
           }
       }

       /**
        * 登出
        * 
        * @param tUserName  用户名
        */

       @Override
       public void logout(String tUserName, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "logout");
           // Logout leaves the state in the map. Only removeUser stops it and removes the entry.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.logout(sdkState, new ActionCallback(sdkState, getApplicationContext(), tPi,
                       "com.jalvezo.sdk.rongxin.broadcast.logout_result", "LogoutCallback"));
           }
       }

       // TODO 待实现
       @Override
       public void keepAlive(String owner) {
           LogUtil.i("RCSWorkingService", "keepAlive");
       }

       @Override
       public void getUserStates(String owner, PendingIntent pi) {
           // Same lookup-and-forward pattern, with the GetUserStatesCallback tag.
           LogUtil.i("RCSWorkingService", "getUserStates");
           SdkState sdkState = getSdkState(owner);
           // The result action here starts with com.obvalin.sdk.v3, while most calls in this binder
           // use com.jalvezo.sdk. Receivers must register for the exact string each call uses.
           if (!isStateMissing(sdkState)) {
           SdkApi.getUserStates(sdkState, new ActionCallback<>(sdkState, getApplicationContext(), pi,
                   "com.obvalin.sdk.v3.rongxin.broadcast.get_userstates_result", "GetUserStatesCallback"));
           }
       }

       /**
        * 发起AV呼叫
        * 
        * @param caller 用户名
        * @param callee 被叫号码
        * @param audioOnly 音频对话
        */

       @Override
       public void avInvite(String caller, String callee, boolean audioOnly, PendingIntent pi) {
           // The caller is looked up by national number, while the callee is converted to
           // international form before SdkApi.invite. AvCallback receives pi for call results.
           LogUtil.i("RCSWorkingService", "avInvite, number = " + callee);
           SdkState sdkState = getSdkState(caller);
           if (!isStateMissing(sdkState)) {
               SdkApi.invite(sdkState, NgccTextUtils.getInternationalNumber(callee), audioOnly, new AvCallback(sdkState,
                       getBaseContext(), pi));
           }
       }

       /**
        * 多方通话 发起AV呼叫
        * 
        * @param caller 用户名
        * @param callees 被叫号码
        * @param audioOnly 音频对话
        */

       @Override
       public void avMultiInvite(String caller, String callees, boolean audioOnly, PendingIntent pi) {
           // callees is forwarded as one string with no number conversion, unlike the
           // single-callee avInvite.
           LogUtil.i("RCSWorkingService", "avMultiInvite");
           SdkState sdkState = getSdkState(caller);
           if (!isStateMissing(sdkState)) {
               SdkApi.avMultiInvite(sdkState, callees, audioOnly, new AvCallback(sdkState, getBaseContext(), pi));
           }
       }

       /**
        * 多方通话 邀请用户
        * 
        * @param username
        * @param callId
        * @param callee 被邀请号码
        */

       @Override
       public void avInviteUser(String username, int callId, String callee, PendingIntent pi) {
           // callee is forwarded without the international conversion that avInvite applies, and
           // this call creates no callback object.
           LogUtil.i("RCSWorkingService", "avInviteUser");
           SdkState sdkState = getSdkState(username);
           if (!isStateMissing(sdkState)) {
               SdkApi.avInviteUser(sdkState, callId, callee);
           }
       }

       /**
        * 应答AV呼叫
        * 
        * @param caller 用户名
        * @param callId 通话ID
        * @param isAcceptCall 应答状态
        */

       @Override
       public void avAnswer(String caller, int callId, boolean isAcceptCall) {
           // Forwards callId and the accept flag with no callback, so the method returns as soon
           // as SdkApi.answer does.
           LogUtil.i("RCSWorkingService", "avAnswer, id = " + callId);
           SdkState sdkState = getSdkState(caller);
           if (!isStateMissing(sdkState)) {
               SdkApi.answer(sdkState, callId, isAcceptCall);
           }
       }

       /**
        * 振铃状态
        * 
        * @param caller 用户名
        * @param callId 通话ID
        */

       @Override
       public void avRing(String caller, int callId) {
           // Like avAnswer, no callback is attached, and a missing user is only logged.
           LogUtil.i("RCSWorkingService", "avRing, id = " + callId);
           SdkState sdkState = getSdkState(caller);
           if (!isStateMissing(sdkState)) {
               SdkApi.ring(sdkState, callId);
           }
       }

       /**
        * 挂断通话
        * 
        * @param caller 用户名
        * @param callId 通话ID
        */

       @Override
       public void avHungUp(String caller, int callId) {
           // Passes callId to SdkApi.hangeUp, as the SdkApi method is named.
           LogUtil.i("RCSWorkingService", "avHungUp, id = " + callId);
           SdkState sdkState = getSdkState(caller);
           if (!isStateMissing(sdkState)) {
               SdkApi.hangeUp(sdkState, callId);
           }
       }

       // TODO 该接口重新定义
       @Override
       public void avMute(String caller, int callId) {
           LogUtil.i("RCSWorkingService", "avMute, id = " + callId);
       }

       // TODO 该接口重新定义
       @Override
       public void avToggle(String caller, int callId) {
           LogUtil.i("RCSWorkingService", "avToggle, id = " + callId);
       }

       // TODO 该接口重新定义
       @Override
       public void getAvSession(String caller, int callId, IGetAvSessionCallback callback) {
           LogUtil.i("RCSWorkingService", "getAvSession, id = " + callId);
       }

       /**
        * 发送状态报告
        * 
        * @param tUserName 用户名
        * @param tDestAddress 号码
        * @param tMessageId 消息ID
        * @param destType      P2P:"p2p", 1:1PA:"pa" 1:N PA:"panm" 群组:"group" 按实现,对应p2p:CPIM,对应pa：iresourceuri,对应pagp：iresourceuri,group:conversation_id
        */

       @Override
       public void msgSendReport(String tUserName, String tDestAddress, String tMessageId, int dispositionNotification,
               int imdnSendAgain, String destType, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "sendReport, number = " + tDestAddress + ", message id = " + tMessageId);

           // Reports share the message_send_result action and MessageCallback tag with the message
           // send calls.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgSendReport(sdkState, tDestAddress, tMessageId, dispositionNotification, imdnSendAgain, destType,
                       new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 修改消息状态(已读，已删除，收藏等)
        * 
        * @param msgid p2p：cpim, pa:iresourceuri, pagp,panm: iresourceuri, gp:conversationid, sms:id
        * 
        * @param msgSendType p2p, pa, pagp, panm, gp, sms
        * 
        * @param readSatus 1: 已读 2：收藏 4：忽略
        * 
        * @param isCancel 1:状态为保存， 0:状态为反转
        */

       @Override
       public void msgSetStatus(String tUserName, String tDestAddress, String tMessageId, int readStatus, int isCancel,
               PendingIntent tPi) {

           LogUtil.i("RCSWorkingService", "msgSetStatus, number = " + tDestAddress + ", message id = " + tMessageId);

           // readStatus and isCancel are forwarded as raw ints, with the values listed in the
           // method's doc above.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgSetStatus(sdkState, tDestAddress, tMessageId, readStatus, isCancel, new ActionCallback<>(
                       sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_set_states_result", "MessageSetStatesCallback"));
           }
       }

       /**
        * 修改会话状态(见消息Message结构体)
        * 
        * @param sender 用户名
        * @param ida p2p:toUser, pa:iresourceuri, pagp:iresourceuri, gp:conversationid, panm:iresourceuri;
        * 
        * @param idb p2p: cpim, pa:null, pagp:null, gp:null, panm:null;
        * 
        * @param columnkey 参见参数表 STR_SYS_COL_MSG_BODY = "body"; STR_SYS_COL_MSG_CONTENT_TYPE = "contentType";
        *            STR_SYS_COL_MSG_IS_READ = "isRead"; STR_SYS_COL_MSG_LOCAL_URI = "localUri";
        *            STR_SYS_COL_MSG_REMOTE_URI = "remoteUri"; STR_SYS_COL_MSG_SEND_TYPE = "sendType";
        *            STR_SYS_COL_MSG_STATUS = "status"; STR_SYS_COL_MSG_TS = "ts"; STR_SYS_COL_RESERVED =
        *            "reserved"; STR_SYS_COL_INT_MSG_LEVEL = "dnLevel"; STR_SYS_COL_INT_MSG_PRIORITY = "priority";
        * 
        * @param sendtype 参见Message sendType定义
        * 
        * @param pi 回调函数
        */

       @Override
       public void msgSetConvStatus(String tUserName, String tConversationID, String columnkey, int sendtype,
               int status, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "msgSetConvStatus, convId = " + tConversationID + ", message id = " + columnkey);
           // Conversation id, column key, send type and status go to SdkApi unchanged, and results
           // use a separate message_set_conv_result action.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgSetConvStatus(sdkState, tConversationID, columnkey, sendtype, status, new ActionCallback<>(
                       sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_set_conv_result", "MessageSetConvCallback"));
           }
       }

       /**
        * 发送消息
        * 
        * @param sender 用户名
        * @param destinationAddress 号码
        * @param messageID 消息ID
        * @param text 文本
        * @param isTextSms  是否为长短信
        * @param spamReport  是否需要spam信息
        * @param messageType 发送给服务器的sms/chat
        * @param messageExtra 短信 {"height":xxx, "width":xxx,"card_status;xxx }
        */

       @Override
       public void msgSendText(String tUserName, String tDestAddress, String tMessageId, String tText, boolean tIsTextSms,
               boolean tIsSensitiveData, int tMessageType, boolean tSpamReport, String tMessageExtra, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "sendMessage, number = " + tDestAddress + ", message id = " + tMessageId);

           // All nine message arguments keep their order from this signature into
           // SdkApi.msgSendText.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgSendText(sdkState, tDestAddress, tMessageId, tText, tIsTextSms, tIsSensitiveData, tMessageType,
                       tSpamReport, tMessageExtra, new ActionCallback<>(sdkState, getApplicationContext(),
                               tPi, "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 发送文件
        * 
        * @param sender 用户名
        * @param sendTo 发送地址
        * @param messageId 消息ID
        * @param fileName 文件路径
        * @param iOriginalPicSize 是否发送大图
        * @param mime 文件的MIME类型
        * @param is403 1/0 当收到403状态码时，根据1还是0进行相应的处理
        * @param sensitiveData  是否为敏感信息
        */

       @Override
       public void msgSendFile(String tUserName, String tSendTo, String tMessageId, String tFileName, int tOriginalPicSize,
               String tMime, boolean is403, int tPicWidth, String tDBPath, int tMessageType, boolean tSensitiveData,
               int tDntype, boolean tSpamReport, String tExtra, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "sendFile, number = " + tSendTo + ", message id = " + tMessageId);

           // Thirteen arguments are forwarded positionally. SdkApi.msgSendFile must keep the same
           // order, because several neighbours share a type, such as the ints tOriginalPicSize,
           // tPicWidth and tMessageType.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgSendFile(sdkState, tSendTo, tMessageId, tFileName, tOriginalPicSize, tMime, is403, tPicWidth,
                       tDBPath, tMessageType, tSensitiveData, tDntype, tSpamReport, tExtra, new ActionCallback<>(
                               sdkState, getApplicationContext(), tPi,
                                       "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 发送视频表情
        * 
        * @param sender 用户名
        * @param destinationAddress 号码
        * @param messageID 消息ID
        * @param filename 文件路径
        * @param duration 时间
        * @param is_sensitive_data 是否为敏感数据
        * @param messageType 发送给服务器的sms/chat
        */

       @Override
       public void msgSendVemoticon(String tUserName, String tDestAddress, String tMessageId, String tFilename,
               String tDuration, boolean tWidth, boolean tSensitiveData, int tMessageType, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "sendVemoticon, number = " + tDestAddress + ", message id = " + tMessageId);

           // tWidth and tSensitiveData are both booleans and sit next to each other, so only their
           // position tells them apart in the call below.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgSendVemoticon(sdkState, tDestAddress, tMessageId, tFilename, tDuration, tWidth, tSensitiveData,
                       tMessageType, new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 发送云空间文件
        * 
        * @param username 用户名
        * @param destinationAddress 号码
        * @param id 消息ID
        * @param title 标题
        * @param link 文件存在的地址
        * @param fileExtra 详见CloudFile  {"id":'xxx','thumbnail':'xxx','msg':'xxx'}
        */

       @Override
       public void msgSendCloudfile(String tUserName, String tDestAddress, String tId, String tTitle, String tLink,
               String tFileExtra, boolean tSensitiveData, boolean tMessageType, int dnType, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "sendCloudfile, number = " + tDestAddress + ", message id = " + tId);
           // tMessageType is a boolean here, unlike the int message types of the other send calls,
           // and it is forwarded as is together with dnType.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgSendCloudfile(sdkState, tDestAddress, tId, tTitle, tLink, tFileExtra, tSensitiveData, tMessageType,
                       dnType, new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }

       }

       /**
        * 发送红包
        * 
        * @param sender 用户名
        * @param destinationAddress 号码
        * @param messageID 消息ID
        * @param title 红包title
        * @param spamReport  是否需要spam信息
        */

       @Override
       public void msgSendRedbag(String tUserName, String tDestAddress, String tMessageId, String tTitle, boolean tSpamReport,
               PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "sendRedbag, message id = " + tMessageId);

           // Sends through SdkApi.msgSendRedBag, and results come back on the shared
           // message_send_result action.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgSendRedBag(sdkState, tDestAddress, tMessageId, tTitle, tSpamReport,
                       new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 发送名片
        * 
        * @param source 号码
        * @param messageID 消息ID
        * @param title 名片title
        * @param spamReport  是否需要spam信息
        */

       @Override
       public void msgSendCard(String tUserName, String tSource, String tDestinationAddress, String tTitle, boolean tSpamReport,
               PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "sendCard, message id = " + tDestinationAddress);

           // tSource and tDestinationAddress are both forwarded. The log line prints the
           // destination under the label "message id".
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgSendCard(sdkState, tSource, tDestinationAddress, tTitle, tSpamReport,
                       new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 获取文件
        * 
        * @param sender 用户名
        * @param conversationID 标识ID
        * @param messageID 消息ID
        * @param messageType 消息类型 chat: 1, sms: 2, 流程通: 3, 企业飞信: 4
        * @param fileid 文件ID
        * @param filetype 消息类型(p2p/pa/group/panm) JT:..p2p..
        * @param desttype 0:点对点;1:pa 1-1; 2: pa 1-n;
        * @param isPanmLast sub flag, 0->sub, 1->subscribe
        * @param spamReport  是否需要spam信息
        */

       @Override
       public void msgFetchFile(String tUserName, String tConversationID, String tCpim, int tMessageType, String tFileid,
               int tFileCount, String tFiletype, String tCType, int tDesttype, int tPanmSubFlag, String tMetaInfo, boolean tSpamReport,
               PendingIntent tPi) {

           LogUtil.i("RCSWorkingService", "fetchFile, number = " + tConversationID + ", message id = " + tCpim + ", transferId = "
                   + tCType);

           // A missing user skips both branches below, so pi gets no reply.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               // The raw name is checked for the same "_v3" suffix used in normalization. Suffixed
               // users get fetch results on the message_send_result action, and all others on
               // message_fetch_result, both tagged FetchFileCallback.
               if (tUserName.endsWith("_v3")) {
                   SdkApi.msgFetchFile(sdkState, tConversationID, tCpim, tMessageType, tFileid, tFileCount, tFiletype,
                           tCType, tDesttype, tPanmSubFlag, tMetaInfo, tSpamReport, new ActionCallback<>(
                                   sdkState, getApplicationContext(), tPi,
                                           "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "FetchFileCallback"));
               } else {
                   SdkApi.msgFetchFile(sdkState, tConversationID, tCpim, tMessageType, tFileid, tFileCount, tFiletype,
                           tCType, tDesttype, tPanmSubFlag, tMetaInfo, tSpamReport, new ActionCallback<>(
                                   sdkState, getApplicationContext(), tPi, "com.jalvezo.sdk.rongxin.broadcast.message_fetch_result",
                                   "FetchFileCallback"));
                   }
           }
       }

       /**
        * 获取URL链接文件
        * 
        * @param sender 用户名
        * @param messageID 消息ID
        * @param messageType    消息类型p2p/pa, iresourceuri, gp, panm}
        * @param offset 开始地址
        * @param msize 内容长度
        * @param orig_link 链接地址link
        */

       @Override
       public void msgHttpFetch(String tUserName, String tCpimID, int tMessageType, String tFileinfo, int tOffset, int tMsize,
               String tOrigLink, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "fetchHttpFile, message id = " + tCpimID + ", originalLink = " + tOrigLink);

           // Unlike msgFetchFile, this always uses message_fetch_result, whatever the user's
           // suffix.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgHttpFetch(sdkState, tCpimID, tMessageType, tFileinfo, tOffset, tMsize, tOrigLink,
                       new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_fetch_result", "FetchFileCallback"));
           }
       }

       /**
        * 发送公众帐号文本消息
        * 
        * @param sender 用户名
        * @param destinationAddress 号码
        * @param cpim 消息ID
        * @param messageContent  消息内容
        * @param spamReport  是否需要spam信息
        */

       @Override
       public void msgPubSendText(String tUserName, String tDestAddress, String tCpim, String tMessageContent,
               boolean tSpamReport, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "paSendMessage, uri = " + tDestAddress + ", message id = " + tCpim);

           // Public-account text goes through its own SdkApi entry but shares the send-result
           // action.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgPubSendText(sdkState, tDestAddress, tCpim, tMessageContent, tSpamReport,
                       new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 发送公众帐号文件消息
        * 
        * @param sender 用户名
        * @param destinationAddress 号码
        * @param cpim 消息ID
        * @param fileName   文件名
        * @param iOriginalPicSize   图片大小
        * @param mime 文件类型
        * @param is403 是否发送403请求
        * @param picWidth   图片宽度
        * @param dBPath   上传至的服务器
        * @param messageType    消息类型
        */

       @Override
       public void msgPubSendFile(String tUserName, String tDestAddress, String tCpim, String tFileName,
               int tIOriginalPicSize, String tMime, boolean tIs403, int tPicWidth, String tDBPath, int tMessageType,
               PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "paSendMessage, uri = " + tDestAddress + ", message id = " + tCpim);

           // Ten arguments are forwarded in signature order, with the send-result action used for
           // the callback.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgPubSendFile(sdkState, tDestAddress, tCpim, tFileName, tIOriginalPicSize, tMime, tIs403,
                       tPicWidth, tDBPath, tMessageType, new ActionCallback<>(sdkState,
                               getApplicationContext(), tPi, "com.jalvezo.sdk.rongxin.broadcast.message_send_result",
                               "MessageCallback"));
           }
       }

       /**
        * 发送群消息文本
        * 
        * @param username 用户名
        * @param source 群uri
        * @param destinationAddress 会话id
        * @param origCpim 消息ID
        * @param spamReport  是否需要spam信息
        */

       @Override
       public void msgGpSendText(String username, String source, String destinationAddress, String origCpim, String cpim,
               boolean spamReport, String rootId, PendingIntent pi) {
           LogUtil.i("RCSWorkingService", "gpSendMessage, group uri = " + source + ", conversation id = "
                   + destinationAddress + ", message id = " + origCpim);
           // Group sends pass the group uri as source and the conversation id as destination. Both
           // origCpim and cpim are forwarded, along with rootId.
           SdkState sdkState = getSdkState(username);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgGpSendText(sdkState, source, destinationAddress, origCpim, cpim, spamReport, rootId,
                       new ActionCallback<>(sdkState, getApplicationContext(), pi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 发送群消息视频表情
        */

       @Override
       public void msgGpSendVemoticon(String username, String source, String destinationAddress, String origCpim,
               String box, String cpim, boolean sensitiveData, PendingIntent pi) {
           LogUtil.i("RCSWorkingService", "msgGpSendVemoticon, group uri = " + source + ", conversation id = "
                   + destinationAddress + ", message id = " + origCpim);
           // box and sensitiveData are forwarded between cpim and the callback, matching this
           // method's parameter order.
           SdkState sdkState = getSdkState(username);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgGpSendVemoticon(sdkState, source, destinationAddress, origCpim, box, cpim, sensitiveData,
                       new ActionCallback<>(sdkState, getApplicationContext(), pi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 发送群消息云空间文件
        */

       @Override
       public void msgGpSendCloudfile(String tUserName, String tSource, String tDestinationAddress, String tOrigCpim,
               String tCpim, String tFileInfo, String tAuxInfo, boolean tExtraInfo, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "msgGpSendCloudfile, group uri = " + tSource + ", conversation id = "
                   + tDestinationAddress + ", message id = " + tOrigCpim);
           // tFileInfo, tAuxInfo and tExtraInfo are passed through unparsed.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgGpSendCloudfile(sdkState, tSource, tDestinationAddress, tOrigCpim, tCpim, tFileInfo, tAuxInfo,
                       tExtraInfo, new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 发送群消息文件
        * 
        * @param username 用户名
        * @param source 群uri
        * @param destinationAddress 会话id
        * @param cpim  消息ID
        * @param fileName  文件名
        * @param iOriginalPicSize  图片大小
        * @param mime  文件类型
        * @param is403  是否发送403请求
        * @param picWidth  图片宽度
        */

       @Override
       public void msgGpSendFile(String tUserName, String tSource, String tDestinationAddress, String tCpim,
               String tFileName, int tIOriginalPicSize, String tMime, boolean tIs403, int tPicWidth, String tDBPath,
               int tDNType, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "msgGpSendFile, group uri = " + tSource + ", conversation id = " + tDestinationAddress
                   + ", message id = " + tCpim);

           // tDNType is the last value argument forwarded before the callback.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgGpSendFile(sdkState, tSource, tDestinationAddress, tCpim, tFileName, tIOriginalPicSize,
                       tMime, tIs403, tPicWidth, tDBPath, tDNType, new ActionCallback<>(sdkState,
                               getApplicationContext(), tPi, "com.jalvezo.sdk.rongxin.broadcast.message_send_result",
                               "MessageCallback"));
           }
       }

       /**
        * 群红包发送
        * 
        * @param username 用户名
        * @param source 群uri
        * @param destinationAddress 会话id
        * @param origCpim  消息ID
        */

       @Override
       public void msgGpSendRedbag(String tUserName, String tSource, String tDestinationAddress, String tOrigCpim, String tCpim,
               boolean tFilenameOrMetaInfo, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpSendRedbag, group uri = " + tSource + ", conversation id = "
                   + tDestinationAddress + ", message id = " + tOrigCpim);

           // The boolean tFilenameOrMetaInfo is forwarded unchanged after both message ids.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgGpSendRedBag(sdkState, tSource, tDestinationAddress, tOrigCpim, tCpim, tFilenameOrMetaInfo,
                       new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 群消息发送名片
        * 
        * @param username 用户名
        * @param source 群uri
        * @param destinationAddress  会话id
        * @param origCpim 消息ID
        */

       @Override
       public void msgGpSendCard(String tUserName, String tSource, String tDestinationAddress, String tOrigCpim, String tCpim,
               boolean tMsgInfo, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpSendCard, group uri = " + tSource + ", conversation id = " + tDestinationAddress
                   + ", message id = " + tOrigCpim);

           // Same shape as msgGpSendRedbag, with the boolean tMsgInfo in last position.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.msgGpSendCard(sdkState, tSource, tDestinationAddress, tOrigCpim, tCpim, tMsgInfo,
                       new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

        /**
         * 短链Rest请求，获取短链短信
         */
        @Override
        public void msg2Shorturl(String caller, String cpim, int messageType, String destType, String destinationAddress, PendingIntent pi) {
           LogUtil.i("RCSWorkingService", "msg2Shorturl ");

		   // Short-link results arrive on an action with the com.obvalin.sdk.v3 prefix rather than
		   // the one used by the message sends.
		   SdkState sdkState = getSdkState(caller);
		   if (!isStateMissing(sdkState)) {
		   SdkApi.msg2Shorturl(sdkState, cpim, messageType, destType, destinationAddress,
		   new ActionCallback<>(sdkState, getApplicationContext(), pi, "com.obvalin.sdk.v3.rongxin.broadcast.msg2shorturl_result", "Msg2ShorturlCallback"));
		   }
        }

       /**
        * 举报
        * 
        * @param source 用户名
        * @param spamFrom   举报方的地址
        * @param spamTo     被举报的地址
        * @param ts 时间
        */

       @Override
       public void complainText(String tSource, String tDestinationAddress, String tCpim, String tSpamFrom,
               String tSpamTo, long tTime, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "complainText, spamFrom = " + tSpamFrom + ", spamTo = " + tSpamTo);

           // tSource selects the reporting user's state. The spam addresses and timestamp are
           // forwarded unchanged.
           SdkState sdkState = getSdkState(tSource);
           if (!isStateMissing(sdkState)) {
               SdkApi.complainText(sdkState, tDestinationAddress, tCpim, tSpamFrom, tSpamTo, tTime,
                       new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 举报图片
        * 
        * @param source 用户名
        * @param filename   文件名
        * @param spamFrom   举报方的地址
        * @param spamTo     被举报的地址
        */

       @Override
       public void complainFile(String tSource, String tDestinationAddress, String tCpim, String tFilename, String tDir,
               int tAvailable, String tSpamFrom, String tSpamTo, long tPicWidth, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "complainFile, spamFrom = " + tSpamFrom + ", spamTo = " + tSpamTo);

           // tPicWidth is a long here and is passed on as one.
           SdkState sdkState = getSdkState(tSource);
           if (!isStateMissing(sdkState)) {
               SdkApi.complainFile(sdkState, tDestinationAddress, tCpim, tFilename, tDir, tAvailable, tSpamFrom,
                       tSpamTo, tPicWidth, new ActionCallback<>(sdkState, getApplicationContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.message_send_result", "MessageCallback"));
           }
       }

       /**
        * 订阅公众群列表
        * 
        * @param username 用户名
        * @param gpInfo   群信息
        */

       @Override
       public void gpSubList(String username, String gpInfo, PendingIntent pi) {
           LogUtil.i("RCSWorkingService", "gpSubList");
           // Every group call from here on reports on the group_op_result action with the
           // GroupOpCallback tag. Receivers cannot tell the group calls apart by action alone.
           SdkState sdkState = getSdkState(username);
           if (!isStateMissing(sdkState)) {
               SdkApi.subGroupList(sdkState, gpInfo, new ActionCallback<>(sdkState, getBaseContext(), pi,
                       "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }

       /**
        * 订阅群信息
        * 
        * @param username 用户名
        * @param groupUri 群号码
        */

       @Override
       public void gpSubInfo(String tUserName, String tGroupUri, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpSubInfo, groupuri = " + tGroupUri);
           // Only the group uri is sent, with no user or conversation id.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.subGroupInfo(sdkState, tGroupUri, new ActionCallback<>(sdkState, getBaseContext(), tPi,
                       "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }

       /**
        * 加入群
        * 
        * @param username 用户名
        */

       @Override
       public void gpJoin(String tUserName, String name, String tGroupUri, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpJoin, group uri = " + name + ", conversationId=" + tGroupUri);
           // name and tGroupUri are passed in this order, and the log line prints name as the
           // group uri.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.joinGroup(sdkState, name, tGroupUri,new ActionCallback<>(sdkState, getBaseContext(), tPi,
                       "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }

       /**
        * 创建新群
        * 
        * @param source 用户名
        * @param groupName 群名
        * @param groupPara 群参数
        * @param extroInfo 附加信息
        */

       @Override
       public void gpCreate(String tSource, String groupName, String groupPara, String extroInfo, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpCreate, conversationId = " + groupName + ", resourceList = " + groupPara);
           // groupPara and extroInfo are forwarded as opaque strings.
           SdkState sdkState = getSdkState(tSource);
           if (!isStateMissing(sdkState)) {
               SdkApi.createGroup(sdkState, groupName, groupPara, extroInfo, new ActionCallback<>(sdkState,
                       getBaseContext(), tPi, "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }

       /**
        * 邀请群成员
        * 
        * @param username 用户名
        * @param members 群成员，多个成员用分号分隔
        */

       @Override
       public void gpInviteMember(String tSource, String name, String tGroupUri, String tMember, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpInviteMember, group uri = " + name + ", conversationId=" + tGroupUri
                   + ", member = " + tMember);
           // tMember is forwarded as one string, so a caller can already pass several members
           // separated by semicolons.
           SdkState sdkState = getSdkState(tSource);
           if (!isStateMissing(sdkState)) {
               SdkApi.inviteGroupMember(sdkState, name, tGroupUri, tMember,new ActionCallback<>(sdkState, getBaseContext(),
                               tPi, "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }
       
       
       @Override
       public void gpInviteMultiMember(String tSource, String name, String tGroupUri, String[] tMembers, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpInviteMember, group uri = " + name + ", conversationId=" + tGroupUri
                   + ", member = " + tMembers);
           SdkState sdkState = getSdkState(tSource);
           if (!isStateMissing(sdkState)) {
               // Members are joined with ";" into the same single-string form gpInviteMember
               // sends. {"a","b"} becomes "a;b", and an empty array becomes "".
               SdkApi.inviteGroupMember(sdkState, name, tGroupUri, TextUtils.join(";", tMembers),new ActionCallback<>(sdkState, getBaseContext(),
                               tPi, "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }

       /**
        * 退出群组
        * 
        * @param username 用户名
        */

       @Override
       public void gpExit(String tUserName, String name, String tGroupUri, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpExit, group uri = " + name + ", conversationId=" + tGroupUri);
           // Same argument order as gpJoin, with the group operation callback.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.exitGroup(sdkState, name, tGroupUri,new ActionCallback<>(sdkState, getBaseContext(), tPi,
                               "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }

       /**
        * 修改群主题
        * 
        * @param username 用户名
        * @param subject 新的subject
        */

       @Override
       public void gpSetSubject(String tUserName, String name, String tGroupUri, String tSubject, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpSetSubject, group uri = " + name + ", conversationId=" + tGroupUri
                   + ", subject = " + tSubject);
           // The new subject goes to SdkApi.gpModifySubject after the group name and uri.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.gpModifySubject(sdkState, name, tGroupUri, tSubject,new ActionCallback<>(sdkState, getBaseContext(),
                               tPi, "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }

       /**
        * 移除群成员
        * 
        * @param username 用户名
        * @param member 需要移除的成员
        */

       @Override
       public void gpRemoveMember(String tUserName, String name, String tGroupUri, String tMember, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpRemoveMember, group uri = " + name + ", conversationId=" + tGroupUri
                   + ", member = " + tMember);
           // One member string goes to SdkApi.gpRemoveUser.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.gpRemoveUser(sdkState, name, tGroupUri, tMember,new ActionCallback<>(sdkState, getBaseContext(),
                               tPi, "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }
       
       @Override
       public void gpRemoveMultiMember(String tUserName, String name, String tGroupUri, String[] tMembers, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpRemoveMultiMember, group uri = " + name + ", conversationId=" + tGroupUri
                   + ", member = " + tMembers);
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               // The same join rule as gpInviteMultiMember, feeding the same SdkApi.gpRemoveUser
               // as the single-member version.
               SdkApi.gpRemoveUser(sdkState, name, tGroupUri,TextUtils.join(";", tMembers),new ActionCallback<>(sdkState, getBaseContext(),
                               tPi, "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }
       
       

       /**
        * 设置群管理员
        * 
        * @param username 用户名
        * @param member 设置成员
        */

       @Override
       public void gpAssignAdmin(String tUserName, String name, String tGroupUri, String tMember, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpAssignAdmin, group uri = " + name + ", conversationId=" + tGroupUri
                   + ", member = " + tMember);
           // The admin change goes through SdkApi.gpChangeManager with the member as given.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.gpChangeManager(sdkState, name, tGroupUri, tMember,new ActionCallback<>(sdkState, getBaseContext(),
                               tPi, "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }

       /**
        * 修改群昵称
        * 
        * @param username 用户名
        * @param nickname 新的昵称
        */

       @Override
       public void gpModifyNickName(String tUserName, String name, String tGroupUri, String tSubject, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "gpModifyNickName, group uri = " + name + ", conversationId=" + tGroupUri
                   + ", nick name = " + tSubject);
           // The parameter named tSubject carries the new nickname into SdkApi.gpModifyNickName.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.gpModifyNickName(sdkState, name, tGroupUri, tSubject,new ActionCallback<>(sdkState, getBaseContext(),
                               tPi, "com.jalvezo.sdk.rongxin.broadcast.group_op_result", "GroupOpCallback"));
           }
       }

       /**
        * 获取目标号码的能力
        * 
        * @param sender 用户名
        * @param destinationAddress 目标号码
        */

       @Override
       public void getCap(String tUserName, String tDestinationAddress, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "getCap, number = " + tDestinationAddress);
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               // The destination is converted to international form before the capability
               // exchange, as avInvite does for callees.
               SdkApi.capsexchange(sdkState, NgccTextUtils.getInternationalNumber(tDestinationAddress),
                       new ActionCallback(sdkState, getBaseContext(), tPi, "com.jalvezo.sdk.rongxin.broadcast.caps_result",
                               "CapsCallback"));
           }
       }

       /**
        * 获取用户基本信息
        * 
        * @param username 用户名
        * @param user 用户号码
        */

       @Override
       public void userGetInfo(String tUserName, String tUser, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "userGetInfo, user = " + tUser);
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               // The user info, portrait and profile calls also report on com.obvalin.sdk.v3
               // actions.
               SdkApi.userGetInfo(sdkState, tUser,new ActionCallback<>(sdkState, getBaseContext(), tPi,
                       "com.obvalin.sdk.v3.rongxin.broadcast.userinfo_result", "UserInfoCallback"));
           }
       }

       /**
        * 获取头像
        * 
        * @param tUserName 用户名
        * @param tSize 头像大小
        * @param tUpdate 是否需要更新头像
        * @param tPi
        */

       @Override
       public void userGetPortrait(String tUserName, int tSize, boolean tUpdate, PendingIntent tPi) {
           // Asks for a portrait of size tSize, with tUpdate forwarded as the update flag.
           LogUtil.i("RCSWorkingService", "userPortrait, user = " + tSize);
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.userGetPortrait(sdkState, tSize, tUpdate, new ActionCallback<>(sdkState, getBaseContext(),
                       tPi, "com.obvalin.sdk.v3.rongxin.broadcast.userportrait_result", "UserPortraitCallback"));
           }
       }

       /**
        * 设置头像
        * 
        * @param tUserName 用户名
        * @param tPic 存放图片的地址
        * @param tPi
        */

       @Override
       public void userSetPortrait(String tUserName, String tPic, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "userSetPortrait, user = " + tUserName);
           // tPic is forwarded as a location string, and getting and setting share the
           // userportrait_result action.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.userSetPortrait(sdkState, tPic,new ActionCallback<>(sdkState, getBaseContext(), tPi,
                       "com.obvalin.sdk.v3.rongxin.broadcast.userportrait_result", "UserPortraitCallback"));
           }
       }

       /**
        * 获取用户Profile
        * 
        * @param username 用户名
        * @param user 用户号码
        * @param pi
        */

       @Override
       public void userGetProfile(String tUserName, String user, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "userGetProfile, user = " + user);
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               // Getting and setting the profile share the userprofile_result action.
               SdkApi.userGetProfile(sdkState, user, new ActionCallback<>(sdkState, getBaseContext(),tPi,
                               "com.obvalin.sdk.v3.rongxin.broadcast.userprofile_result", "UserProfileCallback"));
           }
       }

       /**
        * 设置用户Profile
        * 
        * @param username 用户名
        * @param pi
        */

       @Override
       public void userSetProfile(String tUserName, String tDisplayName, String tBirth, String tAddr, String tCareer,
               int tGender, String param, String password, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "userSetProfile, user = " + tUserName);
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
           // SdkApi.userSetProfile takes password before param, the reverse of this method's
           // parameter order.
           SdkApi.userSetProfile(sdkState, tDisplayName, tBirth, tAddr, tCareer, tGender,password,param, new ActionCallback<>(sdkState,
                           getBaseContext(), tPi, "com.obvalin.sdk.v3.rongxin.broadcast.userprofile_result",
                           "UserProfileCallback"));
           }
       }

       @Override
       public void subPresence(String tUserName, String tCids, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "subPresence, cids = " + tCids);
           // Subscribing and unsubscribing share the presence_result action and the
           // SubPresenceCallback tag.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.subPresence(sdkState, tCids, new ActionCallback<>(sdkState, getBaseContext(), tPi,
                       "com.jalvezo.sdk.rongxin.broadcast.presence_result", "SubPresenceCallback"));
           }
       }

       @Override
       public void unSubPresence(String tUserName, String tCids, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "unSubPresence, cids = " + tCids);
           // tCids is forwarded unchanged, as in subPresence.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.unSubPresence(sdkState, tCids, new ActionCallback<>(sdkState, getBaseContext(), tPi,
                       "com.jalvezo.sdk.rongxin.broadcast.presence_result", "SubPresenceCallback"));
           }
       }

       @Override
       public void getPresence(String tUserName, String tContact, PendingIntent tPi) {
           LogUtil.i("RCSWorkingService", "getPresence, contact = " + tContact);
           // A single presence query uses its own get_presence_result action.
           SdkState sdkState = getSdkState(tUserName);
           if (!isStateMissing(sdkState)) {
               SdkApi.getPresence(sdkState, tContact, new ActionCallback<>(sdkState, getBaseContext(), tPi,
                       "com.jalvezo.sdk.rongxin.broadcast.get_presence_result", "GetPresenceCallback"));
           }
       }

       

       private boolean isStateMissing(SdkState sdkState){
           // The only check is null. Any state found in the map counts as present, and removed
           // users are already gone from the map.
           if(sdkState == null){
               LogUtil.e("RCSWorkingService", "checkSdkState, sdkState is null ");
               return true;
           } else {
               return false;
           }
       }
       
       private SdkState getSdkState(String owner) {
           // Returns null when the map is null or the number has no entry, so callers must check
           // with isStateMissing.
           LogUtil.i("RCSWorkingService", "getSdkState, owner = " + owner);
           SdkState sdkState = null;
           if (sdkStates == null) {
               LogUtil.e("RCSWorkingService", "sdk state map is not init");
               return sdkState;
           }
           LogUtil.i("RCSWorkingService", "sdkStateMap is not null");

           // 带_v3后缀的号码只转换前面的部分，保留后缀
           String number = "";
           // The same suffix rule as addUser: for "X_v3" the key is national(X) + "_v3", or
           // national(owner) when there is no suffix.
           if (owner.endsWith("_v3")) {
               int length = owner.length() - 3;
               number = NgccTextUtils.getNationalNumber(owner.substring(0, length)) + "_v3";
           } else {
               number = NgccTextUtils.getNationalNumber(owner);
           }
           LogUtil.d("RCSWorkingService", "SdkStateMap size:" + sdkStates.size());
           sdkState = sdkStates.get(number);
           if (sdkState == null) {
               LogUtil.e("RCSWorkingService", "there is no such user " + number);
           } else {
               LogUtil.i("RCSWorkingService", "sdkState is not null");
           }

           return sdkState;
       }
    }

    /**
     * Called for every connectivity broadcast, losses included. It always passes true, and the
     * connected check inside onNetworkChanged turns a loss into a log line. Registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkChanged(true);
        }
    };

    /**
     * With connect true (the receiver), each state gets new network settings and a doConnect. With
     * false (login, loginAKA) it only gets the settings.
     */
    private void onNetworkChanged(boolean connect) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

            // With no active network, or one not yet connected, no state is touched.
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                // 当前网络是连接的
                LogUtil.d("RCSWorkingService", "network is connected now");
                // The map lock is held during all SdkApi calls in the loop, so addUser and
                // getAllUsers wait until every state has been updated. An exception from any state
                // leaves the loop through the outer catch, and states later in iteration order are
                // skipped.
                synchronized (sdkStates) {
                Iterator<Entry<String, SdkState>> set = sdkStates.entrySet().iterator();
                while (set.hasNext()) {
                    Map.Entry<String, SdkState> entry = set.next();

                    SdkState sdkState = entry.getValue();
                    if (sdkState != null) {
                        String pani = "";
                        String accessType = "";

                        // 当前连接的是移动网络
                        if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            int mobileSubType = activeNetInfo.getSubtype();
                            LogUtil.i("RCSWorkingService", "mobile network subtype is " + mobileSubType);
                            switch (mobileSubType) {
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    pani = "3GPP-E-UTRAN-TDD";
                                    accessType = "PS";
                                    break;
                                default:
                                    pani = "3GPP-GERAN";
                                    accessType = "PS";
                                    break;
                            }

                            // SdkAlarm is reached through getInstance(this), and it is given the
                            // same value once for each stored state.
                            SdkAlarm.getInstance(this).setPingDelay(285000L);
                        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            // 当前连接的是WIFI网络
                            pani = "IEEE-802.11";
                            accessType = "WIFI";
                            SdkAlarm.getInstance(this).setPingDelay(285000L);
                        }

                        // For networks that are neither mobile nor Wi-Fi, pani and accessType are
                        // still empty here and are passed on as empty strings. The ping delay is
                        // left unchanged in that case.
                        SdkApi.setNetworkConf(sdkState, pani, accessType);
                        LogUtil.d("RCSWorkingService", (String.format(
                                "setNetworkConf, PANI = %s, accessType = %s", pani, accessType)));
                        
                        if(connect){
                            // doConnect runs only on connectivity broadcasts, not on the refresh
                            // done before login.
                            SdkApi.doConnect(sdkState);
                            LogUtil.d("RCSWorkingService",
                                    (String.format("doConnect, number = %s", sdkState.getConf().getNumber())));
                        }
                    }
                }
                }
            } else {
                // 当前网络是关闭的
                LogUtil.d("RCSWorkingService", "network is not connected now");
            }
        } catch (Exception e) {
            LogUtil.e("RCSWorkingService", e);
        }
    }

    @Override
    public void onCreate() {
        LogUtil.i("RCSWorkingService", "onCreate");
        super.onCreate();
        // Foreground promotion comes before the state-1 broadcast and before the receiver is
        // registered.
        promoteToForeground();

        notifyServiceState(this, 1);

        // 注册网络变化广播接收器
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i("RCSWorkingService", "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system recreate the service after it is killed. A new instance
        // starts with an empty map, so users must be added again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i("RCSWorkingService", "onBind");
        // All binds share this single binder, created on the first call.
        if (binder == null) {
            binder = new RCSUserBinder();
        }
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // The system calls onRebind only when onUnbind returned true. onUnbind below returns the
        // Service default, which is false.
        LogUtil.i("RCSWorkingService", "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.i("RCSWorkingService", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogUtil.i("RCSWorkingService", "onDestroy");
        super.onDestroy();
        // Every state is stopped while the map lock is held, and then the map is cleared. No
        // per-user broadcasts are sent here; listeners get only the service state 2 that follows.
        if (sdkStates != null) {
            synchronized (sdkStates) {
            Iterator<Entry<String, SdkState>> set = sdkStates.entrySet().iterator();
            while (set.hasNext()) {
                Map.Entry<String, SdkState> entry = set.next();
                entry.getValue().stop();
            }
            sdkStates.clear();
            }
        }
        notifyServiceState(this, 2);
        //注销网络变化广播接收器
        unregisterReceiver(networkReceiver);
    }

    private void notifyServiceState(Context tContext, int tState) {
        // The codes sent by this class are 1 from onCreate and 2 from onDestroy. Only apps holding
        // the named permission receive them.
        LogUtil.i("RCSWorkingService", "notifyServiceState, state = " + tState);

        Intent i = new Intent("com.jalvezo.sdk.rongxin.broadcast.ACTION_SERVICE_STATE");
        Bundle bundle = new Bundle();
        bundle.putInt("extra_service_state", tState);
        i.putExtras(bundle);
        tContext.sendBroadcast(i, "com.jalvezo.sdk.rongxin.broadcast.permission");
    }

    private void promoteToForeground() {
        // The same id is passed to startForeground and to RemoveNotificationService in an extra,
        // so both refer to one notification.
        Notification notification = RemoveNotificationService.notification(this);
        int id = 10086;

        startForeground(id, notification);

        // The helper service is started only on API level 18 and above. On older levels the
        // service stays in the foreground with just the startForeground call.
        if (Build.VERSION.SDK_INT > 17) {
            // 启动RemoveNotificationService，并传入相同的通知ID
            Context avoidException = this.getApplication().getApplicationContext();

            avoidException.startService(new Intent(avoidException, RemoveNotificationService.class)
                    .putExtra(RemoveNotificationService.KEY_NOTIFICATION_ID, id));
        }

    }

}
