// Stand-in for Flutter's FlutterEngine (the Flutter engine is a host program and is not rebuilt here).
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
