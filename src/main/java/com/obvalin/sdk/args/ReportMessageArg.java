/*
 * Carries a report about a received message; sendReportMessage addresses it to the to number,
 * passing imdnId and reportType.value(), and always with the "p2p" type.
 */
package com.obvalin.sdk.args;

import com.obvalin.sdk.enums.DirectedType;
import com.obvalin.sdk.enums.ReportType;

import java.io.Serializable;

/**
 * 发送消息报告的参数，如已送达
 */
public class ReportMessageArg implements Serializable {
    /** 报告发给谁：原消息的发送者 */
    public String to;
    /** 原消息的imdnId */
    public String imdnId;
    public ReportType reportType;
    public DirectedType directedType;

    public ReportMessageArg(String to, String imdnId, ReportType reportType, DirectedType directedType) {
        this.to = to;
        this.imdnId = imdnId;
        this.reportType = reportType;
        this.directedType = directedType;
    }
}
