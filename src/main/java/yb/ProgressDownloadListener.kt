/*
 * Reports a download's progress and outcome, each call keyed by the attachment's id and url.
 */
package yb

import java.io.File

interface ProgressDownloadListener {
    fun onSuccess(id: Int, url: String, file: File)
    fun onFailure(id: Int, url: String, message: String)
    fun onProgress(id: Int, url: String, totalBytes: Long, downloadedBytes: Long, percent: Int)
}
