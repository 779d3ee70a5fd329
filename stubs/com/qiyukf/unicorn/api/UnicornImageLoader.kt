// Stand-in for the customer-service chat SDK's image loader hook (a chat service, not rebuilt).
package com.qiyukf.unicorn.api

import android.graphics.Bitmap

interface UnicornImageLoader {
    fun loadImage(url: String?, width: Int, height: Int, listener: ImageLoaderListener?)
    fun loadImageSync(url: String?, width: Int, height: Int): Bitmap?
}
