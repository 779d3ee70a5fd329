// Stand-in for Flutter's FlutterLoader (the Flutter engine is a host program and is not rebuilt here).
package io.flutter.embedding.engine.loader

class FlutterLoader {
    /** Flutter packs its assets under flutter_assets/ in the APK's assets. */
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
