/*
 * Drives the launched app end to end: a request for one lesson lists its folder with a count, and
 * tapping that row lists the lesson and titles the screen with the folder name.
 */
package app.download.presenter

import android.widget.ListView
import app.download.idleUntil
import app.download.launchApp
import app.download.rows
import app.download.startSigningServer
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.ui.common.offline.manager.OfflineDownloadRequest
import co.jones.szlui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadActivityTest {

    @Test
    fun requestedContentIsListedInItsFolder() {
        // Started first so the requested content can get a signed URL.
        val server = startSigningServer()
        val request = OfflineDownloadRequest(
            ContentBaseModel(id = 7, name = "Lesson 7", courseId = 3, courseName = "Physics", vidKey = "k7")
        )
        val activity = launchApp { putExtra(OfflineDownloadActivity.EXTRA_DOWNLOAD_REQUEST, request) }
        idleUntil { activity.rows().isNotEmpty() }
        assertEquals(listOf("Physics (1)"), activity.rows())

        // Row 0 is the only folder; the click replaces the list with its items.
        activity.requireViewById<ListView>(R.id.downloads).performItemClick(null, 0, 0)
        idleUntil { activity.rows() == listOf("Lesson 7") }
        assertEquals(listOf("Lesson 7"), activity.rows())
        assertEquals("Physics", activity.title)
        server.stop(0)
    }
}
