/*
 * Holds one agent's login parameters and lifecycle status as a mutable record. The constructor
 * fills every field except the audio settings, which are attached later through setAudioParams and
 * stay null until then. After construction only status, the tel-explicit flag and the audio
 * settings can change; everything else is exposed through getters alone. The nested
 * AudioParamsBean carries four audio-processing switches as strings rather than booleans, and each
 * stays null until its setter runs.
 */
package com.sytenix.janussdk.bean;

/**
 * 登录参数，保存在 SP（GartaRelSpParams）。status: 0 待验证，1 已登录，2 更新，-1 已退出
 */
public class GartaRelLoginInfoBean {
    /**
     * Plain int with no range check, so setStatus accepts any value; the codes in the class
     * comment are a convention that nothing here enforces.
     */
    private int status;
    private String strPlatformUrl;
    private String enterpriseId;
    private String crmId;
    private String crmIdPassword;
    private String bindTel;
    private String showName;
    private boolean isTelExplicit;
    private String wssJanusUrl;
    private String extendNum;
    private String extenPassword;
    private String cnoNum;
    private String apiSecret;
    private String userId;
    /**
     * Not a constructor argument, so a freshly built bean returns null from getAudioParams until
     * setAudioParams is called.
     */
    private AudioParamsBean audioParams;

    /**
     * The fourteen arguments are positional and many neighbours are Strings, such as crmId and
     * crmIdPassword, so swapped arguments still compile; match the order against the field list.
     */
    public GartaRelLoginInfoBean(int status, String strPlatformUrl, String enterpriseId, String crmId, String crmIdPassword,
                                 String bindTel, String showName, boolean isTelExplicit, String wssJanusUrl, String extendNum,
                                 String extenPassword, String cnoNum, String apiSecret, String userId) {
        this.status = status;
        this.strPlatformUrl = strPlatformUrl;
        this.enterpriseId = enterpriseId;
        this.crmId = crmId;
        this.crmIdPassword = crmIdPassword;
        this.bindTel = bindTel;
        this.showName = showName;
        this.isTelExplicit = isTelExplicit;
        this.wssJanusUrl = wssJanusUrl;
        this.extendNum = extendNum;
        this.extenPassword = extenPassword;
        this.cnoNum = cnoNum;
        this.apiSecret = apiSecret;
        this.userId = userId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStrPlatformUrl() {
        return strPlatformUrl;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public String getCrmId() {
        return crmId;
    }

    public String getCrmIdPassword() {
        return crmIdPassword;
    }

    public String getBindTel() {
        return bindTel;
    }

    public String getShowName() {
        return showName;
    }

    public boolean isTelExplicit() {
        return isTelExplicit;
    }

    /**
     * Along with status and audio settings, this flag is the only value that can change in place;
     * other login values need a new bean.
     */
    public void setTelExplicit(boolean telExplicit) {
        isTelExplicit = telExplicit;
    }

    public String getWssJanusUrl() {
        return wssJanusUrl;
    }

    public String getExtendNum() {
        return extendNum;
    }

    public String getExtenPassword() {
        return extenPassword;
    }

    public String getCnoNum() {
        return cnoNum;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public AudioParamsBean getAudioParams() {
        return audioParams;
    }

    /**
     * Stores the reference, not a copy, so later setter calls on the same AudioParamsBean show
     * through this bean.
     */
    public void setAudioParams(AudioParamsBean audioParams) {
        this.audioParams = audioParams;
    }

    /**
     * 音频处理参数（"true"/"false"）
     */
    public static class AudioParamsBean {
        private String googEchoCancellation;
        private String googAutoGainControl;
        private String googHighpassFilter;
        private String googNoiseSuppression;

        /**
         * Leaves all four switches null, so readers see null for a switch that was never set,
         * which differs from the text false.
         */
        public AudioParamsBean() {
        }

        public String getGoogEchoCancellation() {
            return googEchoCancellation;
        }

        public void setGoogEchoCancellation(String googEchoCancellation) {
            this.googEchoCancellation = googEchoCancellation;
        }

        public String getGoogAutoGainControl() {
            return googAutoGainControl;
        }

        public void setGoogAutoGainControl(String googAutoGainControl) {
            this.googAutoGainControl = googAutoGainControl;
        }

        public String getGoogHighpassFilter() {
            return googHighpassFilter;
        }

        public void setGoogHighpassFilter(String googHighpassFilter) {
            this.googHighpassFilter = googHighpassFilter;
        }

        public String getGoogNoiseSuppression() {
            return googNoiseSuppression;
        }

        public void setGoogNoiseSuppression(String googNoiseSuppression) {
            this.googNoiseSuppression = googNoiseSuppression;
        }
    }
}
