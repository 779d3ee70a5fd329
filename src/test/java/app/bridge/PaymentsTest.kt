/*
 * Checks the WeChat Pay, WeChat share and Alipay bridges from the Flutter call to the reply map.
 * Calls go over MainActivity's messenger, WeChat answers come back through the OpenSDK's message
 * path into the app's entry activities, and Alipay answers come from the PayTask and OpenAuthTask
 * fakes. call keeps idling the main looper, with short sleeps, until the reply arrives, while
 * direct invokes a handler on any context without the messenger. reset puts both Alipay fakes back
 * to the 4000 answer after tests that change them.
 */
package app.bridge

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import callback.PayCallback
import com.alipay.sdk.app.OpenAuthTask
import com.alipay.sdk.app.PayTask
import com.elvivan.lytq.tq.acts.MainActivity
import com.elvivan.lytq.tq.acts.wxapi.WXEntryActivity
import com.elvivan.lytq.tq.acts.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wechatpay.WechatPay
import wechatshare.WechatShare

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A complete web share request; tests build bad variants by removing or replacing its keys.
     */
    private val web = mapOf("appId" to "wx1", "shareType" to "web", "url" to "https://e.com/a", "title" to "t", "scene" to 1)

    @After
    fun reset() {
        PayTask.answer = "4000"
        OpenAuthTask.answer = 4000
    }

    private fun call(channel: String, method: String, args: Map<String, Any?>?): BinaryMessenger.Reply {
        val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger.send("com.elvivan.flutter/$channel", method, args)
        // Up to 100 rounds of a 5 ms sleep and a looper idle, about half a second; the reply is
        // returned whether or not it arrived.
        repeat(100) { if (!reply.replied) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle() } }
        return reply
    }

    /**
     * The handler fills the reply through onMethodCall, so handlers built on a plain application
     * context can be tested.
     */
    private fun direct(handler: MethodChannel.MethodCallHandler, method: String, args: Map<String, Any?>) =
        BinaryMessenger.Reply().also { handler.onMethodCall(MethodCall(method, args), it) }

    /**
     * Reads resultCode from a map reply; a non-map value throws ClassCastException.
     */
    private fun code(reply: BinaryMessenger.Reply) = (reply.value as Map<*, *>)["resultCode"]

    /** WeChat answers through the OpenSDK's message channel, which starts the app's entry activity. */
    private fun answerFromWechat(entry: Class<out Activity>, resp: BaseResp) {
        var sent: Intent? = null
        // Plays WeChat's side: it records the intent the OpenSDK builds instead of starting it.
        val wechat = object : ContextWrapper(app) { override fun startActivity(intent: Intent) { sent = intent } }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = entry.name
            launchMode = 0 // a plain startActivity, which the wrapper catches
            // toBundle writes the response into the extras the entry activity reads back.
            bundle = Bundle().also { resp.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        // Creating the entry activity with the recorded intent delivers resp to whichever callback
        // is waiting.
        Robolectric.buildActivity(entry, sent).create()
    }

    @Test
    fun wechatPayAndH5Pay() {
        // No WeChat here: the OpenSDK refuses the send, reported with its ERR_SENT_FAILED.
        val pay = call("wechat_pay", "pay", mapOf("appId" to "wx1", "partnerId" to "p", "prepayId" to "pp",
            "packageValue" to "Sign=WXPay", "nonceStr" to "n", "timestamp" to "1", "sign" to "s"))
        assertEquals(BaseResp.ErrCode.ERR_SENT_FAILED, code(pay))
        // After the failed send, no pay callback is left waiting for a later answer.
        assertEquals(null, WechatPay.callback)

        val url = "https://wx.tenpay.com/checkmweb?prepay_id=1"
        val h5 = call("wechat_pay", "h5Pay", mapOf("mwebUrl" to url))
        // h5Pay opens the page for a result and holds its reply until that result comes back.
        val page = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW to url, page.intent.action to page.intent.dataString)
        assertFalse(h5.replied)
        activity.activityResultRegistry.dispatchResult(page.requestCode, Activity.RESULT_OK, null)
        // RESULT_OK gives resultCode 0.
        assertEquals(mapOf("resultCode" to 0), h5.value)
        // The page is answered once: a late second result changes nothing.
        activity.activityResultRegistry.dispatchResult(page.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(mapOf("resultCode" to 0), h5.value)
    }

    @Test
    fun wechatAnswersReachTheWaitingCallbackOnce() {
        val got = mutableListOf<String>()
        // One object records both pay and share outcomes, so their order can be checked in a
        // single list.
        val recorder = object : PayCallback, ShareCallback {
            override fun onSuccess(bundle: Bundle?) { got += "paid" }
            override fun onSuccess() { got += "shared" }
            override fun onError(code: Int, message: String?) { got += "$code $message" }
            override fun onCancel() { got += "cancel" }
        }
        // For errCodes 0, -2 and -1 the callbacks are set once and each answer is sent twice;
        // onResp clears the callback, so each second copy is dropped.
        for (err in listOf(0, -2, -1)) {
            WechatPay.callback = recorder
            WechatShare.callback = recorder
            repeat(2) {
                answerFromWechat(WXPayEntryActivity::class.java, PayResp().apply { errCode = err; errStr = "denied" })
                answerFromWechat(WXEntryActivity::class.java, SendMessageToWX.Resp().apply { errCode = err; errStr = "denied" })
            }
        }
        // Two entries per code, pay before share: success splits into paid and shared, while
        // cancel and error read the same for both.
        assertEquals(listOf("paid", "shared", "cancel", "cancel", "-1 denied", "-1 denied"), got)
    }

    @Test
    fun wechatShareWebAndImage() {
        // No WeChat here: the send fails with WechatShare's own code, and the share is no longer in progress.
        assertEquals(mapOf("resultCode" to WechatShare.SEND_FAILED_CODE, "message" to "微信分享发送失败，请确认已安装微信"),
            call("wechat_share", "share", web).value)
        // A one-byte image also passes the checks and fails only at the send.
        assertEquals(WechatShare.SEND_FAILED_CODE,
            code(call("wechat_share", "share", mapOf("appId" to "wx1", "shareType" to "image", "imageData" to byteArrayOf(1)))))
        assertEquals(null, WechatShare.callback)
    }

    @Test
    fun shareChecksItsArguments() {
        // A missing appId gives 1003, while a missing url, an unknown shareType or empty imageData
        // give 1002.
        assertEquals(1003, code(call("wechat_share", "share", web - "appId")))
        assertEquals(1002, code(call("wechat_share", "share", web - "url")))
        assertEquals(1002, code(call("wechat_share", "share", web + ("shareType" to "video"))))
        assertEquals(1002, code(call("wechat_share", "share", web + mapOf("shareType" to "image", "imageData" to ByteArray(0)))))
    }

    @Test
    fun callsNeedAnActivity() {
        // Handlers built on the application context have no activity: pay and sign reply -1, and
        // share replies 1006.
        assertEquals(-1, code(direct(WechatPayHandler(app), "pay", emptyMap())))
        assertEquals(-1, code(direct(AlipayHandler(app), "pay", emptyMap())))
        assertEquals(-1, code(direct(AlipayHandler(app), "sign", emptyMap())))
        assertEquals(1006, code(direct(ShareHandler(app), "share", web)))
        // A plain Activity is not a ComponentActivity, so h5Pay cannot register for a page result
        // on it.
        val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(mapOf("resultCode" to -1, "message" to "Activity 不可用 (需 ComponentActivity)"),
            direct(WechatPayHandler(plain), "h5Pay", mapOf("mwebUrl" to "https://e.com")).value)
        assertEquals(mapOf("resultCode" to -1, "message" to "mwebUrl 为空"), call("wechat_pay", "h5Pay", mapOf("mwebUrl" to "")).value)
    }

    @Test
    fun alipayPayAndSignAnswerUnpaid() {
        // The fakes' default 4000 reads as an unpaid order.
        assertEquals(mapOf("resultCode" to 4000, "message" to "订单支付失败"), call("alipay", "pay", mapOf("orderInfo" to "o")).value)
        assertEquals(4000, code(call("alipay", "sign", mapOf("orderInfo" to "o", "scheme" to "s"))))
    }

    @Test
    fun alipayStatuses() {
        // 9000 is success with no message, 6001 maps to the cancel code -2, and 6002 keeps its own
        // code with a network message.
        for ((status, want) in listOf("9000" to mapOf("resultCode" to 0), "6001" to mapOf("resultCode" to -2, "message" to "用户取消"),
                "6002" to mapOf("resultCode" to 6002, "message" to "网络连接出错"))) {
            PayTask.answer = status
            assertEquals(want, call("alipay", "pay", mapOf("orderInfo" to "o")).value)
        }
        OpenAuthTask.answer = 9000
        assertEquals(mapOf("resultCode" to 0), call("alipay", "sign", mapOf("orderInfo" to "o")).value)
        // Any other status fails with its own code.
        OpenAuthTask.answer = 6001
        // Unlike pay, sign does not map 6001 to cancel; it keeps the code with a generic failure
        // message.
        assertEquals(mapOf("resultCode" to 6001, "message" to "支付失败"), call("alipay", "sign", mapOf("orderInfo" to "o")).value)
    }
}
