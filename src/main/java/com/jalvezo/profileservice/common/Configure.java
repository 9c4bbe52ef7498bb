package com.jalvezo.profileservice.common;

/**
 * 配置文件.
 */
public class Configure {

    /** 枢纽VIP_DNS_IP: the operator's 203.0.113.13 can't be had, so this setting points at this machine; a run may
     * point it and the port at the stand-in server it started. */
    public static String PROFILE_HOST = "127.0.0.1";

    /** 枢纽VIP_DNS_PORT: 80 */
    public static String PROFILE_PORT = "80";

    /** 资料卡 */
    public static final String PERSON_DETAILS_URL = "http://%s:%s/services/org.openmobilealliance.cab-pcc/users/%s/PCC.xml";

    /** 头像下载地址 */
    public static final String PHOTO_URL = "http://%s:%s/org.openmobilealliance.pres-content/users/%s/oma_status-icon/rcs_status_icon";

    /** 枢纽VIP_DNS_IP: the operator's 203.0.113.2, a setting as PROFILE_HOST is. */
    public static String QR_HOST = "127.0.0.1";

    /** 枢纽VIP_DNS_PORT: 80 */
    public static String QR_PORT = "80";

    /** 二维码地址 */
    public static final String QR_CODE_URL = "http://%s:%s/services/pcc-TwoDimensionCodeCard/users/%s/pcc_twodimensioncode_card";

}
