/*
 * Serves widget requests from a Flutter method channel: each call is queued on
 * WidgetStore.executor, run under WidgetStore.lock and answered on the main looper. A SessionToken
 * captured when the call arrives must still be active and still be the one held in
 * WidgetStore.state, or the call fails. Publishing and revoking keep an in-memory identity of
 * epoch, version, key and revoked flag that rejects stale snapshots, and both persist through
 * WidgetStore before redrawing the widgets.
 */
package app.weather.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.elvivan.lytq.tq.acts.widgets.WeatherWidgetProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

internal class WeatherWidgetHandler(context: Context) : MethodChannel.MethodCallHandler {
    /**
     * active only ever goes from true to false, so a call holding a dead token is refused.
     */
    class SessionToken {
        val active = AtomicBoolean(true)
    }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var session = SessionToken()
    /**
     * These start below any valid epoch and version, so the first publish passes its ordering
     * check; the shown code touches them only inside WidgetStore.lock.
     */
    private var identityEpoch = Long.MIN_VALUE
    private var identityVersion = Long.MIN_VALUE
    private var identityKey: String? = null
    private var revoked = false

    init {
        val token = session
        WidgetStore.executor.execute { publishSession(token) }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val token = session
        WidgetStore.executor.execute { dispatchCall(this, call, token, result) }
    }

    /**
     * The token is killed at once, so queued calls that hold it fail. The compareAndSet turns
     * renewing an already dead session into a no-op, and that includes a session ended by
     * invalidateSession.
     */
    fun renewSession() {
        val old = session
        if (!old.active.compareAndSet(true, false)) return
        val replacement = SessionToken()
        session = replacement
        WidgetStore.executor.execute { swapSession(old, replacement, this) }
    }

    /**
     * There is no replacement token, and renewSession then returns early, so this handler refuses
     * every later call.
     */
    fun invalidateSession() {
        val token = session
        token.active.set(false)
        WidgetStore.executor.execute { clearSession(token) }
    }

    private fun readStyle(call: MethodCall): String {
        val style = call.argument<String>("style")
        require(style in WidgetStore.providers) { "组件款式无效" }
        return style!!
    }

    /**
     * Returns false rather than throwing below Android 8.0 or when pinning is unsupported.
     * Otherwise it reports whether the launcher took the request, not whether the user added the
     * widget.
     */
    private fun requestPinWidget(style: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val manager = AppWidgetManager.getInstance(appContext)
        if (!manager.isRequestPinAppWidgetSupported) return false
        // Each style gets its own provider, request code and data URI, so the styles hold distinct
        // PendingIntents and FLAG_UPDATE_CURRENT only rewrites that style's one.
        val provider = requireNotNull(WidgetStore.providers[style])
        // The launcher fills the new widget id into the callback, so it must stay mutable.
        val callback = PendingIntent.getBroadcast(
            appContext,
            style.hashCode(),
            Intent(appContext, provider).setAction(WeatherWidgetProvider.ACTION_PIN_CONFIRMED).setData(Uri.parse("weather-widget://pin/$style")),
            (
                PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_MUTABLE
                ),
        )
        return manager.requestPinAppWidget(ComponentName(appContext, provider), null, callback)
    }

    private fun publishFirstPlace(call: MethodCall): Boolean {
        val key = requireNotNull(call.argument<String>("identityKey"))
        require(key.isNotEmpty())
        val epoch = requireNotNull(call.argument<Number>("identityEpoch")).toLong()
        val version = requireNotNull(call.argument<Number>("version")).toLong()
        // Example for the check below: after epoch 3, version 5, key a is published, epoch 3
        // version 5 is stale and epoch 3 version 6 with key a passes. Any epoch 4 passes whatever
        // its key. After a revoke at epoch 3, only a higher epoch passes.
        require(epoch >= 0 && version >= 0)
        // Reject snapshots older than the identity already published.
        check(
            epoch > identityEpoch ||
                epoch == identityEpoch &&
                identityKey == key &&
                !revoked &&
                version > identityVersion,
        ) { "旧组件快照" }
        val placeMap = call.argument<Map<*, *>>("place")
        val place = placeMap?.let(::JSONObject)
        val revision = call.argument<Number>("accessRevision")?.toLong() ?: 0L
        val identityValid = call.argument<Boolean>("identityValid") == true
        val member = call.argument<Boolean>("member") == true
        val state = WidgetStore.loadSnapshot(appContext)
        val preserveWeather = call.argument<Boolean>("preserveWeather") == true
        // Old weather survives only if the caller asks, the in-memory and stored identities both
        // match this key and epoch with no revoke, and the stored weather still fits the new place
        // and is unexpired.
        val canPreserve = preserveWeather &&
            identityValid &&
            identityKey == key &&
            identityEpoch == epoch &&
            !revoked &&
            state.optString("identityKey") == key &&
            state.optLong("identityEpoch", -1L) == epoch &&
            isSnapshotReusable(
                state,
                place,
                revision,
                member,
                System.currentTimeMillis(),
            )
        state.put("place", place ?: JSONObject.NULL)
            .put("identityKey", key)
            .put("identityEpoch", epoch)
            .put("version", version)
            .put("accessRevision", revision)
            .put("identityValid", identityValid)
            .put("member", member)
        val weatherMap = call.argument<Map<*, *>>("weather")
        // Weather that is sent always replaces the stored weather. With none sent, the old weather
        // stays only when canPreserve holds; otherwise it becomes JSON null.
        if (weatherMap != null || !canPreserve) {
            state.put("weather", weatherMap?.let(::JSONObject) ?: JSONObject.NULL)
        }
        state.remove("refreshStatus")
        WidgetStore.saveSnapshot(appContext, state)
        val request = call.argument<Map<String, Any?>>("backgroundRequest")
        WeatherWidgetRefresh.storeRequest(
            appContext,
            request,
            state,
        )
        WidgetStore.scheduleExpiry(appContext, state.optJSONObject("weather")?.optLong("expiresAt") ?: 0L)
        // The in-memory identity advances only after every step above has succeeded, so a throw
        // leaves it unchanged and a retry with the same version still passes.
        identityEpoch = epoch
        identityVersion = version
        identityKey = key
        revoked = false
        WidgetStore.updateWidgets(appContext)
        return true
    }

    private fun revokeIdentity(call: MethodCall): Boolean {
        val key = requireNotNull(call.argument<String>("identityKey"))
        val epoch = requireNotNull(call.argument<Number>("identityEpoch")).toLong()
        require(epoch >= 0)
        val state = WidgetStore.loadSnapshot(appContext)
        check(epoch >= identityEpoch && (identityKey == null || identityKey == key)) { "旧组件撤销" }
        // A snapshot with no identityKey counts as a match. One held by another key is left alone,
        // the in-memory identity is left alone as well, and the call still succeeds.
        if (state.optString("identityKey", key) != key) return true
        state.put("identityValid", false).put("member", false).remove("weather")
        WeatherWidgetRefresh.clearState(appContext)
        WidgetStore.saveSnapshot(appContext, state)
        identityEpoch = epoch
        // Long.MAX_VALUE together with revoked makes every later publish at this epoch fail, so
        // only a higher epoch can restore the widgets.
        identityVersion = Long.MAX_VALUE
        identityKey = key
        revoked = true
        WidgetStore.updateWidgets(appContext)
        return true
    }

    /**
     * On a failed redraw, the earlier snapshot is written back and redrawn, and then the original
     * error is rethrown.
     */
    private fun updateConfiguration(call: MethodCall): Boolean {
        val style = readStyle(call)
        val opacity = requireNotNull(call.argument<Number>("opacity")).toDouble()
        val aqi = requireNotNull(call.argument<Boolean>("aqi"))
        require(opacity in 0.0..1.0)
        val state = WidgetStore.loadSnapshot(appContext)
        // This is a deep copy through toString, because state and its configurations object are
        // changed in place below.
        val previous = JSONObject(state.toString())
        val selections = state.optJSONObject("configurations") ?: JSONObject()
        selections.put(style, JSONObject().put("opacity", opacity).put("aqi", aqi))
        state.put("configurations", selections)
        WidgetStore.saveSnapshot(appContext, state)
        try {
            WidgetStore.updateWidgets(appContext, style)
        } catch (error: Exception) {
            WidgetStore.saveSnapshot(appContext, previous)
            try {
                WidgetStore.updateWidgets(appContext, style)
            } catch (restoreError: Exception) {
                WidgetStore.logFailure("restore", restoreError)
            }
            throw error
        }
        return true
    }

    companion object {
        private fun publishSession(token: SessionToken) {
            synchronized(WidgetStore.lock) {
                WidgetStore.state = token
            }
        }

        /**
         * The token is cleared only if it is still the published one, so an old invalidate cannot
         * wipe a newer session.
         */
        private fun clearSession(token: SessionToken) {
            synchronized(WidgetStore.lock) {
                if (WidgetStore.state === token) WidgetStore.state = null
            }
        }

        private fun swapSession(
            old: SessionToken,
            replacement: SessionToken,
            host: WeatherWidgetHandler,
        ) {
            synchronized(WidgetStore.lock) {
                // Nothing changes if the store no longer holds the old token. Otherwise the
                // identity is reset so the new session accepts any first publish.
                if (WidgetStore.state !== old) return@synchronized
                WidgetStore.state = replacement
                host.identityEpoch = Long.MIN_VALUE
                host.identityVersion = Long.MIN_VALUE
                host.identityKey = null
                host.revoked = false
            }
        }

        private fun dispatchCall(
            host: WeatherWidgetHandler,
            call: MethodCall,
            token: SessionToken,
            result: MethodChannel.Result,
        ) {
            try {
                val response =
                    synchronized(WidgetStore.lock) {
                        // Both tests are needed. active catches a token killed before its swap
                        // ran, and the identity test catches a new token whose swap has not yet
                        // run, or a token the store cleared.
                        check(token.active.get() && WidgetStore.state === token) { "组件桥会话已失效" }
                        // An unknown method yields null here, and replyResult answers it with
                        // notImplemented, so its name set must match these branches.
                        when (call.method) {
                            "isPinSupported" -> {
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                    AppWidgetManager.getInstance(host.appContext).isRequestPinAppWidgetSupported
                            }
                            "requestPin" -> host.requestPinWidget(host.readStyle(call))
                            "enumerateInstances" -> WidgetStore.buildWidgetInfoList(host.appContext)
                            "publishFirstPlace" -> host.publishFirstPlace(call)
                            "revokeIdentity" -> host.revokeIdentity(call)
                            "updateConfiguration" -> host.updateConfiguration(call)
                            else -> null
                        }
                    }
                // Flutter results must be answered on the main thread. The lock is already
                // released when the reply runs.
                host.mainHandler.post { replyResult(call, result, response) }
            } catch (error: Exception) {
                // Every exception, including failed require and check tests, is logged by method
                // name and reaches the caller only as one generic error with no details.
                WidgetStore.logFailure(call.method, error)
                host.mainHandler.post { replyError(result) }
            }
        }

        private fun replyResult(
            call: MethodCall,
            result: MethodChannel.Result,
            response: Any?,
        ) {
            if (
                call.method !in setOf(
                    "isPinSupported",
                    "enumerateInstances",
                    "requestPin",
                    "publishFirstPlace",
                    "revokeIdentity",
                    "updateConfiguration",
                )
            ) {
                result.notImplemented()
                return
            }
            result.success(response)
        }

        private fun replyError(result: MethodChannel.Result) {
            result.error(
                "WIDGET_OPERATION_FAILED",
                "系统组件操作失败，请重试",
                null,
            )
        }
    }
}
