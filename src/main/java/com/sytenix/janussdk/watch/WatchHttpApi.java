/*
 * Builds signed GET requests for agent authentication, phone verification and confirmation, agent
 * login and logout, number binding, and two report calls. Most methods put enterpriseId, crmId,
 * validateType and a seconds timestamp into a HashMap. They add a sign that is the MD5 hex of
 * enterpriseId, crmId, timestamp and the password form, then pass the map and the caller's
 * callback to HttpUtil.get. The password form depends on the static flag isCustomEncodePassword,
 * which all these methods share. The two report methods instead read the class's own baseUrl and
 * PhoneMessageHandle.account_user_id, and only log the response.
 */
package com.sytenix.janussdk.watch;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.sytenix.janussdk.plugin.PhoneMessageHandle;
import com.sytenix.janussdk.utils.HttpUtil;
import com.sytenix.janussdk.utils.LogUtils;
import com.sytenix.janussdk.utils.TStringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WatchHttpApi {

    private final static String TAG = "WatchHttpApi";
    private static boolean isCustomEncodePassword = false;   // 是否使用自定义密码加密,默认对密码明文进行MD5加密

    /**
     * Read once when the class loads. Every method that takes a baseUrl parameter shadows this
     * field, so only actionReport and logReport send requests to it.
     */
    private final static String baseUrl = WatchConstants.getConfigUrl();

    /**
     * The flag is static and shared by all request methods, so it changes how every later call
     * signs and sends the password, and it should be set before the first request.
     */
    public static void setUseCustomEncodePassword(boolean value) {
        isCustomEncodePassword = value;
    }
    /**
     * With the flag off, the password is replaced by its 32-character MD5 hex. With it on, the
     * caller's string is used unchanged, so any encoding must already have been applied by the
     * caller.
     */
    private static String getFinalPassword(String input) {
        return isCustomEncodePassword ? input : md5Encode(input);
    }

    /**
     * @param baseUrl       请求地址
     * @param enterpriseId  企业id
     * @param crmId         运营id
     * @param password      登录密码
     * @param telNo         座席电话
     * @param extenNumber   分机号，为空时不传
     */
    public static void authenticate(String baseUrl, String enterpriseId, String crmId,
                                    String password, String telNo, String extenNumber, AsyncHttpClient.JSONObjectCallback complete) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseId", enterpriseId);
        params.put("crmId", crmId);
        params.put("validateType", "3");
        // Whole seconds since the epoch: 1234567 ms becomes 1234. The same value goes into both
        // the timestamp parameter and the sign, so it must not be read twice.
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String finalPassword = getFinalPassword(password);
        // authenticate is the only request here that sends the password form itself as a
        // parameter; the others carry it only inside the sign.
        params.put("password", finalPassword);
        // The sign is the MD5 hex of the plain concatenation with no separators. For enterpriseId
        // E1, crmId c, timestamp 1234 and password form p, it hashes "E1c1234p". The other
        // caller-driven methods hash the same four parts in the same order.
        String sign = md5Encode(enterpriseId + crmId + timestamp  + finalPassword);
        params.put("sign", sign);
        //是否返回WebrtcSip信息
        params.put("returnWebrtcSip", 1);

        // extenNumber is added only when TStringUtils.isNotEmpty accepts it, so an absent value
        // leaves the key out instead of sending it blank.
        if (TStringUtils.isNotEmpty(extenNumber)) {
            params.put("extenNumber", extenNumber);
        }


        // The callback is handed straight to HttpUtil.get; this method does not wait for the
        // response.
        HttpUtil.get(baseUrl + "/interface/v10/app/authenticate", params, complete);
    }

    /**
     * 向后台确认坐席号
     * @param baseUrl      请求地址
     * @param enterpriseId 企业id
     * @param crmId        登录用户id
     * @param password     登录密码
     * @param cno          座席号
     * @param tel       座席电话
     * @param validateCode 验证码
     */
    public static void confirmed(String baseUrl, String enterpriseId, String crmId,
                                 String password, String cno, String tel, String validateCode, AsyncHttpClient.JSONObjectCallback complete) {

        Map<String, Object> params = new HashMap<>();
        // validateType is "4" here and in every other method except authenticate, which sends "3".
        params.put("validateType", "4");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        params.put("crmId", crmId);
        String finalPassword = getFinalPassword(password);
        String sign = md5Encode(enterpriseId + crmId + timestamp + finalPassword);
        params.put("sign", sign);
        params.put("cno", cno);
        params.put("tel", tel);
        params.put("code", validateCode);

        HttpUtil.get(baseUrl + "/interface/v10/agentTel/confirmed", params, complete);
    }

    /**
     * 座席电话验证
     * @param baseUrl      请求地址
     * @param enterpriseId 企业id
     * @param crmId        登录用户id
     * @param password     登录密码
     * @param cno          座席号
     * @param tel          座席电话
     */
    public static void verification(String baseUrl, String enterpriseId, String crmId,
                                    String password, String cno, String tel, AsyncHttpClient.JSONObjectCallback complete) {
        Map<String, Object> params = new HashMap<>();
        params.put("enterpriseId", enterpriseId);
        params.put("crmId", crmId);
        params.put("validateType", "4");

        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        String finalPassword = getFinalPassword(password);
        String sign = md5Encode(enterpriseId + crmId + timestamp + finalPassword);
        LogUtils.i( "authenticate zzzz");
        params.put("sign", sign);
        params.put("cno", cno);
        params.put("tel", tel);

        // Sends the same signed parameters as confirmed, minus the code, to the verification
        // endpoint.
        HttpUtil.get(baseUrl + "/interface/v10/agentTel/verification", params, complete);
    }

    /**
     * 座席登入
     * @param baseUrl      请求地址
     * @param enterpriseId 企业id
     * @param crmId        登入人员的id
     * @param password     登入人员密码
     * @param cno          座席号
     * @param bindTel      要绑定的电话
     */
    public static void loginAgent(String baseUrl, String enterpriseId, String crmId,
                                  String password, String cno, String bindTel, AsyncHttpClient.JSONObjectCallback complete) {
        Map<String, Object> params = new HashMap<>();
        params.put("validateType", "4");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        params.put("crmId", crmId);
        String finalPassword = getFinalPassword(password);
        String sign = md5Encode(enterpriseId + crmId + timestamp + finalPassword);
        params.put("sign", sign);
        params.put("cno", cno);
        params.put("bindTel", bindTel);
        // 绑定方式
        params.put("bindType", "1");

        HttpUtil.get(baseUrl + "/interface/v10/agent/login", params, complete);
    }

    public static void logoutAgent(String baseUrl, String enterpriseId, String crmId, String password, String cno,
                                   int removeBinding, int ignoreOffline, int isKickout, AsyncHttpClient.JSONObjectCallback complete) {
        Map<String, Object> params = new HashMap<>();
        params.put("validateType", "4");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        params.put("crmId", crmId);
        String finalPassword = getFinalPassword(password);
        String sign = md5Encode(enterpriseId + crmId + timestamp + finalPassword);
        params.put("sign", sign);
        params.put("cno", cno);
        // The int flags are sent as decimal strings, so removeBinding 1 becomes "1"; their values
        // are passed through without any range check.
        params.put("removeBinding", String.valueOf(removeBinding));
        params.put("ignoreOffline", String.valueOf(ignoreOffline));
        params.put("isKickout", String.valueOf(isKickout));

        HttpUtil.get(baseUrl + "/interface/v10/agent/logout", params, complete);
    }

    public static void getXPhoneNumber(String baseUrl, String telB, String enterpriseId, String crmId, String password, AsyncHttpClient.JSONObjectCallback complete) {
        Map<String, Object> params = new HashMap<>();
        params.put("validateType", "4");
        params.put("enterpriseId", enterpriseId);
        long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        params.put("timestamp", timestamp);
        params.put("crmId", crmId);
        String encodePassword = getFinalPassword(password);
        String sign = md5Encode(enterpriseId + crmId + timestamp + encodePassword);
        params.put("sign", sign);
        // telB is the only request-specific parameter; the rest is the common signed set.
        params.put("telB", telB);

        HttpUtil.get(baseUrl + "/interface/v10/axb/bindNumber", params, complete);
    }

    public static void actionReport() {
        Map<String, Object> params = new HashMap<>();
        // Takes the first seven characters of the stored account user id as the enterprise id. An
        // id shorter than seven characters throws StringIndexOutOfBoundsException before any
        // request is built.
        String enterpriseId = PhoneMessageHandle.account_user_id.substring(0, 7);
        params.put("enterpriseId", enterpriseId);
        String validateType = "4";
        params.put("validateType", validateType);
        // Unlike the caller-driven methods, this timestamp is in milliseconds and is sent as a
        // string.
        String timestamp = String.valueOf(System.currentTimeMillis());
        params.put("timestamp", timestamp);
        // The sign here covers only enterpriseId and the timestamp, with no crmId or password.
        String sign = md5Encode(enterpriseId + timestamp);
        params.put("sign", sign);
        HttpUtil.get(baseUrl + "/interface/v10/tphone/actionReport", params, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                // The response is only logged. Nothing is passed back to a caller, and the
                // exception argument is not examined.
                LogUtils.d(TAG, result);
            }
        });
    }

    /**
     * Builds the same parameters as actionReport, including the seven-character prefix and
     * millisecond timestamp, and differs only in the endpoint path.
     */
    public static void logReport() {
        Map<String, Object> params = new HashMap<>();
        String enterpriseId = PhoneMessageHandle.account_user_id.substring(0, 7);
        params.put("enterpriseId", enterpriseId);
        String validateType = "4";
        params.put("validateType", validateType);
        String timestamp = String.valueOf(System.currentTimeMillis());
        params.put("timestamp", timestamp);
        String sign = md5Encode(enterpriseId + timestamp);
        params.put("sign", sign);
        HttpUtil.get(baseUrl + "/interface/v10/tphone/logReport", params, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                LogUtils.d(TAG, result);
            }
        });
    }

    public static void reportWebrtcLog(String baseUrl, String logFileUrl, AsyncHttpClient.JSONObjectCallback complete) {
    }

    public static void reportOperationLog(String baseUrl, String logFileUrl, AsyncHttpClient.JSONObjectCallback complete) {
    }

    /**
     * Returns 32 lowercase hex characters. Unlike getSHA256StrJava in HttpParameterUtils, a
     * missing MD5 provider throws a RuntimeException instead of yielding an empty string.
     */
    private static String md5Encode(String inStr) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }
        byte[] byteArray = inStr.getBytes(StandardCharsets.UTF_8);
        byte[] md5Bytes = md5.digest(byteArray);
        StringBuilder hexValue = new StringBuilder(md5Bytes.length * 2);
        for (byte md5Byte : md5Bytes) {
            // Masking maps the signed byte to 0..255, and values below 16 get a leading 0, so 0x07
            // becomes "07" and every byte contributes exactly two characters.
            int val = ((int) md5Byte) & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
