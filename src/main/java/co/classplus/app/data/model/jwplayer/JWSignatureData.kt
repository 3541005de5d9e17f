package co.classplus.app.data.model.jwplayer

/** The server's signed links for a video. */
data class JWSignatureData(val drmUrls: DrmUrls?) {
    /**
     * Either link may be null; DownloadHelper then stores a null url.
     */
    data class DrmUrls(val manifestUrl: String?, val licenseUrl: String?)
}
