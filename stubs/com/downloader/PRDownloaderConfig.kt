// Stand-in for PRDownloader's configuration and its builder (the library is not served as a
// jar). Only the members the app calls.
package com.downloader

class PRDownloaderConfig private constructor(
    val databaseEnabled: Boolean,
    val readTimeoutMillis: Int,
    val connectTimeoutMillis: Int
) {
    class Builder {
        private var databaseEnabled = false
        private var readTimeoutMillis = 20000
        private var connectTimeoutMillis = 20000

        /**
         * This stub never reads it; in the library it keeps resumable progress in a database.
         */
        fun setDatabaseEnabled(enabled: Boolean) = apply { databaseEnabled = enabled }

        /** Read timeout in milliseconds. */
        fun setReadTimeout(millis: Int) = apply { readTimeoutMillis = millis }

        /** Connect timeout in milliseconds. */
        fun setConnectTimeout(millis: Int) = apply { connectTimeoutMillis = millis }

        fun build() = PRDownloaderConfig(databaseEnabled, readTimeoutMillis, connectTimeoutMillis)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
