/*
 * Gives registration names as internal aliases. Each val refers to an existing object in this
 * package, and each typealias names an existing type. Registering a val alias therefore registers
 * that same object, while a typealias is constructed or implemented just like its target.
 */
package com.ixmeto.mixture.comm

// AppApplication 注册时使用的名称，指向本包中已有的实现

// Flutter 方法通道 xs.flutter.io/duplex_communication
internal val FetchLoginInfoAction = UserInfoChannelHandler
internal val GetHostWhiteListAction = WhiteHostListHandler
internal val AddHostWhiteAction = AddWhiteHostHandler
internal val RemoveHostWhiteAction = RemoveWhiteHostHandler
internal val LoginNotifyAction = LoginSuccessHandler
internal val SignOutNotifyAction = LogoutHandler
internal val RefreshUserInfoAction = RefreshUserInfoHandler
internal val FetchGlobalEnvironmentAction = FetchGlobalEnvironmentHandler
internal val SaveGlobalEnvironmentAction = SaveGlobalEnvironmentHandler
internal val SetValueAction = PutSpValueHandler
internal val FetchGrayParamAction = GrayParamChannelHandler
internal val CheckNewVersionFromLocalAction = NewVersionChannelHandler
internal val SyncBaseUrlAction = SyncFlutterEnvHandler
internal val FetchBaseUrlAction = BaseUrlChannelHandler
internal val SyncUnreadMessageCountAction = SyncUnreadMessageHandler
internal val SwitchShowLogFloatAction = LogFloatChannelHandler
internal val UploadLogAction = EmptyChannelHandler
internal val GetIfShowLogFloatAction = GetLogFloatHandler
internal val SaveRequestKeyAction = SetRequestKeyHandler
internal val GetRequestKeyAction = GetRequestKeyHandler
internal val GetChannelAction = MainTabHandler

// 录音、拨号的权限回调与 Flutter 回复
internal typealias PlayAudioResultHandler = PlayAudioResult
/**
 * In each permission pair, the typealias names a class to instantiate, while the Denied val names
 * a single shared object.
 */
internal typealias StartRecordPermissionHandler = StartRecordAction
internal val StartRecordDeniedHandler = RequestRecordPermissionToast
internal typealias StopRecordResultHandler = StopRecordResult
internal typealias CallGartaRelPermissionHandler = CallGartaRelAction
internal val CallGartaRelDeniedHandler = ShowRecordPermissionToast

// 离线包、页面路由、X5、网页缓存的初始化
internal val OfflineUpdateInit = UpdateUrlProvider
internal val GrayParamProvider = UserDataMapProvider
internal val OfflinePkgSaveInit = EnvNameProvider
internal val HtmlRebuildInit = InjectedBaseUrlScriptProvider
internal val HtmlRebuildFailHandler = RequestKeyScriptProvider
internal val FlutterInitFunc = FlutterPageOpener
/**
 * These three are typealiases, so callers create or subclass them exactly as they would the target
 * types.
 */
internal typealias QbSdkCallback = QbSdkInitCallback
internal typealias CacheWebViewListener = CacheWebViewInterceptor
internal typealias FlutterSpecialActions = UserInfoNativeAction
