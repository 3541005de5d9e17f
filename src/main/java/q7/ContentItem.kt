package q7

/**
 * A video taken offline. videoDownloadTag is the folder (course) it is grouped in, tags that
 * folder's name. lastUpdated is 0 until a download state is recorded, then that UTC time text.
 */
data class ContentItem(
    var id: String,
    var title: String?,
    var description: String?,
    var status: Int,
    var type: String,
    var url: String?,
    var videoDownloadTag: Int?,
    var videoKey: String?,
    var duration: Long,
    var tags: String?,
    var expiryDate: String?,
    var isAvailable: Int,
    var lastUpdated: Any,
    var originalCourseId: Int?,
    var subscriberId: Int?,
    var contentHashId: String?,
    var isExpireLimitOnPlay: Int
) {
    /**
     * These are not constructor parameters, so equals, hashCode and copy ignore them, but Gson
     * still writes them into the stored JSON.
     */
    var host: String? = null
    var lastSeek: Long? = null
    /**
     * Counts, limits and sizes start at -1, or at "-1" as text, until set.
     */
    var videoCountAvailable: Int = -1
    var videoDurationAvailable: Long? = null
    var videoMaxDuration: Long = -1
    var videoMaxCount: Int = -1
    var videoMaxCountFlag: Int = 0
    var videoMaxDurationFlag: Int = 0
    var isSecuredContent: Int? = null
    var progressPercent: Int = -1
    var downloadedBytes: Long = -1
    var totalMegaBytes: String = "-1"
    var megaBytesDownloaded: String = "-1"
    var metaSize: String = "-1"
    var megaBytes: String = "-1"
    var liveSessionId: String? = null
}
