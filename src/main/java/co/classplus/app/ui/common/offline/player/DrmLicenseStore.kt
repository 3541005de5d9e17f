package co.classplus.app.ui.common.offline.player

import co.classplus.app.ClassplusApplication

/** Keeps a video's DRM license data in the app's preferences, under the video id. */
object DrmLicenseStore {
    const val PREFERENCES = "drm_licenses"

    fun saveLicense(videoId: String, url: String?, cert: String, token: String?) {
        // Keys are the video id plus a suffix, for example "12_url", "12_cert" and "12_token". A
        // null url or token removes that key. commit blocks until written.
        ClassplusApplication.context.getSharedPreferences(PREFERENCES, 0).edit()
            .putString("${videoId}_url", url)
            .putString("${videoId}_cert", cert)
            .putString("${videoId}_token", token)
            .commit()
    }
}
