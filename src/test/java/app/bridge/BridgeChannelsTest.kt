/*
 * Drives each native bridge channel of MainActivity's Flutter engine through its binary messenger
 * under Robolectric. The first group has one test per handler job; the second checks each
 * handler's argument rules and fallbacks. Every call goes through call, which sends a method call
 * and then idles the main looper so work the handler posts has run before the reply is read; value
 * also requires a plain success. Messages the native side sends back to Dart are read from the
 * messenger's pushed list. launch clears the deep link statics before the activity starts, and
 * reset puts the SDK fakes back and removes any security manager, so tests do not see each other's
 * state.
 */
package app.bridge

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import com.bytedance.ads.convert.BDConvert
import com.bytedance.hume.readapk.HumeSDK
import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.elvivan.flutter_bridge.RingNativeChannelHandler
import com.elvivan.flutter_bridge.activity.CSServiceIMActivity
import com.elvivan.lytq.tq.acts.MainActivity
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFOptions
import com.qq.gdt.action.GDTAction
import io.flutter.plugin.common.BinaryMessenger
import oaid.OaidHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unicorn.UnicornEventHandler
import java.io.File
import java.io.FileOutputStream
import java.security.Permission
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BridgeChannelsTest {
    /**
     * deepLinkIsCachedOnceThenPushed replaces this with a controller launched from a deep link,
     * and every getter below reads through it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Re-read on every access, so after a relaunch every later call goes to the new activity's
     * engine.
     */
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * The one-key login singleton; tests set its canned phoneInfoResult and loginAuthResult, and
     * reset restores them.
     */
    private val login = OneKeyLoginManager.getInstance()
    /**
     * The encoded routePath %2Fa decodes to /a, the same route the shortcut test builds.
     */
    private val link = "elvivan://com.elvivan.lytq.tq.acts/push?routePath=%2Fa"

    @Before
    fun start() {
        // A null intent starts the activity with no deep link to cache.
        controller = launch(null)
    }

    /** Starts MainActivity as in a fresh process: no deep link channel registered or link cached yet. */
    private fun launch(intent: Intent?): ActivityController<MainActivity> {
        for (name in listOf("deepLinkChannel", "pendingLink")) {
            // Both fields are private statics of BridgeChannels, so they are made accessible and
            // set to null on the class itself, which is why the receiver is null.
            BridgeChannels::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // setup() runs create, start and resume, so the engine and its channels exist before any
        // test sends a call.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @After
    fun reset() {
        // Each SDK fake keeps static state, so it goes back to its no-device, unconfigured values;
        // the Unicorn config with an empty key undoes initUnicorn.
        OaidHelper.deviceOaid = null
        HumeSDK.channel = null
        login.phoneInfoResult = OneKeyLoginManager.UNAVAILABLE to OneKeyLoginManager.NO_CARRIER
        login.loginAuthResult = login.phoneInfoResult
        Unicorn.config(activity, "", YSFOptions(), ServiceImHandler.EmptyImageLoader())
        // Removes the manager that appExitFinishesActivitiesThenExitsAfter300ms installs, so no
        // later test inherits its exit check.
        System.setSecurityManager(null)
    }

    /**
     * Idling after the send lets work the handler posts run before the reply is inspected; null
     * args sends a call with no arguments.
     */
    private fun call(channel: String, method: String, args: Map<String, Any?>? = null): BinaryMessenger.Reply =
        messenger.send(channel, method, args).also { looper.idle() }

    /**
     * Fails unless the handler replied with neither an error nor notImplemented, then returns the
     * reply's value.
     */
    private fun value(channel: String, method: String, args: Map<String, Any?>? = null): Any? =
        call(channel, method, args).also { assertTrue(it.replied && it.errorCode == null && !it.notImplemented) }.value

    /**
     * Pushes to Dart with the given method name, in the order they were sent.
     */
    private fun pushes(method: String) = messenger.pushed.filter { it.method == method }

    private fun channel() = value("com.elvivan.centerservice/channel", "getChannel")

    /** An installed APK whose zip comment is [comment]. */
    private fun apk(comment: String) {
        // The file holds one empty AndroidManifest.xml entry; pointing sourceDir at it makes
        // getChannel read this comment as the installed APK's.
        val file = File.createTempFile("base", ".apk").apply { deleteOnExit() }
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.closeEntry()
            // The zip comment sits in the end of central directory record, which stays readable
            // without opening any entry.
            zip.setComment(comment)
        }
        activity.applicationInfo.sourceDir = file.path
    }

    /**
     * Counts views under view whose tag equals tag, recursing through every ViewGroup; for
     * example, one tagged button nested two levels deep under the decor view gives 1.
     */
    private fun tagged(tag: String, view: View = activity.window.decorView): Int =
        (if (view.tag == tag) 1 else 0) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { tagged(tag, g.getChildAt(it)) } } ?: 0)

    // ── one test per job ──

    @Test
    fun deviceIdGivesOaidAndAndroidId() {
        OaidHelper.deviceOaid = "oaid-1"
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "aid-1")
        // When the live sources hold non-empty values, those values come back unchanged.
        assertEquals("oaid-1", value(DeviceIdHandler.CHANNEL_NAME, "getOaid"))
        assertEquals("aid-1", value(DeviceIdHandler.CHANNEL_NAME, "getAndroidId"))
    }

    @Test
    fun userAgentIsWebViewDefault() {
        val ua = value(UserAgentHandler.CHANNEL, "getUserAgent") as String
        // The handler's agent must match the WebView default for this context, and it must not be
        // blank.
        assertTrue(ua.isNotEmpty())
        assertEquals(WebSettings.getDefaultUserAgent(activity), ua)
    }

    @Test
    fun channelIsReadFromApk() {
        // The channel line follows other text, so the reader has to find the line rather than take
        // the whole comment.
        apk("signed\nchannel=huawei")
        assertEquals("huawei", channel())
    }

    @Test
    fun recordInfoComesFromStrings() {
        // Both values are fixed string resources, compared exactly.
        assertEquals(mapOf("company" to "天气应用运营公司", "recordNum" to "ICP备00000000号"),
            value(RecordInfoHandler.CHANNEL_NAME, "getRecordInfo"))
    }

    @Test
    fun convertSdkGetsStoredIds() {
        // The ids come from DeviceIdStore; OaidHelper and Settings hold nothing in this test.
        DeviceIdStore.saveOaid(activity, "o1")
        DeviceIdStore.saveAndroidId(activity, "a1")
        // On success initSdk replies null, and the config it built is then read from the BDConvert
        // fake.
        assertNull(value(ConvertSdkHandler.CHANNEL_NAME, "initSdk"))
        val config = BDConvert.config!!
        // The SDK's own OAID collection is off, so the OAID reaches it only through the custom
        // callback.
        assertFalse(config.enableOAID)
        assertEquals("o1", config.customOaidCallback!!.get())
        assertEquals("a1", config.customAndroidIDCallback!!.get())
    }

    @Test
    fun gdtStartsAndLogsStartApp() {
        // Both ids are present and non-empty, so init succeeds with a null reply.
        assertNull(value(GdtInitHandler.CHANNEL, "initSdk", mapOf("userActionSetId" to "111", "secretKey" to "s")))
        assertEquals("111", GDTAction.userActionSetId)
        assertTrue(GDTAction.started)
        // Cleared so the next check sees only what logActionStartApp logs, not anything logged
        // earlier.
        GDTAction.loggedActions.clear()
        value(GdtInitHandler.CHANNEL, "logActionStartApp")
        assertEquals(listOf("START_APP"), GDTAction.loggedActions)
    }

    @Test
    fun oneKeyLoginInitPreLoginAndAuth() {
        val ch = OneKeyLoginHandler.CHANNEL_NAME
        assertEquals(mapOf("code" to 1022, "msg" to "initialised"), value(ch, "initSdk", mapOf("appId" to "app1")))
        assertEquals(true, value(ch, "preLogin"))
        // init's 1022 and preLogin each fetch the phone info; no carrier here, so both fail.
        val failed = mapOf("code" to OneKeyLoginManager.UNAVAILABLE, "result" to OneKeyLoginManager.NO_CARRIER)
        // Two pushes, one per phone info fetch, each carrying the UNAVAILABLE and NO_CARRIER pair
        // that reset leaves in the fake.
        assertEquals(listOf(failed, failed), pushes("onPreLoginResult").map { it.arguments })
        // Because the code is not 1000, loginAuth replies with the same failure map and no token
        // key.
        assertEquals(failed, value(ch, "loginAuth"))
    }

    @Test
    fun shortcutLinkOpensMainActivityAndReachesDart() {
        // routeParamId id=7&x&=3 keeps only well-formed pairs: x has no '=' and =3 has an empty
        // key, so only id=7 reaches the URI.
        val args = mapOf("id" to "s1", "label" to "L", "routePath" to "/a", "routeParamId" to "id=7&x&=3")
        assertEquals(true, value(ShortcutChannelHandler.CHANNEL, "createShortcut", args))
        val shortcut = activity.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single()
        // The route is encoded as %2Fa, and isUninstall=1 comes before the kept parameters.
        val uri = "elvivan://com.elvivan.lytq.tq.acts/push?routePath=%2Fa&isUninstall=1&id=7"
        assertEquals(uri, shortcut.intent!!.data!!.toString())
        // Through the manifest, the shortcut's intent must actually resolve to MainActivity, not
        // merely name it.
        val resolved = activity.packageManager.resolveActivity(shortcut.intent!!, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, resolved.name)
        // Delivering the intent to the running activity pushes its URI to Dart once, as
        // onDeepLink.
        controller.newIntent(shortcut.intent)
        assertEquals(listOf(uri), pushes("onDeepLink").map { it.arguments })
    }

    @Test
    fun serviceImInitAndStart() {
        assertEquals(true, value(ServiceImHandler.CHANNEL_NAME, "initUnicorn", mapOf("appKey" to "k1")))
        // initUnicorn leaves its options on the Unicorn fake, where the notification entrance and
        // event factory can be inspected.
        val options = Unicorn.options!!
        assertEquals(CSServiceIMActivity::class.java, options.statusBarNotificationConfig!!.notificationEntrance)
        val factory = options.sdkEvents!!.eventProcessFactory!!
        // The factory is selective: event 5 gets a UnicornEventHandler and event 4 gets none.
        assertTrue(factory.eventOf(5) is UnicornEventHandler)
        assertNull(factory.eventOf(4))

        assertNull(value(ServiceImHandler.CHANNEL_NAME, "startServiceIm", mapOf("serviceGroup" to "g1", "userId" to "u1")))
        // The user is set before the chat screen opens, while the group reaches Unicorn only when
        // that screen is created below.
        assertEquals("u1", Unicorn.userInfo!!.userId)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CSServiceIMActivity::class.java.name, started.component!!.className)
        // With SINGLE_TOP, a second start reuses a chat screen already on top instead of stacking
        // another.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        Robolectric.buildActivity(CSServiceIMActivity::class.java, started).setup()
        assertEquals("g1", Unicorn.conversationGroup)
    }

    @Test
    fun marketCommentFallsBackToGenericMarket() {
        assertEquals(true, value(MarketCommentHandler.CHANNEL_NAME, "openMarketComment"))
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun ringNativeHandlerIsRegistered() {
        // The handler map is private in the messenger, so reflection reads it to check the
        // registered object's type.
        val handlers = BinaryMessenger::class.java.getDeclaredField("handlers").apply { isAccessible = true }
        assertTrue((handlers.get(messenger) as Map<*, *>)["com.elvivan.flutter/ring_native"] is RingNativeChannelHandler)
        assertTrue(call("com.elvivan.flutter/ring_native", "play").notImplemented)
    }

    @Test
    fun secureFlagIsSetAndCleared() {
        // A local helper that re-reads the window flags on every call.
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        value(SecureWindowHandler.CHANNEL_NAME, "setSecureFlag", mapOf("secure" to true))
        assertTrue(secure())
        // An empty map counts as secure false and clears FLAG_SECURE.
        value(SecureWindowHandler.CHANNEL_NAME, "setSecureFlag", emptyMap())
        assertFalse(secure())
    }

    @Test
    fun sloganAttachesOnceAndDetaches() {
        assertEquals(true, value(SplashSloganHandler.CHANNEL, "attach", mapOf("sloganAssetPath" to "missing.png")))
        assertEquals(true, value(SplashSloganHandler.CHANNEL, "attach", emptyMap()))
        // The missing asset leaves the band alone; the second attach adds nothing.
        assertEquals(1, tagged(SplashSloganHandler.BAND_TAG))
        assertEquals(0, tagged(SplashSloganHandler.IMAGE_TAG))
        // detach removes the band, leaving no view with that tag.
        value(SplashSloganHandler.CHANNEL, "detach")
        assertEquals(0, tagged(SplashSloganHandler.BAND_TAG))
    }

    @Test
    fun skipButtonTapPushesOnSkipOnce() {
        assertEquals(true, value(SkipButtonHandler.CHANNEL, "attach"))
        // A second attach still replies true but adds no second button.
        assertEquals(true, value(SkipButtonHandler.CHANNEL, "attach"))
        assertEquals(1, tagged(SkipButtonHandler.SKIP_TAG))
        val button = activity.window.decorView.findViewWithTag<View>(SkipButtonHandler.SKIP_TAG)
        // The parent is kept before the click, because the click removes the button from it.
        val content = button.parent as View
        button.performClick()
        assertEquals(1, pushes("onSkip").size)
        assertEquals(0, tagged(SkipButtonHandler.SKIP_TAG))

        // The content view fades over 100 ms; idling 200 ms lets the fade finish with alpha at
        // exactly 0.
        value(SkipButtonHandler.CHANNEL, "dismissAdSmoothly", mapOf("durationMs" to 100))
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(0f, content.alpha)
    }

    @Test
    fun appExitFinishesActivitiesThenExitsAfter300ms() {
        // This manager turns System.exit into a SecurityException, so the test sees the exit
        // instead of the JVM ending; every other permission check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        assertNull(value(AppExitHandler.CHANNEL, "exitApp"))
        assertTrue(activity.isFinishing)
        // Nothing exits at 299 ms; one more millisecond reaches 300 ms, and the posted exit throws
        // out of the looper.
        looper.idleFor(Duration.ofMillis(299))
        assertThrows(SecurityException::class.java) { looper.idleFor(Duration.ofMillis(1)) }
    }

    @Test
    fun deepLinkIsCachedOnceThenPushed() {
        // Relaunching with a VIEW intent after launch cleared the statics makes this link the
        // initial one.
        controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(link, value(BridgeChannels.DEEP_LINK_CHANNEL, "getInitialLink"))
        // The initial link is handed out only once; a second read gets null.
        assertNull(value(BridgeChannels.DEEP_LINK_CHANNEL, "getInitialLink"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$link&b=1")))
        // A MAIN intent has no link, so nothing is pushed for it.
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(listOf("$link&b=1"), pushes("onDeepLink").map { it.arguments })
    }

    // ── the rules the handlers check ──

    @Test
    fun deviceIdsFallBackToTheCache() {
        // With no live OAID or ANDROID_ID and nothing cached, both come back as empty strings.
        assertEquals("", value(DeviceIdHandler.CHANNEL_NAME, "getOaid"))
        assertEquals("", value(DeviceIdHandler.CHANNEL_NAME, "getAndroidId"))
        OaidHelper.deviceOaid = "oaid-1"
        // These reads succeed and cache the ids that the fallbacks below return.
        value(DeviceIdHandler.CHANNEL_NAME, "getOaid")
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "aid-1")
        value(DeviceIdHandler.CHANNEL_NAME, "getAndroidId")
        // An empty OAID, an identifier service error and an empty ANDROID_ID keep the cached ids.
        OaidHelper.deviceOaid = ""
        assertEquals("oaid-1", value(DeviceIdHandler.CHANNEL_NAME, "getOaid"))
        OaidHelper.deviceOaid = null
        assertEquals("oaid-1", value(DeviceIdHandler.CHANNEL_NAME, "getOaid"))
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "")
        assertEquals("aid-1", value(DeviceIdHandler.CHANNEL_NAME, "getAndroidId"))
    }

    @Test
    fun channelOrderAndFallbacks() {
        // The manifest's CHANNEL is "null" and this APK has no channel: default.
        assertEquals("default", channel())
        // An empty channel= value counts as absent, so the default stays.
        apk("channel=")
        assertEquals("default", channel())
        HumeSDK.channel = "hume1"
        // A plain APK channel such as vivo wins over the Hume channel.
        apk("channel=vivo")
        assertEquals("vivo", channel())
        // douyin_new is the APK value that yields to a Hume channel; once HumeSDK.channel is
        // cleared, the APK value is used again.
        apk("channel=douyin_new")
        assertEquals("hume1", channel())
        HumeSDK.channel = null
        assertEquals("douyin_new", channel())
        // A CHANNEL meta-data value other than "null" wins over the APK comment.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData.putString("CHANNEL", "xiaomi")
        assertEquals("xiaomi", channel())
    }

    @Test
    fun gdtRejectsEmptyIds() {
        // A missing userActionSetId and an empty secretKey are each rejected with INVALID_ARGS.
        for (args in listOf(mapOf("secretKey" to "s"), mapOf("userActionSetId" to "222", "secretKey" to ""))) {
            assertEquals("INVALID_ARGS", call(GdtInitHandler.CHANNEL, "initSdk", args).errorCode)
        }
        // A rejected call must not have passed id 222 on to GDTAction.
        assertFalse(GDTAction.userActionSetId == "222")
    }

    @Test
    fun oneKeyLoginTokenOnlyOnCode1000() {
        val ch = OneKeyLoginHandler.CHANNEL_NAME
        // Without an appId, initSdk reports UNAVAILABLE and pushes no preLogin result.
        assertEquals(OneKeyLoginManager.UNAVAILABLE, (value(ch, "initSdk") as Map<*, *>)["code"])
        assertTrue(pushes("onPreLoginResult").isEmpty())
        login.phoneInfoResult = 1000 to "{\"number\":\"1**\"}"
        value(ch, "preLogin")
        assertEquals(mapOf("code" to 1000, "result" to "{\"number\":\"1**\"}"), pushes("onPreLoginResult").single().arguments)
        login.loginAuthResult = 1000 to "{\"token\":\"t1\"}"
        // The token is taken out of the JSON result of a code 1000 answer.
        assertEquals("t1", (value(ch, "loginAuth") as Map<*, *>)["token"])
        login.loginAuthResult = 1000 to null
        // A 1000 with a null result still replies with empty result and token strings rather than
        // leaving them out.
        assertEquals(mapOf("code" to 1000, "result" to "", "token" to ""), value(ch, "loginAuth"))
    }

    @Test
    fun shortcutBatchAndRemoval() {
        val manager = activity.getSystemService(ShortcutManager::class.java)!!
        val ch = ShortcutChannelHandler.CHANNEL
        // An empty list and a list whose only entry lacks an id both reply false.
        assertEquals(false, value(ch, "batchCreateShortcuts", mapOf("shortcuts" to emptyList<Any>())))
        assertEquals(false, value(ch, "batchCreateShortcuts", mapOf("shortcuts" to listOf(mapOf("label" to "x")))))
        // The entry with a non-string id is skipped, and the blank label of "a" falls back to a
        // default label string.
        val list = listOf(mapOf("id" to "a", "label" to ""), mapOf("id" to 2), mapOf("id" to "b", "label" to "B"))
        assertEquals(true, value(ch, "batchCreateShortcuts", mapOf("shortcuts" to list)))
        assertEquals(listOf("a" to "大量优惠活动", "b" to "B"),
            manager.dynamicShortcuts.map { it.id to it.shortLabel!!.toString() })
        // Every dynamic shortcut goes, not only those created above.
        assertEquals(true, value(ch, "removeAllShortcuts"))
        assertTrue(manager.dynamicShortcuts.isEmpty())
    }

    @Test
    fun serviceImRejectsEmptyKeyAndReportsFailure() {
        // An empty appKey is rejected with its own error code.
        assertEquals("INVALID_APPKEY", call(ServiceImHandler.CHANNEL_NAME, "initUnicorn", mapOf("appKey" to "")).errorCode)
        // Not configured: setUserInfo fails once, the user is logged out and nothing opens.
        val reply = call(ServiceImHandler.CHANNEL_NAME, "startServiceIm", mapOf("userId" to "u1"))
        assertEquals("UNICORN_FAILED", reply.errorCode)
        // The SDK's failure code travels in errorDetails as a string.
        assertEquals(Unicorn.NOT_INITIALISED.toString(), reply.errorDetails)
        assertNull(Unicorn.userInfo)
        assertNull(shadowOf(activity).nextStartedActivity)
        value(ServiceImHandler.CHANNEL_NAME, "initUnicorn", mapOf("appKey" to "k1"))
        value(ServiceImHandler.CHANNEL_NAME, "startServiceIm")
        // With no serviceGroup argument, the handler puts its built-in default group in the chat
        // intent.
        assertEquals("483193481", shadowOf(activity).nextStartedActivity.getStringExtra("serviceGroup"))
    }

    @Test
    fun marketCommentOpensFirstInstalledMarket() {
        for (pkg in listOf("com.hihonor.appmarket", "com.huawei.appmarket")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        value(MarketCommentHandler.CHANNEL_NAME, "openMarketComment")
        assertEquals("appmarket://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
    }
}
