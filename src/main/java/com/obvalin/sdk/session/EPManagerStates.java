/*
 * Maps the EPManager status codes to enum constants in both directions: value() gives the int for
 * a constant, and fromInt looks up a constant by its int.
 */
package com.obvalin.sdk.session;

/**
 * EPManager状态码
 */	
public enum EPManagerStates {

    /**
     * 操作成功*/
    OK(200), 
    /** 请求错误*/
    RequestError(400), 
    /** 不合法的身份*/
    InvalidIdentity(401), 
    /** 不合法的TOKEN值*/
    InvalidToken(410), 
    /** 不合法的SessionID*/
    InvalidSessionId(420), 
    /** 后台服务出错*/
    ServerError(500);

    private int code;

    private EPManagerStates(int code) {
        this.code = code;
    }

    /**
     * 获取状态码的对应的int值
     * @return 状态码的int值
     */
    public int value() {
        return code;
    }

    /**
     * 将int值转化为状态码
     * @param code int值
     * @return 对应的状态码
     */
    public static EPManagerStates fromInt(int code) {
        switch (code) {
        case 200:
            return OK;

        case 400:
            return RequestError;

        case 401:
            return InvalidIdentity;

        case 410:
            return InvalidToken;

        case 420:
            return InvalidSessionId;

        case 500:
            return ServerError;
        }
        // Any code without a case, such as 404, yields null, so callers must check the result.
        return null;
    }

    @Override
    public String toString() {
        // Prints the numeric code, so OK shows as 200 rather than its name.
        return String.valueOf(code);
    }
}
