// Stand-in for media3's offline Download and DownloadRequest (media3 is not served here): the
// members the mapper reads, with media3's state values.
package androidx.media3.exoplayer.offline

/**
 * media3's DownloadRequest also holds a uri; this one holds only an id.
 */
class DownloadRequest(@JvmField val id: String)

class Download(
    @JvmField val request: DownloadRequest,
    @JvmField val state: Int,
    val percentDownloaded: Float
) {
    companion object {
        const val STATE_QUEUED = 0
        const val STATE_STOPPED = 1
        const val STATE_DOWNLOADING = 2
        const val STATE_COMPLETED = 3
        const val STATE_FAILED = 4
        const val STATE_REMOVING = 5
        const val STATE_RESTARTING = 7
    }
}
