/*
 * Pairs each outcome with a numeric code and a Chinese message, read through getCode and getMsg.
 * Codes 0 and -1 are generic success and failure; the 1001–1009 range names specific network,
 * login and verification failures.
 */
package com.sytenix.janussdk.enums;

/**
 * 结果码：成功（code=0），失败（code=非0），见 LoginResultBean
 */
public enum ResultCode {
    SUCCESS(0, "成功"),
    ERROR(-1, "失败"),
    NET_ERROR(1001, "网络未连接"),
    LOGIN_FAILED(1002, "座席登录失败"),
    LOGOUT_FAILED(1003, "退出登录失败"),
    AUTHENTICATE_FAILED(1004, "鉴权失败"),
    AUTHENTICATE_NO_EXTENSION_ERROR(1005, "座席未绑定分机"),
    AUTHENTICATE_NEED_VOICE_VERIFICATION(1006, "需要语音验证码确认"),
    AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR(1007, "获取语音验证码失败"),
    AUTHENTICATE_VOICE_VERIFICATION(1008, "语音验证码确认失败"),
    PARAMS_VERIFICATION_ERROR(1009, "登录参数缺失，请重新登录");

    private final int code;
    private final String msg;

    ResultCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
