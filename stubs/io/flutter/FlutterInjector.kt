// Stand-in for Flutter's FlutterInjector (the Flutter engine is a host program and is not rebuilt here).
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic fun instance(): FlutterInjector = instance
    }
}
