/*
 * A holder for a single telephone string, which stays null until setTel is called.
 */
package com.obvalin.rongtalk.utils.vmsg;

/**
 * @ 功能描述: 实现vmb文件BEGIN:VCARD和END:VCARD部分属性的实体类
 * @ 该类实现的功能: 1.用于存储vmb文件VCARD部分的TEL属性
 *                 2.提供外部设置值方法和获取vmb中的属性值
 */
public class VCARD {
    private String tel;

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
