/*
 * Message report kinds with their integer codes. fromInt returns the constant whose code matches,
 * or null for an unknown code such as 6.
 */
package com.obvalin.sdk.enums;

/**
 * 消息报告类型，见ReportMessageSession.reportType
 */
public enum ReportType {

	//已送达
	DELIVERED(1),
	//已转为短信送达
	DELIVEREDSMS(2),
	//更新消息id
	UPDATE_MSG_ID(3),
	//短信下发过于频繁
	SMSFREQUENCY(4),
	//文件传输进度
	FILE_PROGRESS(5),
	;

	private int code;

	ReportType(int code) {
		this.code = code;
	}

	public int value() {
		return code;
	}

	public static ReportType fromInt(int code) {
		for (ReportType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}

}
