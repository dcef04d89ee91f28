/*
 * Declares the native operations a page request can ask for, on top of the login and user-info
 * pair from JsCallFlutterActions. Every method here takes the request's raw parameter string as
 * its first argument. A String return gives the page an answer at once, a Unit return gives none,
 * and an Any? return leaves the result's type to the implementation. The two login variants and
 * upload report their outcome later through success and failed callbacks, not through their return
 * value.
 */
package com.braranor.web_container.inters

interface JsCallJavaActions : JsCallFlutterActions {
    /**
     * getValue and removeValueFor answer with a String, while saveValue returns nothing.
     */
    fun getValue(requestParams: String): String
    fun removeValueFor(requestParams: String): String
    fun saveValue(requestParams: String)
    fun getAppInfo(requestParams: String): String
    fun exitApp(requestParams: String)
    fun setTailingAction(requestParams: String)
    fun pushPage(requestParams: String)
    fun reloadPage(requestParams: String)
    fun popBack(requestParams: String)
    fun popRoot(requestParams: String)
    fun previewFile(requestParams: String)
    fun selectLocalFile(requestParams: String)
    fun openCamera(requestParams: String)
    fun shouldBlockPopGesture(requestParams: String)
    fun openPhoto(requestParams: String)
    fun savePhoto(requestParams: String): String
    fun sendRequest(requestParams: String)
    fun replaceCurrent(requestParams: String)
    fun getClipboardContent(requestParams: String): String
    fun saveClipboardContent(requestParams: String): String
    fun hangupGartaRel(requestParams: String): Any?
    fun setPageStyle(requestParams: String)
    fun updateKeyboardAutoAdaption(requestParams: String): String
    fun bindMessageUser(requestParams: String)
    fun unBindMessageUser(requestParams: String)

    fun callAppUpdate(requestParams: String): Any?
    fun popBackTo(requestParams: String)

    fun getValueSupportObject(requestParams: String): String
    /**
     * callGartaRel, logoutGartaRel and both login variants return Any?, and the login variants
     * also report through their success and failed callbacks.
     */
    fun callGartaRel(requestParams: String): Any?
    fun logoutGartaRel(requestParams: String): Any?
    fun loginGartaRelMD5(requestParams: String, success: (response: String) -> Unit, failed: (error: String) -> Unit): Any?
    fun loginGartaRel(requestParams: String, success: (response: String) -> Unit, failed: (error: String) -> Unit): Any?
    fun makePhoneCall(requestParams: String)

    fun getDeviceInfo(requestParams: String): String
    fun saveData(requestParams: String): String
    fun getStatusBarHeight(requestParams: String): String
    fun openSysSetting(requestParams: String)

    fun openBrowser(requestParams: String): String

    fun getNavigationBarHeight(requestParams: String): String
    fun getAppVersion(requestParams: String): String
    fun setStatusBarStyle(requestParams: String)
    fun judgeHasPermission(requestParams: String): String
    fun clearDomain(requestParams: String)
    fun startRecord(requestParams: String): Any?
    fun stopRecord(requestParams: String): Any?

    fun openApp(requestParams: String)

    fun setPageTitle(requestParams: String)
    fun hideKeyboard(requestParams: String)
    /**
     * success gets the server's answer, the uploaded file's name and its size in bytes once the
     * upload is answered. failed gets the reason the upload failed.
     */
    fun upload(requestParams: String, success: (response: String, fileName: String, fileSize: Long) -> Unit, failed: (error: String) -> Unit)


    fun scanCode(requestParams: String)
    fun triggerBackPressed(requestParams: String)

    fun openMapApp(requestParams: String): String

    fun locationMapSelect(requestParams: String): String
    fun imageBrowser(requestParams: String)
    fun download(requestParams: String)
    /**
     * playAudio, startRecord and stopRecord all return Any? rather than a String.
     */
    fun playAudio(requestParams: String): Any?
    fun setLeadingAction(requestParams: String)
    fun playVideo(requestParams: String)
    fun showKeyboard(requestParams: String)
    fun initMessagePush(requestParams: String)
}
