/*
 * Defines the contract for a background auto-login service: intent action strings it answers to,
 * integer codes for login status, and entry points for initialising and for reacting to SIM,
 * subscription and network changes.
 */
package com.obvalin.rongtalk.login;

public interface IAutoLoginService {

    /** 尝试自动登录 */
    final String ACTION_TRY_LOGIN = "com.jalvezo.action.service.ACTION_TRY_LOGIN";

    final String ACTION_HANDLE_SIM_STATE = "com.jalvezo.action.service.ACTION_HANDLE_SIM_STATE";

    final String ACTION_HANDLE_SUB_STATE = "com.jalvezo.action.service.ACTION_HANDLE_SUB_STATE";

    final String ACTION_HANDLE_NETWORK_STATE = "com.jalvezo.action.service.ACTION_HANDLE_NETWORK_STATE";

    /**
     * Unlike the other actions here, this one sits in a broadcast namespace rather than a service
     * namespace.
     */
    final String ACTION_DM_EXPIRE_LOGIN = "com.jalvezo.action.broadcast.ACTION_DM_EXPIRE_LOGIN";

    final String ACTION_PAUSE_SERVICE ="com.jalvezo.action.service.ACTION_PAUSE_SERVICE";

    final String ACTION_RESUME_SERVICE = "com.jalvezo.action.service.ACTION_RESUME_SERVICE";

    final String ACTION_INIT = "com.jalvezo.action.service.ACTION_INIT";

    // 登录失败
    public static final int LOGIN_FAILED = 0;
    // 登录成功
    public static final int LOGIN_SUCCESS = 1;
    //登录中
    public static final int LOGIN_ACTION = 2;


    void initAutoLogin();

    void handleSimState();

    void handleSubState();

    void handleNetworkState();
}
