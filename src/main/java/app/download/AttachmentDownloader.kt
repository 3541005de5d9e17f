/*
 * Maps attachments, receipts, voice memos, doodles, APKs and posters to paths under one app folder
 * on external storage, creates those folders on demand, and starts downloads into them. Every path
 * comes from getStorageFile, which turns a StorageLocation into a relative path and puts either
 * the public Downloads directory or the external storage root in front of it, as StorageSettings
 * decides. The callers that hand out paths first run isDirectoryAvailable, which creates the
 * folder, and return null with a toast when that fails. Attachment downloads go through
 * PRDownloader, which is set up once in the init block, and report to the listener the caller
 * passes in; plain URLs go through the system DownloadManager after checking for a copy that is
 * already downloaded. File names are built from the attachment's name, its id and the URL's
 * extension, then stripped of characters that are unsafe in paths.
 */
package app.download

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig

import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.notices.history.Attachment
import co.jones.szlui.R

import app.download.mapper.ValidationHelper

import uv.StorageSettings

import yb.DownloadListener
import yb.ProgressDownloadListener

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Resolves storage locations for attachments and downloads them.
 */
object AttachmentDownloader {

    /**
     * Runs once, on first use of this object, so the downloader is set up before any download
     * method below calls PRDownloader.
     */
    init {
        // download configuration
        val downloadConfig = PRDownloaderConfig.newBuilder()
            .setDatabaseEnabled(true)
            .setReadTimeout(30000)
            .setConnectTimeout(30000)
            .build()
        // Both timeouts are 30000 ms. Enabling the database lets PRDownloader keep records of
        // downloads so they can resume.
        PRDownloader.initialize(ClassplusApplication.context, downloadConfig)
    }

    // ========== MAIN DOWNLOAD METHODS ==========

    fun downloadGeneralFile(context: Context, url: String?, fileName: String?) {
        // The checks run in order: URL scheme and a non-empty name, then the cleaned name, then an
        // existing copy in the downloads folder, which is opened instead of being fetched again.
        // Any exception in these steps ends in the same failure toast.
        try {
            if (!url.isHttpUrl(fileName)) {
                showDownloadFailed(context)
                return
            }

            val sanitizedFileName = sanitizeFileName(fileName)
            if (sanitizedFileName.isEmpty()) {
                showDownloadFailed(context)
                return
            }

            // Looks under DownloadsFileLocation with the cleaned name, which is the same path the
            // DownloadManager request below writes to, so a second tap opens the earlier file.
            if (tryOpenExistingFile(context, sanitizedFileName)) {
                return
            }

            // url cannot be null here, because isHttpUrl returned true only for a non-empty
            // string.
            enqueueDownloadManagerRequest(context, url!!, sanitizedFileName)

        } catch (e: Exception) {
            Log.e("CpDownloadManager", "Error in downloadGeneralFileWithNotification: ${e.message}", e)
            showDownloadFailed(context)
        }
    }

    /**
     * downloadType picks the target through getAttachmentFile: the course content folder or the
     * app cache. A path that cannot be resolved is reported through onError; if the file has no
     * parent folder, nothing starts and the listener is never called.
     */
    fun downloadAttachment(
        context: Context,
        attachment: Attachment,
        downloadType: Int,
        fileDownloadListener: DownloadListener
    ) {
        val file = getAttachmentFile(context, attachment, downloadType)

        // A null file here can only come from the course branch, when its folder could not be
        // created.
        if (file == null || Uri.parse(file.absolutePath).path == null) {
            val errorMessage = context.getString(R.string.some_error_occurred_please_try_again)
            fileDownloadListener.onError(errorMessage)
            return
        }

        // The file's own folder, also for a name without an extension. ".../Learnova/42/notes_7.pdf"
        // gives ".../Learnova/42".
        val directory = file.parent

        if (directory != null) {
            // PRDownloader writes to directory/file.name. The callback gets the folder and the
            // file so it can report the finished download.
            val downloadTask = PRDownloader.download(
                attachment.url,
                directory,
                file.name
            )
            downloadTask.build().start(
                SimpleDownloadCallback(fileDownloadListener, directory, file)
            )
        }
    }

    /**
     * The cache branch always returns a File; only the course branch can return null.
     */
    private fun getAttachmentFile(
        context: Context,
        attachment: Attachment,
        downloadType: Int
    ): File? {
        return when {
            ValidationHelper.isTrue(downloadType) -> getCourseAttachmentFile(context, attachment)
            else -> getCacheAttachmentFile(context, attachment)
        }
    }

    /**
     * Resolves the target the same way as downloadAttachment, but reports failure through
     * onFailure with the attachment's id and URL, and passes the listener, file and type to
     * ProgressDownloadCallback.
     */
    fun downloadAttachmentWithProgress(
        context: Context,
        attachment: Attachment,
        downloadType: Int,
        fileDownloadListener: ProgressDownloadListener
    ) {
        val file = getAttachmentFile(context, attachment, downloadType)

        if (file == null || Uri.parse(file.absolutePath).path == null) {
            fileDownloadListener.onFailure(
                attachment.id,
                attachment.url,
                context.getString(R.string.some_error_occurred_please_try_again)
            )
            return
        }

        val directory = file.parent

        if (directory != null) {
            PRDownloader.download(attachment.url, directory, file.name)
                .build()
                .setOnProgressListener { progress ->
                    val progressPercent = progress.currentBytes * 100 / progress.totalBytes
                    Log.d("TAGGGG", "onProgressPR: ${progress.totalBytes}, ${progress.currentBytes}, $progressPercent")
                    // The percent uses Long integer division before toInt. For example, 512000 of
                    // 2048000 bytes gives 51200000 / 2048000 = 25.
                    fileDownloadListener.onProgress(attachment.id, attachment.url, progress.totalBytes, progress.currentBytes, progressPercent.toInt())
                }
                .start(ProgressDownloadCallback(downloadType, file, context, attachment, fileDownloadListener))
        }
    }

    /**
     * Same flow as downloadAttachment, with the target taken from the batch folder named by
     * batchCode.
     */
    fun downloadBatchAttachment(
        context: Context,
        attachment: Attachment,
        batchCode: String,
        fileDownloadListener: DownloadListener
    ) {
        val file = getBatchAttachmentFile(context, attachment, batchCode)

        if (file == null || Uri.parse(file.absolutePath).path == null) {
            val errorMessage = context.getString(R.string.some_error_occurred_please_try_again)
            fileDownloadListener.onError(errorMessage)
            return
        }

        val directory = file.parent

        if (directory != null) {
            val downloadTask = PRDownloader.download(
                attachment.url,
                directory,
                file.name
            )
            downloadTask.build().start(
                BatchDownloadCallback(fileDownloadListener, directory, file)
            )
        }
    }

    fun downloadAssignmentAttachment(
        context: Context,
        attachment: Attachment,
        batchCode: String,
        assignmentId: String?,
        studentId: String?,
        fileDownloadListener: DownloadListener
    ) {
        // studentId is passed as the submission id, so it becomes part of the stored file name.
        val file = getAssignmentAttachmentFile(context, attachment, batchCode, assignmentId!!, studentId!!)

        if (file == null || Uri.parse(file.absolutePath).path == null) {
            val errorMessage = context.getString(R.string.some_error_occurred_please_try_again)
            fileDownloadListener.onError(errorMessage)
            return
        }

        val directory = file.parent

        // Unlike the other download methods, the folder from file.parent is passed on without
        // checking it first.
        val downloadTask = PRDownloader.download(
            attachment.url,
            directory,
            file.name
        )

        downloadTask.build().start(AssignmentDownloadCallback(fileDownloadListener, file))
    }

    // ========== EXISTENCE CHECK METHODS ==========

    fun isBatchAttachmentDownloaded(context: Context, attachment: Attachment, batchId: String): Boolean {
        // Builds the same name that downloadBatchAttachment uses, so a finished download is found.
        // This check also creates the batch folder as a side effect.
        val file = getBatchAttachmentFile(context, attachment, batchId)
        return file?.exists() == true
    }

    fun isAssignmentAttachmentDownloaded(
        context: Context,
        attachment: Attachment,
        batchId: String,
        assignmentId: String,
        studentId: String
    ): Boolean {
        val file = getAssignmentAttachmentFile(context, attachment, batchId, assignmentId, studentId)
        return file?.exists() == true
    }

    fun isCourseAttachmentDownloaded(context: Context, attachment: Attachment): Boolean {
        val file = getCourseAttachmentFile(context, attachment)
        return file?.exists() == true
    }

    // ========== FILE LOCATION METHODS ==========

    fun getBatchAttachmentFile(context: Context, attachment: Attachment, batchId: String): File? {
        // Creates the batch folder if needed. When that fails, null is returned and no name is
        // built.
        return if (isDirectoryAvailable(StorageLocation.BatchLocation(context, batchId))) {
            val fileName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                buildFileNameWithDate(attachment, batchId)
            } else {
                buildFileName(attachment, batchId)
            }
            // Replaces every "mp4" anywhere in the name, not only in the extension, e.g.
            // "lecture_12.mp4" becomes "lecture_12.mp3".
            getStorageFile(StorageLocation.BatchFileLocation(context, batchId, fileName.replace("mp4", "mp3")))
        } else null
    }

    fun getAssignmentAttachmentFile(
        context: Context,
        attachment: Attachment,
        batchId: String,
        assignmentId: String,
        assignmentSubmissionId: String?
    ): File? {
        // Worked example: fileName "Essay.docx", id 7, submission "s9", URL ".../abc.pdf" gives
        // "Essay_7_s9.pdf". The extension always comes from the URL, not from the attachment's
        // name.
        return if (isDirectoryAvailable(StorageLocation.AssignmentLocation(context, batchId, assignmentId))) {
            val fileName = attachment.fileName
            // Takes the text after the last "/". If the URL has no slash, lastIndexOf returns -1
            // and the whole URL is used.
            var urlFileName = attachment.url.substring(attachment.url.lastIndexOf("/") + 1)
            // With an empty attachment name, the URL's last segment is used as the file name
            // unchanged.
            if (!TextUtils.isEmpty(fileName)) {
                // the extension check ignores surrounding whitespace of the attachment name
                if (TextUtils.isEmpty(getExtension(fileName.trim { it <= ' ' }))) {
                    urlFileName = if (!assignmentSubmissionId.isNullOrEmpty()) {
                        fileName + "_" + attachment.id + "_" + assignmentSubmissionId + getExtension(urlFileName)
                    } else {
                        fileName + "_" + attachment.id + getExtension(urlFileName)
                    }
                } else {
                    // Keeps the name up to its last dot, so "my.essay.docx" gives "my.essay".
                    val baseName = fileName.substring(0, fileName.lastIndexOf("."))
                    urlFileName = if (!assignmentSubmissionId.isNullOrEmpty()) {
                        baseName + "_" + attachment.id + "_" + assignmentSubmissionId + getExtension(urlFileName)
                    } else {
                        baseName + "_" + attachment.id + getExtension(urlFileName)
                    }
                }
            }
            // The "mp4" replacement runs before the special characters are turned into "-".
            getStorageFile(
                StorageLocation.AssignmentFileLocation(
                    context, batchId, assignmentId,
                    replaceSpecialChars(urlFileName.replace("mp4", "mp3"))
                )
            )
        } else null
    }

    fun getCourseAttachmentFile(context: Context, attachment: Attachment): File? {
        // All course files share one folder, so only the id in the name keeps two attachments with
        // the same name apart.
        return if (isDirectoryAvailable(StorageLocation.CoursesContentLocation(context))) {
            // The name carries no time, so a later "is downloaded" check finds the same file.
            val fileName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                buildFileNameWithDate(attachment, "")
            } else {
                buildFileName(attachment, "")
            }
            getStorageFile(StorageLocation.CoursesFileLocation(context, fileName.replace("mp4", "mp3")))
        } else null
    }

    /**
     * No folder check is made here, because Context.getCacheDir is app-internal storage that
     * Android creates on request.
     */
    fun getCacheAttachmentFile(context: Context, attachment: Attachment): File {
        val fileName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            buildFileNameWithDate(attachment, "")
        } else {
            buildFileName(attachment, "")
        }
        return File(context.cacheDir, fileName)
    }

    /**
     * Uses the same name as the cache variant, but in app-internal files storage.
     */
    fun getFilesAttachmentFile(context: Context, attachment: Attachment): File {
        val fileName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            buildFileNameWithDate(attachment, "")
        } else {
            buildFileName(attachment, "")
        }
        return File(context.filesDir, fileName)
    }

    // ========== PUBLIC UTILITY METHODS ==========

    fun getVoiceMemoFile(context: Context): File? {
        // The millisecond timestamp gives each recording a new name. When the folder cannot be
        // created, a toast is shown and null is returned.
        return if (isDirectoryAvailable(StorageLocation.VoiceMemoLocation(context))) {
            val fileName = "voice_${System.currentTimeMillis()}.m4a"
            getStorageFile(StorageLocation.VoiceMemoFileLocation(context, fileName))
        } else {
            showDownloadFailedMessage(context)
            null
        }
    }

    fun getReceiptFile(context: Context, url: String): File? {
        return if (isDirectoryAvailable(StorageLocation.ReceiptsLocation(context))) {
            // The receipt is named after the last path segment of its URL.
            val fileName = url.substring(url.lastIndexOf("/") + 1)
            getStorageFile(StorageLocation.ReceiptsFileLocation(context, fileName))
        } else {
            showDownloadFailedMessage(context)
            null
        }
    }

    fun getDoodlingFile(context: Context, attachment: Attachment): Any? {
        return if (isDirectoryAvailable(StorageLocation.DoodlingLocation(context))) {
            try {
                // The name is the last segment of the attachment URL, placed under the doodling
                // folder.
                val fileName = attachment.url.substring(attachment.url.lastIndexOf("/") + 1)
                getStorageFile(StorageLocation.DoodlingFileLocation(context, fileName))
            } catch (e: StringIndexOutOfBoundsException) {
                showDownloadFailedMessage(context)
            }
        } else {
            showDownloadFailedMessage(context)
            null
        }
    }

    fun getDownloadsDirectory(context: Context): String? {
        // Returns the folder's absolute path, or null after a failure toast.
        return getStorageDirectoryPath(StorageLocation.DownloadsLocation(context))
    }

    fun getDoodlingDirectory(context: Context): String? {
        return getStorageDirectoryPath(StorageLocation.DoodlingLocation(context))
    }

    fun getStorageDirectoryPath(location: StorageLocation): String? {
        return if (isDirectoryAvailable(location)) {
            getStorageFile(location).absolutePath
        } else {
            // The toast uses the Context carried inside the location itself.
            showDownloadFailedMessage(location.context())
            null
        }
    }

    fun getApkPath(context: Context, versionName: String): String {
        // No folder check is made here; the returned path ends in apks/<versionName> under the
        // chosen root.
        return getStorageFile(StorageLocation.ApkLocation(context, versionName)).absolutePath
    }

    // ========== UTILITY HELPER METHODS ==========

    fun tryOpenExistingFile(context: Context, fileName: String?): Boolean {
        // A null fileName throws at the !! check; the catch turns that exception into false.
        return try {
            val file = getDownloadFile(context, fileName!!)
            if (file != null && file.exists()) {
                FileOpener.openFile(context, file)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e("CpDownloadManager", "Error checking existing file: ${e.message}")
            false
        }
    }

    fun sanitizeFileName(fileName: String?): String {
        // Worked example: "  report:v2?.pdf.. " is trimmed, then ':' and '?' become '_', then
        // trailing dots and spaces are removed, giving "report_v2_.pdf". A null name, or one that
        // is empty after trimming, becomes "download_<millis>".
        return fileName?.trim()
            ?.replace('<', '_')
            ?.replace('>', '_')
            ?.replace(':', '_')
            ?.replace('"', '_')
            ?.replace('|', '_')
            ?.replace('?', '_')
            ?.replace('*', '_')
            ?.replace('\\', '_')
            ?.replace('/', '_')
            ?.trimEnd('.', ' ')
            ?.takeIf { it.isNotEmpty() }
            ?.let { name ->
                if (name.length > 200) {
                    // For names longer than 200 characters, the part before the last dot is cut to
                    // 180 characters and the extension is kept: a 250-character name ending in
                    // ".pdf" becomes 184 characters.
                    val extension = getExtension(name)
                    val baseName = name.substring(0, name.length - extension.length)
                    baseName.take(180) + extension
                } else name
            }
            ?: "download_${System.currentTimeMillis()}"
    }

    /**
     * Shows the same toast as showDownloadFailedMessage.
     */
    fun showDownloadFailed(context: Context) {
        Toast.makeText(
            context,
            context.getString(R.string.error_download_failed),
            Toast.LENGTH_SHORT
        ).show()
    }

    fun getStorageFile(location: StorageLocation): File {
        // The when covers each StorageLocation subtype listed; the *Location variants name folders
        // and the *FileLocation variants name files inside those folders.
        val relativePath = when (location) {
            is StorageLocation.DownloadsLocation -> "Learnova/downloads"
            is StorageLocation.AssignmentLocation -> "Learnova/${location.batchId()}/${location.assignmentId()}"
            is StorageLocation.ReceiptsLocation -> "Learnova/Learnova Receipts"
            is StorageLocation.PostersLocation -> "Learnova/posters"
            is StorageLocation.CoursesContentLocation -> "Learnova/Courses Content"
            is StorageLocation.DoodlingLocation -> "Learnova/Learnova Doodling"
            is StorageLocation.VoiceMemoLocation -> "Learnova/Voice Memo(s)"
            is StorageLocation.MarketingVideosLocation -> "Learnova/Marketing Videos/${location.fileName()}"
            is StorageLocation.BatchLocation -> "Learnova/${location.batchId()}"
            is StorageLocation.ApkLocation -> "Learnova/apks/${location.versionName()}"
            is StorageLocation.DownloadsFileLocation -> "Learnova/downloads/${location.fileName()}"
            is StorageLocation.AssignmentFileLocation -> "Learnova/${location.batchId()}/${location.assignmentId()}/${location.fileName()}"
            is StorageLocation.ReceiptsFileLocation -> "Learnova/Learnova Receipts/${location.fileName()}"
            is StorageLocation.DoodlingFileLocation -> "Learnova/Learnova Doodling/${location.fileName()}"
            is StorageLocation.VoiceMemoFileLocation -> "Learnova/Voice Memo(s)/${location.fileName()}"
            is StorageLocation.BatchFileLocation -> "Learnova/${location.batchId()}/${location.fileName()}"
            is StorageLocation.CoursesFileLocation -> "Learnova/Courses Content/${location.fileName()}"
        }

        // The same relative path is placed under the public Downloads directory or under the
        // external storage root, so a file saved under one setting is not found under the other.
        return if (StorageSettings.useDownloadsDirectory()) {
            File("${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}${File.separator}$relativePath")
        } else {
            File("${Environment.getExternalStorageDirectory()}/$relativePath")
        }
    }

    fun isDirectoryAvailable(location: StorageLocation): Boolean {
        return ensureDirectory(getStorageFile(location))
    }

    fun ensureDirectory(file: File?): Boolean {
        // mkdirs also creates missing parent folders. An existing path counts as available even if
        // it is a plain file.
        return file != null && (file.exists() || file.mkdirs())
    }

    fun replaceSpecialChars(fileName: String): String {
        var newFileName = fileName
        // Each of these characters becomes '-', e.g. "a/b?c#d" becomes "a-b-c-d". sanitizeFileName
        // uses '_' instead.
        val specialChars = "|\\?#*<\":>/'"
        specialChars.toCharArray().forEach {
            if (newFileName.contains(it)) {
                newFileName = newFileName.replace(it, '-')
            }
        }
        return newFileName
    }

    /**
     * modifiedFileName takes priority over fileName. Worked example: name "Notes.v2.pdf", id 42,
     * URL ".../abc123.PDF" gives base "Notes.v2", then "Notes.v2_42.PDF". With an empty name, the
     * URL's last segment is used.
     */
    fun buildFileName(attachment: Attachment, downloadDir: String): String {
        var tmpAttName = if (attachment.modifiedFileName != null) {
            attachment.modifiedFileName
        } else {
            attachment.fileName
        }
        var tmpFileName = attachment.url.substring(attachment.url.lastIndexOf("/") + 1)
        val urlFileName = tmpFileName
        if (!TextUtils.isEmpty(tmpAttName)) {
            // The dot check finds any dot, but the cut is at the last dot, so only the final
            // extension is removed.
            val tmpIdx = tmpAttName!!.indexOf(".")
            if (tmpIdx != -1) {
                tmpAttName = tmpAttName.substring(0, tmpAttName.lastIndexOf("."))
            }

            // Matches only this exact string, including the trailing space. In that case the whole
            // URL segment, with its own name, follows the attachment name.
            if (downloadDir == "Free Study Material ") {
                tmpFileName = tmpAttName + "_" + tmpFileName
            } else {
                // An id of -1 leads to _id, used only when ValidationHelper.isValidID accepts it;
                // otherwise no id is added to the name.
                if (attachment.id != -1) {
                    tmpFileName =
                        tmpAttName + "_" + attachment.id + getExtension(urlFileName)
                } else {
                    if (ValidationHelper.isValidID(attachment._id)) {
                        tmpFileName = tmpAttName + "_" + attachment._id + getExtension(urlFileName)
                    } else {
                        tmpFileName = tmpAttName + getExtension(urlFileName)
                    }
                }
            }
        }
        return replaceSpecialChars(tmpFileName)
    }

    /**
     * The body is identical to buildFileName, so both API branches produce the same name for the
     * same attachment and folder.
     */
    fun buildFileNameWithDate(attachment: Attachment, downloadDir: String): String {
        var tmpAttName = if (attachment.modifiedFileName != null) {
            attachment.modifiedFileName
        } else {
            attachment.fileName
        }
        var tmpFileName = attachment.url.substring(attachment.url.lastIndexOf("/") + 1)
        val urlFileName = tmpFileName
        if (!TextUtils.isEmpty(tmpAttName)) {
            val tmpIdx = tmpAttName!!.indexOf(".")
            if (tmpIdx != -1) {
                tmpAttName = tmpAttName.substring(0, tmpAttName.lastIndexOf("."))
            }

            if (downloadDir == "Free Study Material ") {
                tmpFileName = tmpAttName + "_" + tmpFileName
            } else {
                if (attachment.id != -1) {
                    tmpFileName =
                        tmpAttName + "_" + attachment.id + getExtension(urlFileName)
                } else {
                    if (ValidationHelper.isValidID(attachment._id)) {
                        tmpFileName =
                            tmpAttName + "_" + attachment._id + getExtension(urlFileName)
                    } else {
                        tmpFileName = tmpAttName + getExtension(urlFileName)
                    }
                }
            }
        }
        return replaceSpecialChars(tmpFileName)
    }

    /**
     * Returns the text from the last dot on, dot included: "a.tar.gz" gives ".gz", and "readme"
     * gives "".
     */
    fun getExtension(fileName: String): String {
        return if (fileName.lastIndexOf(".") == -1) {
            ""
        } else {
            fileName.substring(fileName.lastIndexOf("."))
        }
    }

    fun getDownloadFile(context: Context, fileName: String): File? {
        // Files resolved here use the cleaned name in the downloads folder, which is where
        // DownloadManager requests also write.
        return if (isDirectoryAvailable(StorageLocation.DownloadsLocation(context))) {
            getStorageFile(StorageLocation.DownloadsFileLocation(context, fileName))
        } else {
            showDownloadFailedMessage(context)
            null
        }
    }

    // ========== NOTIFICATION METHODS ==========

    fun enqueueDownloadManagerRequest(context: Context, url: String, fileName: String) {
        // The folder must exist first, because DownloadManager writes to the exact destination URI
        // it is given.
        if (!isDirectoryAvailable(StorageLocation.DownloadsLocation(context))) {
            showDownloadFailed(context)
            return
        }

        try {
            val imageUri = Uri.parse(url)
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val request = DownloadManager.Request(imageUri).apply {
                setTitle(context.getString(com.draw.vj.R.string.app_name))
                setDescription(context.getString(R.string.downloading_file))
                // DownloadsFileLocation is where tryOpenExistingFile looks, under either root that
                // StorageSettings selects.
                setDestinationUri(
                    Uri.fromFile(getStorageFile(StorageLocation.DownloadsFileLocation(context, fileName)))
                )
                // The notification stays visible while the download runs and after it completes,
                // so the user can open the file from it.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            }

            val downloadId = downloadManager.enqueue(request)

            // A returned id of -1 is treated as a failed enqueue.
            if (downloadId == -1L) {
                showDownloadFailed(context)
            }

        } catch (e: Exception) {
            Log.e("CpDownloadManager", "Error starting download: ${e.message}")
            showDownloadFailed(context)
        }
    }

    /**
     * An extension on a nullable String, so it can be called directly on url. It needs both a
     * non-empty URL and a non-empty fileName.
     */
    fun String?.isHttpUrl(fileName: String?): Boolean {
        return this?.isNotEmpty() == true &&
                fileName?.isNotEmpty() == true && (this.startsWith("https://") || this.startsWith("http://"))
    }

    fun showDownloadFailedMessage(context: Context) {
        Toast.makeText(
            context,
            context.getString(R.string.error_download_failed),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * On Android Q and later, the image is inserted through MediaStore into Download/<app
     * folder>/posters. Older versions write directly to the posters folder from getStorageFile.
     */
    @Throws(IOException::class)
    fun saveBitmapAsJpeg(bitmap: Bitmap, context: Context, imageFileName: String) {
        // The name gets a space and the current milliseconds, so repeated saves of the same name
        // do not collide.
        val imageName = "$imageFileName ${System.currentTimeMillis()}.jpg"
        val fos: OutputStream? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver?.let { resolver ->
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, imageName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Learnova/posters")
                }
                // insert returns null when the row cannot be created; then fos is null and nothing
                // is written.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                uri?.let { resolver.openOutputStream(it) }
            }
        } else {
            val file = getStorageFile(StorageLocation.PostersLocation(context))
            ensureDirectory(file)
            val imageFile = File(file, imageName)
            FileOutputStream(imageFile)
        }

        // use closes the stream after compression. JPEG quality 100 is the maximum.
        fos?.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }
}
