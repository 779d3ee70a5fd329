// Stand-in for Flutter's BinaryMessenger (the Flutter engine is a host program and is not rebuilt here).
// Dart's side is played by whoever holds the messenger (a test, the README example): send() calls a
// channel by name, and pushed records what the native side sends with invokeMethod.
package io.flutter.plugin.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BinaryMessenger {

    /** A call the native side pushed to Dart through MethodChannel.invokeMethod. */
    data class Pushed(val channel: String, val method: String, val arguments: Any?)

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    val pushed: MutableList<Pushed> = CopyOnWriteArrayList()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun push(channel: String, call: MethodCall) {
        pushed += Pushed(channel, call.method, call.arguments)
    }

    /** Dart calls [method] on [channel]; the handler runs on the main thread, as Flutter runs it. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val run = Runnable {
            val handler = handlers[channel]
            if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else Handler(Looper.getMainLooper()).post(run)
        return reply
    }

    /** Dart's view of one call's answer; a second answer fails, as Flutter's reply does. */
    class Reply : MethodChannel.Result {
        @Volatile var replied = false; private set
        @Volatile var value: Any? = null; private set
        @Volatile var errorCode: String? = null; private set
        @Volatile var errorMessage: String? = null; private set
        @Volatile var errorDetails: Any? = null; private set
        @Volatile var notImplemented = false; private set

        @Synchronized private fun answer(block: () -> Unit) {
            check(!replied) { "Reply already submitted" }
            block()
            replied = true
        }

        override fun success(result: Any?) = answer { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer {
            this.errorCode = errorCode; this.errorMessage = errorMessage; this.errorDetails = errorDetails
        }
        override fun notImplemented() = answer { notImplemented = true }
    }
}
