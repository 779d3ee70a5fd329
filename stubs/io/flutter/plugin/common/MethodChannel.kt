// Stand-in for Flutter's MethodChannel (the Flutter engine is a host program and is not rebuilt here).
package io.flutter.plugin.common

/** A named channel on [messenger]: Dart's calls reach the handler, and invokeMethod pushes to Dart. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.push(name, MethodCall(method, arguments))
}
