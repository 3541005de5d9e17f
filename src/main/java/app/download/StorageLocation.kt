/*
 * Names one place in the app's storage, either a folder or a file inside one. Each subclass passes
 * the base constructor only the values its kind needs, and leaves the others null. Readers get the
 * values back through the accessor functions.
 */
package app.download

import android.content.Context

/**
 * A folder or file of the app's storage; AttachmentDownloader.getStorageFile turns each kind into
 * its path. Each kind is built with the values its path needs.
 */
sealed class StorageLocation(
    private val context: Context,
    private val batchId: String? = null,
    private val assignmentId: String? = null,
    private val fileName: String? = null,
    private val versionName: String? = null
) {
    /**
     * Each accessor returns null for any value its kind does not set. For example, batchId() of an
     * ApkLocation is null.
     */
    fun context() = context
    fun batchId() = batchId
    fun assignmentId() = assignmentId
    fun fileName() = fileName
    fun versionName() = versionName

    /**
     * These folder kinds carry only the context, because their path needs nothing else.
     */
    class DownloadsLocation(context: Context) : StorageLocation(context)
    class ReceiptsLocation(context: Context) : StorageLocation(context)
    class PostersLocation(context: Context) : StorageLocation(context)
    class CoursesContentLocation(context: Context) : StorageLocation(context)
    class DoodlingLocation(context: Context) : StorageLocation(context)
    class VoiceMemoLocation(context: Context) : StorageLocation(context)
    /**
     * A batch's folder, named by the batch id.
     */
    class BatchLocation(context: Context, batchId: String) : StorageLocation(context, batchId)
    class AssignmentLocation(context: Context, batchId: String, assignmentId: String) :
        StorageLocation(context, batchId, assignmentId)
    /**
     * The named argument sets only versionName and leaves batchId, assignmentId and fileName null.
     */
    class ApkLocation(context: Context, versionName: String) :
        StorageLocation(context, versionName = versionName)
    class MarketingVideosLocation(context: Context, fileName: String) :
        StorageLocation(context, fileName = fileName)
    /**
     * The file kinds add a fileName to the matching folder kind.
     */
    class DownloadsFileLocation(context: Context, fileName: String) :
        StorageLocation(context, fileName = fileName)
    class ReceiptsFileLocation(context: Context, fileName: String) :
        StorageLocation(context, fileName = fileName)
    class DoodlingFileLocation(context: Context, fileName: String) :
        StorageLocation(context, fileName = fileName)
    class VoiceMemoFileLocation(context: Context, fileName: String) :
        StorageLocation(context, fileName = fileName)
    class CoursesFileLocation(context: Context, fileName: String) :
        StorageLocation(context, fileName = fileName)
    /**
     * batchId goes in by position and fileName by name, so assignmentId stays null.
     */
    class BatchFileLocation(context: Context, batchId: String, fileName: String) :
        StorageLocation(context, batchId, fileName = fileName)
    /**
     * The only kind that sets all four optional values, in the constructor's order.
     */
    class AssignmentFileLocation(context: Context, batchId: String, assignmentId: String, fileName: String) :
        StorageLocation(context, batchId, assignmentId, fileName)
}
