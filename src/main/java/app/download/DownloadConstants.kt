/*
 * Integer codes for download states, content types and yes/no flags.
 */
package app.download

object DownloadConstants {
    enum class DownloadState(val state: Int) {
        DOWNLOAD_UNKNOWN(0),
        DOWNLOAD_QUEUED(1),
        DOWNLOAD_IN_PROGRESS(2),
        DOWNLOAD_PAUSE(3),
        DOWNLOAD_RESUME(4),
        DOWNLOAD_SUCCESS(5),
        DOWNLOAD_FAILED(6),
        DOWNLOAD_REMOVE(7)
    }

    enum class ContentType(val value: Int) {
        VIDEO(1)
    }

    /**
     * YES's value 1 is what AppDataManager matches in is_available to find content that is
     * available offline.
     */
    enum class YesNoFlag(val value: Int) {
        NO(0),
        YES(1)
    }
}
