/*
 * Maps provisioning states to the integer codes 1 and 2 and back; toString returns the numeric
 * code rather than the constant name.
 */
package com.obvalin.sdk.session;

public enum ProvisionStates {
	GetSMSCode(1), //!< 已获取验证码
    Provision(2); //!< 已验证Provision 
    
    private int code;
    private ProvisionStates(int code){
        this.code = code;
    }
    public int value() {
        return this.code;
    }
    /**
     * Returns null for any code other than 1 or 2, so callers must check the result.
     */
    public static ProvisionStates fromInt(int value) {
    	ProvisionStates states = null;
        switch (value) {
			case 1:
				states = GetSMSCode;
				break;
			case 2:
				states = Provision;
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
