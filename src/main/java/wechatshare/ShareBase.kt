package wechatshare

/** 一次微信分享的内容：网页（可带缩略图）或图片。 */
class ShareBase {
    @JvmField var appId: String? = null
    @JvmField var timeline = false
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var shareType = TYPE_WEB
    @JvmField var webpageUrl: String? = null
    /** 图片分享的图片，或网页分享的缩略图。 */
    @JvmField var imageData: ByteArray? = null

    fun setAppId(appId: String?) { this.appId = appId }
    fun setTimeline(timeline: Boolean) { this.timeline = timeline }
    fun setTitle(title: String?) { this.title = title }
    fun setDescription(description: String?) { this.description = description }
    fun setShareType(shareType: Int) { this.shareType = shareType }
    fun setWebpageUrl(webpageUrl: String?) { this.webpageUrl = webpageUrl }
    fun setImageData(imageData: ByteArray?) { this.imageData = imageData }

    companion object {
        const val TYPE_WEB = 1
        const val TYPE_IMAGE = 2
    }
}
