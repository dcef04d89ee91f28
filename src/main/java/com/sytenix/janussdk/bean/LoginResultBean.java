/*
 * Holds the outcome of one login as a plain serializable value: a result code and message and, on
 * the full path, the connection address, API secret, seat number and extension credentials.
 * Callers fill it through a constructor or setters and read it through getters. No field is
 * checked here.
 */
package com.sytenix.janussdk.bean;

import java.io.Serializable;

public class LoginResultBean implements Serializable {
    /*
       面向sdk的接口服务地址
       */
    private String wssJanusUrl;
    private String apiSecret;
    /*
    成功（code=0） 失败（code=非0）
     */
    private int code;
    /*
     失败时，错误信息
     */
    private String message;
    /*
    CNO_CODE
     */
    private String userCno;
    /*
    分机号，可能为空
     */
    private String userExtend;
    /*
     分机密码，可能为空
     */
    private String userExtendPassword;

    /**
     * Leaves code at its default 0, which the code field's rule reads as success, and leaves every
     * String null until a setter runs.
     */
    public LoginResultBean() {
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getUserCno() {
        return userCno;
    }

    public String getUserExtend() {
        return userExtend;
    }

    public String getUserExtendPassword() {
        return userExtendPassword;
    }

    public String getWssJanusUrl() {
        return wssJanusUrl;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUserCno(String userCno) {
        this.userCno = userCno;
    }

    public void setUserExtend(String userExtend) {
        this.userExtend = userExtend;
    }

    public void setUserExtendPassword(String userExtendPassword) {
        this.userExtendPassword = userExtendPassword;
    }

    public void setWssJanusUrl(String wssJanusUrl) {
        this.wssJanusUrl = wssJanusUrl;
    }

    /**
     * This two-argument form sets only code and message, so the address, secret, userCno and
     * extension getters all return null.
     */
    public LoginResultBean(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Sets the code, message and userCno; the address, secret and extension fields stay null.
     */
    public LoginResultBean(int code,String message,String userCno){
        this.code=code;
        this.message = message;
        this.userCno=userCno;
    }

    /**
     * Sets every field at once; the extension values may be null, as their field comments allow.
     */
    public LoginResultBean(int code, String message, String wssJanusUrl, String apiSecret, String userCno, String userExtend, String userExtendPassword) {
        this.code = code;
        this.message = message;
        this.wssJanusUrl = wssJanusUrl;
        this.apiSecret = apiSecret;
        this.userCno = userCno;
        this.userExtend = userExtend;
        this.userExtendPassword = userExtendPassword;
    }

}
