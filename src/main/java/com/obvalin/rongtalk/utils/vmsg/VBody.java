/*
 * A mutable holder for one message body: its box, read and lock states as SmsEnum constants, and
 * its SIM id, type, date and content as strings. Every getter returns the stored value as is, or
 * null if it was never set, and no setter checks or converts its input.
 */
package com.obvalin.rongtalk.utils.vmsg;

import com.obvalin.rongtalk.utils.vmsg.SmsEnum.smsLock;
import com.obvalin.rongtalk.utils.vmsg.SmsEnum.smsRead;
import com.obvalin.rongtalk.utils.vmsg.SmsEnum.smsType;

/**
 * @ 功能描述: 实现vmb文件BEGIN:VBODY和END:VBODY部分属性的实体类
 * @ 该类实现的功能: 1.用于存储vmb文件关于X-BOX、X-READ、X-LOCKED、X-SIMID、X-TYPE、Date和内容属性
 *                 2.提供外部设置值方法和获取vmb中的属性值
 */
public class VBody {

    // BOX地址
    private smsType box;
    // 已读未读短信
    private smsRead read;
    // 锁定短信
    private smsLock locked;
    // SIM卡位置
    private String simId;
    // 短信类型
    private String type;
    // 短信时间
    private String date;
    // 短信内容
    private String content;

    /**
     * Null until setX_box is called.
     */
    public smsType getX_box() {
        return box;
    }

    public void setX_box(smsType box) {
        this.box = box;
    }

    public smsRead getX_read() {
        return read;
    }

    public void setX_read(smsRead read) {
        this.read = read;
    }

    public smsLock getX_locked() {
        return locked;
    }

    public void setX_locked(smsLock locked) {
        this.locked = locked;
    }

    public String getX_simid() {
        return simId;
    }

    public void setX_simid(String simid) {
        this.simId = simid;
    }

    public String getX_type() {
        return type;
    }

    public void setX_type(String x_type) {
        this.type = x_type;
    }

    /**
     * The date is kept as text with no parsing or format check.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    /**
     * Stores the text as given; quoted-printable decoding is not done here.
     */
    public void setContent(String body) {
        this.content = body;
    }
}
