/*
 * Maps message send outcomes to the integer codes 1 to 5 and back; toString returns the numeric
 * code rather than the constant name.
 */
package com.obvalin.sdk.session;

public enum SendStates {
	OK(1), //!< 发送成功
    Error(2), //!< 发送失败
    Progress(3), //!< 发送中
    Timeout(4), //!< 超时
	TxError(5); //!< 对方已经进行流的写操作
    private int code;
    private SendStates(int code){
        this.code = code;
    }
    
    public int value() {
        return this.code;
    }
    
    /**
     * Returns null for codes outside 1 to 5, such as 0 or 6.
     */
    public static SendStates fromInt(int value) {
    	SendStates states = null;
        switch (value) {
			case 1:
				states = OK;
				break;
			case 2:
				states = Error;
				break;
			case 3:
				states = Progress;
				break;
			case 4:
				states = Timeout;
				break;
			case 5:
				states = TxError;
				break;
			default:
				break;
		}
        return states;
    }
    
    @Override
    public String toString(){
        return String.valueOf(this.code);
    }
}
