/*
 * Message.what codes telling login, logout and pay results apart.
 */
package org.cocos2dx.lua;

public class MsgConstant {
    public static final int CASE_LOGIN_CALL_BACK = 0;
    public static final int CASE_LOGOUT_CALL_BACK = 1;
    public static final int CASE_PAY_CALL_BACK = 2;
}
