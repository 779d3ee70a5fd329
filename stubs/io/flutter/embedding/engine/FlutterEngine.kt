// Stand-in for Flutter's FlutterEngine (the Flutter engine is a host program and is not rebuilt here).
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import java.util.concurrent.CopyOnWriteArrayList

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    private val lifecycleListeners = CopyOnWriteArrayList<EngineLifecycleListener>()

    /** Told before Dart starts over on this engine (a hot restart). */
    fun interface EngineLifecycleListener {
        fun onPreEngineRestart()
    }

    fun addEngineLifecycleListener(listener: EngineLifecycleListener) {
        lifecycleListeners += listener
    }

    /** Dart starts over on the same engine, as Flutter's tooling does with a hot restart. */
    fun restart() = lifecycleListeners.forEach { it.onPreEngineRestart() }
}
