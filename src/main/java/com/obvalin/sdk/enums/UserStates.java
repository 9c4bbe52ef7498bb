/*
 * Login states with codes 2 to 5, ordered from needing provisioning to connected; value returns
 * the code.
 */
package com.obvalin.sdk.enums;

public enum UserStates {
	
	//需要预配置，包含通道配置和登陆配置
	NOPROVISION(2),
	//未登陆，包含预配置成功，还没登陆；登陆失败；和已经注销但是未销毁sdk
	NOLOGIN(3),
	//已经登陆，但是tcp未连接上
	DISCONNECTED(4),
	//tcp已经连接上
	CONNECTED(5),
	
	;

	private int code;

	private UserStates(int code) {
		this.code = code;
	}

	public int value() {
		return this.code;
	}
}
