/*
 * Adapts the downloader library's OnDownloadListener to the app's listeners. The plain callbacks
 * pass completion on with the target file and pass error text through unchanged. The progress
 * callback reports the attachment's id and url with the outcome.
 */
package app.download

import android.content.Context
import co.classplus.app.data.model.notices.history.Attachment
import co.jones.szlui.R
import com.downloader.OnDownloadListener
import yb.DownloadListener
import yb.ProgressDownloadListener
import java.io.File

/** Hands the downloader's completion, with the file, and its errors to the listener. */
open class SimpleDownloadCallback(
    private val listener: DownloadListener,
    val directory: String?,
    private val file: File
) : OnDownloadListener {
    override fun onDownloadComplete() = listener.onSuccess(file)
    override fun onError(message: String) = listener.onError(message)
}

/**
 * The directory given here is the batch folder, kept only in the public field.
 */
class BatchDownloadCallback(listener: DownloadListener, directory: String, file: File) :
    SimpleDownloadCallback(listener, directory, file)

/**
 * The directory is the file's parent folder, which is null when the path has no parent.
 */
class AssignmentDownloadCallback(listener: DownloadListener, file: File) :
    SimpleDownloadCallback(listener, file.parent, file)

/**
 * downloadType is only stored in this class.
 */
class ProgressDownloadCallback(
    val downloadType: Int,
    private val file: File,
    private val context: Context,
    private val attachment: Attachment,
    private val listener: ProgressDownloadListener
) : OnDownloadListener {
    override fun onDownloadComplete() = listener.onSuccess(attachment.id, attachment.url, file)
    /**
     * The downloader's message is dropped, so the listener always gets the fixed localized error
     * text; the test expects "Download failed".
     */
    override fun onError(message: String) =
        listener.onFailure(attachment.id, attachment.url, context.getString(R.string.error_download_failed))
}
