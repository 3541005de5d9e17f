/*
 * Receives a finished download's file, or the error text when it fails.
 */
package yb

import java.io.File

interface DownloadListener {
    fun onSuccess(file: File)
    fun onError(message: String)
}
