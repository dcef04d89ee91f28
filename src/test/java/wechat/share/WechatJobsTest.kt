/*
 * Exercises the app's WeChat jobs under Robolectric, with WeChat made to look installed.
 * installWeChatPackage registers a package signed with the signature string the SDK holds, and
 * WeChatProvider records every query the SDK sends to WeChat's provider authority. Outgoing
 * requests are read back either from the next started activity intent addressed to the WeChat
 * package or from the provider's recorded queries. Incoming ones are built by fromWeChat as the
 * intents WeChat would start the app's entry activities with. Every test installs WeChat first,
 * except the one checking that nothing is sent without it.
 */
package wechat.share

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.braranor.wxpay.WxPlugin
import com.ixmeto.xsyx_enterprise_intelligence.R
import com.ixmeto.xsyx_enterprise_intelligence.wxapi.WXEntryActivity
import com.ixmeto.xsyx_enterprise_intelligence.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import net.sourceforge.simcpux.ShowFromWXActivity
import net.sourceforge.simcpux.wxapi.GetFromWXActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import com.tencent.mm.opensdk.channel.a.a as WxChecksum

/** WeChat's package as a phone has it, signed with WeChat's certificate. */
fun installWeChatPackage(app: Application) {
  // Reads the SDK's own expected signature by reflection from a private static field, so the
  // installed package carries the same string the SDK holds.
  val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
    .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
  shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = "com.tencent.mm"
    signatures = arrayOf(Signature(signature))
    applicationInfo = ApplicationInfo().apply {
      packageName = "com.tencent.mm"
      metaData = Bundle().apply {
        // Announces the SDK version the test builds against and the pay entry class; the pay test
        // expects the intent to go to that class.
        putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT)
        putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
      }
    }
  })
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WechatJobsTest {

  private val app: Application = ApplicationProvider.getApplicationContext()

  /** WeChat's content provider, there when WeChat is installed: keeps what the SDK asks of it. */
  class WeChatProvider : ContentProvider() {
    override fun onCreate() = true
    // Returns no cursor and records the last path segment with the selection arguments, which is
    // how SDK requests such as launchWXMiniprogram become visible to the tests.
    override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
      null.also { queries += uri.lastPathSegment to args?.toList() }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, args: Array<String>?) = 0

    // Kept in the companion because Robolectric creates the provider instance; installWeChat
    // clears it.
    companion object { val queries = mutableListOf<Pair<String?, List<String>?>>() }
  }

  /** WeChat as a phone has it: its package and its provider. */
  private fun installWeChat() {
    installWeChatPackage(app)
    // Registered under the authority the SDK queries. The record is then cleared, because the
    // static list would otherwise still hold queries from earlier tests.
    Robolectric.setupContentProvider(WeChatProvider::class.java, "com.tencent.mm.sdk.comm.provider")
    WeChatProvider.queries.clear()
  }

  /** The next activity intent that went to WeChat, or null. */
  private fun sentToWeChat(): Intent? {
    // Drains the started-activity queue, skipping intents for other packages, until it finds one
    // for com.tencent.mm or the queue is empty.
    while (true) {
      val intent = shadowOf(app).nextStartedActivity ?: return null
      if (intent.component?.packageName == "com.tencent.mm") return intent
    }
  }

  /** An intent as WeChat starts the app's entry activity with it. */
  private fun fromWeChat(activity: Class<out Activity>, fill: Bundle.() -> Unit): Intent {
    // Wraps the message bundle from fill with the token, content, SDK version and sender package.
    // The checksum is computed from these same content, version and package values, so they have
    // to change together.
    val content = "weixin://sendresp"
    return Intent(app, activity).putExtras(Bundle().apply(fill))
      .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
      .putExtra("_mmessage_content", content)
      .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
      .putExtra("_mmessage_appPackage", "com.tencent.mm")
      .putExtra("_mmessage_checksum", WxChecksum.a(content, Build.SDK_INT, "com.tencent.mm"))
  }

  @Test
  fun shareTextReachesWeChat() {
    installWeChat()
    WechatSender().shareText(app, "你好", 1)
    val req = SendMessageToWX.Req(sentToWeChat()!!.extras)
    // The request is expected to carry a transaction beginning with its message type and the scene
    // passed as the third argument.
    assertTrue(req.transaction.startsWith("text"))
    assertEquals(1, req.scene)
    assertEquals("你好", (req.message.mediaObject as WXTextObject).text)
  }

  @Test
  fun shareImageSendsTheImageNotItsPath() {
    installWeChat()
    val file = File(app.cacheDir, "share.png")
    // A 300x200 PNG written to the cache, so the share has a real file. The request must carry the
    // image bytes and a thumbnail, not the path.
    file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    WxPlugin().sendShareRequestImage(app, file.path, 0)
    val req = SendMessageToWX.Req(sentToWeChat()!!.extras)
    assertTrue(req.transaction.startsWith("img"))
    assertTrue((req.message.mediaObject as WXImageObject).imageData.isNotEmpty())
    assertTrue(req.message.thumbData.isNotEmpty())
  }

  @Test
  fun shareWebpageWithThumbnail() {
    installWeChat()
    // A 120x120 bitmap that becomes the thumbnail bytes checked below.
    WechatSender().shareWebpage(app, "标题", "描述", "https://page.example/a", 0,
      Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888))
    val req = SendMessageToWX.Req(sentToWeChat()!!.extras)
    assertTrue(req.transaction.startsWith("webpage"))
    assertEquals("https://page.example/a", (req.message.mediaObject as WXWebpageObject).webpageUrl)
    assertEquals("标题", req.message.title)
    assertTrue(req.message.thumbData.isNotEmpty())
  }

  @Test
  fun launchMiniProgramAsksWeChat() {
    installWeChat()
    WechatSender().launchMiniProgram(app, "gh_123", "pages/index", 0)
    // The launch is read from the provider's record rather than from a started intent. Its first
    // four arguments are the app id, the mini program's user name, its path and the type 0.
    val args = WeChatProvider.queries.last { it.first == "launchWXMiniprogram" }.second!!
    assertEquals(listOf("YOUR_WECHAT_APP_ID", "gh_123", "pages/index", "0"), args.take(4))
  }

  @Test
  fun payThroughPayMiniProgram() {
    installWeChat()
    // The order map turns into query parameters of the pay page path. tradeClientType=ANDROID sits
    // between userId and ticketExp, as the assertion spells out.
    WechatSender().launchPayMiniProgram(app, mapOf("orderId" to "o1", "userId" to "u1", "ticketExp" to "60"), "gh_pay")
    val args = WeChatProvider.queries.last { it.first == "launchWXMiniprogram" }.second!!
    assertEquals("gh_pay", args[1])
    assertEquals("pages/order/apppay/apppay?orderId=o1&userId=u1&tradeClientType=ANDROID&ticketExp=60", args[2])
  }

  @Test
  fun wxPayRequestReachesWeChat() {
    installWeChat()
    // No package value is passed; the request is expected to carry the fixed Sign=WXPay.
    WechatSender().sendPayRequest(app, mapOf("partnerId" to "p1", "prepayId" to "wx01", "nonceStr" to "n1",
      "timeStamp" to "1700000000", "sign" to "s1"))
    val intent = sentToWeChat()!!
    // The pay entry class declared in the package metadata.
    assertEquals("com.tencent.mm.plugin.base.stub.WXPayEntryActivity", intent.component!!.className)
    val req = PayReq().apply { fromBundle(intent.extras) }
    assertEquals("p1", req.partnerId)
    assertEquals("wx01", req.prepayId)
    assertEquals("Sign=WXPay", req.packageValue)
    assertEquals("s1", req.sign)
  }

  @Test
  fun weChatAbsentGetsNothing() {
    // Without installWeChat there is no WeChat package, so no intent may be sent.
    WechatSender().shareText(app, "你好", 0)
    assertNull(sentToWeChat())
  }

  @Test
  fun payResultClosesThePayEntryActivity() {
    installWeChat()
    // A successful pay response wrapped the way WeChat delivers it. The entry activity must finish
    // itself during onCreate.
    val intent = fromWeChat(WXPayEntryActivity::class.java) { PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }.toBundle(this) }
    assertTrue(Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).create().get().isFinishing)
  }

  @Test
  fun showMessageFromWeChatIsShown() {
    installWeChat()
    // A show-message request with extension info. WXEntryActivity forwards it to
    // ShowFromWXActivity, whose intent is taken from the started-activity queue and created by
    // hand, because Robolectric does not launch started activities.
    val intent = fromWeChat(WXEntryActivity::class.java) {
      ShowMessageFromWX.Req().apply {
        message = WXMediaMessage(WXAppExtendObject().apply { extInfo = "ext-1" }).apply { title = "来自微信"; description = "d" }
      }.toBundle(this)
    }
    Robolectric.buildActivity(WXEntryActivity::class.java, intent).create()
    val show = Robolectric.buildActivity(ShowFromWXActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
    assertEquals("来自微信", show.findViewById<TextView>(R.id.tv_show_from_wx_title).text.toString())
    assertTrue(show.findViewById<TextView>(R.id.tv_show_from_wx_message).text.contains("extInfo: ext-1"))
  }

  @Test
  fun getMessageFromWeChatIsAnswered() {
    installWeChat()
    // A get-message request with transaction get-1. The text typed into GetFromWXActivity must go
    // back to WeChat under that same transaction.
    val intent = fromWeChat(WXEntryActivity::class.java) { GetMessageFromWX.Req().apply { transaction = "get-1" }.toBundle(this) }
    Robolectric.buildActivity(WXEntryActivity::class.java, intent).create()
    val get = Robolectric.buildActivity(GetFromWXActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
    get.findViewById<EditText>(R.id.et_get_from_wx_text).setText("回复")
    // Clicking send starts the response intent that is read back below.
    get.findViewById<android.view.View>(R.id.btn_get_from_wx_send).performClick()
    val resp = GetMessageFromWX.Resp(sentToWeChat()!!.extras)
    assertEquals("get-1", resp.transaction)
    assertEquals("回复", (resp.message.mediaObject as WXTextObject).text)
  }
}
