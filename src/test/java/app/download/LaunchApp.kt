package app.download

import app.download.presenter.OfflineDownloadActivity
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.ui.common.offline.manager.OfflineDownloadRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, with the signing server stand-in running, and prints what the
 * screen shows. Not a test of the suite: the README's start command runs it, and -Dcontent.id,
 * -Dcontent.name, -Dfolder.id, -Dfolder.name and -Dvideo.key put a download request in its Intent.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val server = startSigningServer()
        // Without -Dcontent.id the extra holds a null request; a content or folder id that is not
        // a number throws from toInt().
        val request = System.getProperty("content.id")?.let {
            OfflineDownloadRequest(
                ContentBaseModel(
                    id = it.toInt(), name = System.getProperty("content.name"),
                    courseId = System.getProperty("folder.id")?.toInt(), courseName = System.getProperty("folder.name"),
                    vidKey = System.getProperty("video.key")
                )
            )
        }
        val activity = launchApp { putExtra(OfflineDownloadActivity.EXTRA_DOWNLOAD_REQUEST, request) }
        // A fixed three seconds with no condition, so the print shows whatever had loaded by then.
        idleUntil(3000)
        println("${activity.title}\n" + activity.rows().joinToString("\n") { "  $it" })
        server.stop(0)
    }
}
