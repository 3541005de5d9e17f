/*
 * Tests AttachmentDownloader under Robolectric. It covers enqueuing, opening and refusing general
 * files through DownloadManager, and attachments fetched from a local HTTP server into the course,
 * cache, batch and assignment folders. It also covers failures reaching the listeners, the file
 * names and paths that are built, and saving a bitmap into MediaStore. The server comes from
 * serveFiles and is stopped after each test. Heard records what a listener heard, and await()
 * idles until a file or an error has arrived.
 */
package app.download

import android.app.Application
import android.app.DownloadManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import co.classplus.app.data.model.notices.history.Attachment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uv.StorageSettings
import yb.DownloadListener
import yb.ProgressDownloadListener
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AttachmentDownloaderTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Every path expected below starts here while the storage setting keeps its default.
     */
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    private val server = serveFiles("file body".toByteArray())
    /**
     * Attachments point at the local server through its port.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /**
     * One recorder serves both listener interfaces. It keeps the last file, error and percent it
     * heard.
     */
    private class Heard : DownloadListener, ProgressDownloadListener {
        var file: File? = null
        var error: String? = null
        var percent = -1
        override fun onSuccess(file: File) { this.file = file }
        override fun onError(message: String) { error = message }
        override fun onSuccess(id: Int, url: String, file: File) { this.file = file }
        override fun onFailure(id: Int, url: String, message: String) { error = message }
        override fun onProgress(id: Int, url: String, totalBytes: Long, downloadedBytes: Long, percent: Int) {
            this.percent = percent
        }
        // This returns the recorder, so a test can read error straight after await(), as on the
        // progress failure.
        fun await() = apply { idleUntil { file != null || error != null } }
    }

    @Test
    fun generalFileIsEnqueuedOpenedWhenPresentOrRefused() {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        AttachmentDownloader.downloadGeneralFile(context, "https://host/x.pdf", "a/b?.pdf")
        assertEquals(1, shadowOf(manager).requestCount)
        val request = shadowOf(shadowOf(manager).getRequest(0))
        // Slash and question mark in the name become underscores, so "a/b?.pdf" is saved as
        // "a_b_.pdf".
        assertTrue(request.destination.path!!.endsWith("Download/Learnova/downloads/a_b_.pdf"))
        assertEquals("Learnova", request.title)

        // A file already in the downloads folder is opened with a VIEW intent, and the request
        // count stays at 1.
        File(downloads, "Learnova/downloads/old.pdf").writeText("x")
        AttachmentDownloader.downloadGeneralFile(context, "https://host/old.pdf", "old.pdf")
        assertEquals(1, shadowOf(manager).requestCount)
        assertEquals(Intent.ACTION_VIEW, shadowOf(context).nextStartedActivity.action)

        // An ftp URL and an empty name are both refused with the failure toast, and nothing is
        // enqueued.
        for ((url, name) in listOf("ftp://host/x.pdf" to "x.pdf", "https://host/x.pdf" to "")) {
            ShadowToast.reset()
            AttachmentDownloader.downloadGeneralFile(context, url, name)
            idleUntil(0)
            assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(1, shadowOf(manager).requestCount)
    }

    @Test
    fun attachmentsArriveInTheirFolders() {
        val attachment = Attachment("$base/files/notes.pdf", "Notes.pdf", id = 7)
        val course = Heard()
        AttachmentDownloader.downloadAttachment(context, attachment, 1, course)
        course.await()
        // Download type 1 puts the file in the course content folder.
        assertEquals(File(downloads, "Learnova/Courses Content"), course.file!!.parentFile)
        assertEquals("file body", course.file!!.readText())
        assertTrue(AttachmentDownloader.isCourseAttachmentDownloaded(context, attachment))

        val cached = Heard()
        AttachmentDownloader.downloadAttachmentWithProgress(context, attachment, 0, cached)
        cached.await()
        // Type 0 saves to the app's cache directory. The last progress call reports 100 percent.
        assertEquals(context.cacheDir, cached.file!!.parentFile)
        assertEquals(100, cached.percent)

        val batch = Heard()
        AttachmentDownloader.downloadBatchAttachment(context, attachment, "42", batch)
        batch.await()
        assertEquals(File(downloads, "Learnova/42"), batch.file!!.parentFile)
        assertTrue(AttachmentDownloader.isBatchAttachmentDownloaded(context, attachment, "42"))

        val assignment = Heard()
        AttachmentDownloader.downloadAssignmentAttachment(context, attachment, "42", "9", "s1", assignment)
        assignment.await()
        // The assignment name is the base name, the attachment id and the student value joined by
        // underscores, with the extension last: Notes.pdf, id 7 and s1 give "Notes_7_s1.pdf".
        assertEquals(File(downloads, "Learnova/42/9/Notes_7_s1.pdf"), assignment.file)
        assertTrue(AttachmentDownloader.isAssignmentAttachmentDownloaded(context, attachment, "42", "9", "s1"))
    }

    @Test
    fun failedDownloadsReachTheListenerAndLeaveNoFile() {
        val missing = Attachment("$base/gone/x.pdf", "Report.v2.pdf", id = 3)
        val assignment = Heard()
        AttachmentDownloader.downloadAssignmentAttachment(context, missing, "42", "9", "", assignment)
        assignment.await()
        // The plain assignment callback passes on the downloader's message, which here names the
        // 404 response.
        assertTrue(assignment.error!!.contains("404"))
        assertFalse(AttachmentDownloader.isAssignmentAttachmentDownloaded(context, missing, "42", "9", ""))
        // Only the last extension is cut and an empty student value adds nothing, so the name
        // would have been "Report.v2_3.pdf".
        assertFalse(File(downloads, "Learnova/42/9/Report.v2_3.pdf").exists())

        val progress = Heard()
        AttachmentDownloader.downloadAttachmentWithProgress(context, missing, 1, progress)
        // The progress callback reports the fixed localized text instead of the downloader's
        // message.
        assertEquals("Download failed", progress.await().error)
    }

    @Test
    fun fileNamesAndLocations() {
        val root = "${downloads.path}/Learnova"
        val noName = Attachment("https://host/a/clip_mp4.mp4", "", _id = "ab")
        assertEquals("clip_mp3.mp3", AttachmentDownloader.getBatchAttachmentFile(context, noName, "5")!!.name)
        val named = Attachment("https://host/a/x.pdf", "Essay.docx", _id = "ab", modifiedFileName = "a:b.c.txt")
        // modifiedFileName wins over fileName: ":" becomes "-" and ".txt" is cut. "Courses" then
        // appends _id "ab", and the extension comes from the URL.
        assertEquals("a-b.c_ab.pdf", AttachmentDownloader.buildFileName(named, "Courses"))
        // For this folder the URL's base name "x" is appended instead of _id.
        assertEquals("a-b.c_x.pdf", AttachmentDownloader.buildFileName(named, "Free Study Material "))
        assertEquals("a-b.c_ab.pdf", AttachmentDownloader.getCourseAttachmentFile(context, named)!!.name)
        // Without modifiedFileName, fileName "Essay" and id 0 give "Essay_0" plus the URL's
        // ".pdf".
        assertEquals("Essay_0.pdf", AttachmentDownloader.getAssignmentAttachmentFile(
            context, named.copy(fileName = "Essay", id = 0), "5", "6", null)!!.name)
        // A voice memo is named from digits, so only the shape of the path is checked.
        assertTrue(AttachmentDownloader.getVoiceMemoFile(context)!!.path.matches(Regex("$root/Voice Memo\\(s\\)/voice_\\d+\\.m4a")))
        assertEquals("$root/Learnova Receipts/r1.pdf", AttachmentDownloader.getReceiptFile(context, "https://h/r/r1.pdf")!!.path)
        assertEquals(File("$root/Learnova Doodling/x.pdf"), AttachmentDownloader.getDoodlingFile(context, named))
        assertEquals("$root/Learnova Doodling", AttachmentDownloader.getDoodlingDirectory(context))
        assertEquals("$root/downloads", AttachmentDownloader.getDownloadsDirectory(context))
        assertEquals("$root/apks/1.2.3", AttachmentDownloader.getApkPath(context, "1.2.3"))
        // A 250-character base name is cut to 180 characters and keeps its ".pdf".
        assertEquals("a" .repeat(180) + ".pdf", AttachmentDownloader.sanitizeFileName("a".repeat(250) + ".pdf"))

        // When the preference is false, the folder moves from the Downloads folder to the root of
        // external storage.
        context.getSharedPreferences(StorageSettings.PREFERENCES, 0).edit()
            .putBoolean(StorageSettings.USE_DOWNLOADS_DIRECTORY, false).commit()
        assertEquals("${Environment.getExternalStorageDirectory()}/Learnova/downloads",
            AttachmentDownloader.getDownloadsDirectory(context))
    }

    @Test
    fun bitmapIsSavedAsJpeg() {
        // A 4×4 blank bitmap is enough to produce a JPEG.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        AttachmentDownloader.saveBitmapAsJpeg(bitmap, context, "poster")
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        context.contentResolver.query(downloads, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertTrue(it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)).startsWith("poster "))
            val uri = ContentUris.withAppendedId(downloads, it.getLong(it.getColumnIndexOrThrow("_id")))
            val bytes = context.contentResolver.openInputStream(uri)!!.use { input -> input.readBytes() }
            // The file starts with the JPEG start-of-image marker, the bytes FF D8.
            assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { b -> b.toInt() and 0xFF })
        }
    }
}
