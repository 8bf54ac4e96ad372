package com.calletro.vpn;

public class AioResult {
    int errCode;
    static final String OK = "ok";
    static final String FAIL = "X";
    public static final int USER_EXISTED = 211;
    public static final int USER_NOT_EXIST = 212;
    public static final int WRONG_PASSWORD = 213;
    public static final int INVALID_PARAMS = 215;
    public static final int WRONG_PASSWORD_PROVIDE = 214;
    String res;
    public String bonusCode;
    Long userExpire;

    public boolean isSuccess() {
        return OK.equals(res);
    }

    public boolean fail() {
        return !OK.equals(res);
    }
}
