// Stand-in for Flutter's MethodCall (the Flutter engine is a host program and is not rebuilt here).
package io.flutter.plugin.common

import org.json.JSONObject

/** A method call from Dart: its name and arguments (a Map, a JSONObject or null). */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The argument under [key] when the arguments are a map; null when absent or not a map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        is JSONObject -> (if (arguments.has(key) && !arguments.isNull(key)) arguments.get(key) else null) as T?
        else -> throw ClassCastException()
    }
}
