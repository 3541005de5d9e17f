// Stand-in for the PRDownloader file-download library (it is not served as a jar): downloads a
// URL over HTTP(S) into dirPath/fileName off the main thread, with the configured timeouts, and
// reports progress, completion and errors (as a message text) on the main thread. Only the
// members the app calls.
package com.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Bytes so far of the total. */
class Progress(val currentBytes: Long, val totalBytes: Long)

/** What the caller hears as a download goes on. */
fun interface OnProgressListener {
    fun onProgress(progress: Progress)
}

/** What the caller hears when a download ends. */
interface OnDownloadListener {
    fun onDownloadComplete()
    /**
     * This stub passes a message text; the library passes an Error object.
     */
    fun onError(message: String)
}

object PRDownloader {
    private var config = PRDownloaderConfig.newBuilder().build()
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val mainThread = Handler(Looper.getMainLooper())

    /** Initialises the downloader with its configuration. */
    fun initialize(context: Context, config: PRDownloaderConfig) {
        this.config = config
    }

    /** A request builder for url into dirPath/fileName. */
    fun download(url: String?, dirPath: String?, fileName: String?) = DownloadRequestBuilder(url, dirPath, fileName)

    class DownloadRequestBuilder(private val url: String?, private val dirPath: String?, private val fileName: String?) {
        /** Builds the request. */
        fun build() = DownloadRequest(url, File(dirPath, fileName))
    }

    class DownloadRequest(private val url: String?, private val file: File) {
        private var progressListener: OnProgressListener? = null

        /** Sets the progress listener. */
        fun setOnProgressListener(listener: OnProgressListener) = apply { progressListener = listener }

        /** Starts the download. */
        fun start(listener: OnDownloadListener) {
            // Returns no download id, unlike the library's start, and always starts from zero
            // rather than resuming.
            executor.execute {
                try {
                    download()
                    mainThread.post { listener.onDownloadComplete() }
                } catch (e: Exception) {
                    file.delete()
                    mainThread.post { listener.onError(e.message ?: e.toString()) }
                }
            }
        }

        private fun download() {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = config.connectTimeoutMillis
            connection.readTimeout = config.readTimeoutMillis
            try {
                val code = connection.responseCode
                if (code !in 200..299) throw java.io.IOException("HTTP $code from $url")
                val total = connection.contentLengthLong
                file.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var soFar = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            soFar += read
                            val progress = Progress(soFar, total)
                            progressListener?.let { mainThread.post { it.onProgress(progress) } }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
    }
}
