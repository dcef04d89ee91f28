/*
 * Delivers login and logout outcomes as a LoginResultBean, or as plain error text.
 */
package com.sytenix.janussdk.plugin;

import com.sytenix.janussdk.bean.LoginResultBean;

/**
 * 登录/退出结果回调：onNext 带结果（成功或失败），onError 带错误文本
 */
public interface GartaRelManagerCallBacks {
    void onNext(LoginResultBean loginResultBean);

    void onError(String error);
}
