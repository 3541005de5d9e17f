package uv

import co.classplus.app.ClassplusApplication

/**
 * Where downloads are stored: the public Downloads folder (the default, where DownloadManager
 * requests save) or the root of external storage. Kept in the app's preferences.
 */
object StorageSettings {
    const val PREFERENCES = "storage_settings"
    const val USE_DOWNLOADS_DIRECTORY = "use_downloads_directory"

    /**
     * Defaults to true, so the Downloads folder is used until the preference is set to false.
     */
    fun useDownloadsDirectory(): Boolean =
        ClassplusApplication.context.getSharedPreferences(PREFERENCES, 0)
            .getBoolean(USE_DOWNLOADS_DIRECTORY, true)
}
