/*
 * Checks the mapper's three conversions: a media3 Download or a queued triple into a map of url,
 * state and progress; media3 download states into DownloadState values; and a ContentBaseModel
 * into a stored ContentItem.
 */
package app.download.mapper

import android.net.Uri
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import app.download.DownloadConstants.DownloadState
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadMapperTest {

    @Test
    fun downloadsBecomeMaps() {
        // A downloading Download gives its request id as url and 40f as progress 40.0; a null
        // Download gives null url and progress with the unknown state.
        val map = downloadToMap(Download(DownloadRequest("https://v/1.mpd"), Download.STATE_DOWNLOADING, 40f))
        assertEquals("""{"url":"https://v/1.mpd","state":${DownloadState.DOWNLOAD_IN_PROGRESS.state},"progress":40.0}""", map.toString())
        assertEquals("""{"url":null,"state":${DownloadState.DOWNLOAD_UNKNOWN.state},"progress":null}""", downloadToMap(null).toString())
        // A queued entry takes its url from the Uri in the middle of the triple and starts at
        // progress 0.0.
        val queued = queuedDownloadToMap(Triple("a", Uri.parse("https://v/2.mpd"), "b"))
        assertEquals("""{"url":"https://v/2.mpd","state":${DownloadState.DOWNLOAD_QUEUED.state},"progress":0.0}""", queued.toString())
        assertEquals("null", queuedDownloadToMap(null)["url"].asString)
    }

    @Test
    fun media3StatesMapToAppStates() {
        // Each state constant the Download declares has an app state; 6 is not among them, so it
        // tests the DOWNLOAD_UNKNOWN fallback.
        val expected = mapOf(
            Download.STATE_COMPLETED to DownloadState.DOWNLOAD_SUCCESS,
            Download.STATE_DOWNLOADING to DownloadState.DOWNLOAD_IN_PROGRESS,
            Download.STATE_FAILED to DownloadState.DOWNLOAD_FAILED,
            Download.STATE_QUEUED to DownloadState.DOWNLOAD_QUEUED,
            Download.STATE_REMOVING to DownloadState.DOWNLOAD_REMOVE,
            Download.STATE_RESTARTING to DownloadState.DOWNLOAD_RESUME,
            Download.STATE_STOPPED to DownloadState.DOWNLOAD_PAUSE,
            6 to DownloadState.DOWNLOAD_UNKNOWN
        )
        expected.forEach { (state, appState) ->
            assertEquals(appState, getDownloadState(Download(DownloadRequest("u"), state, 0f)))
        }
    }

    @Test
    fun contentBecomesAnOfflineItem() {
        val content = ContentBaseModel(
            id = 12, name = "Lesson", courseId = 3, courseName = "Physics", vidKey = "k1",
            duration = "01:02:03", videoMaxCount = 5, videoTab = "LIVE_CLASS", liveSessionId = "s9"
        )
        val item = toContentItem(content)
        // 01:02:03 reads as hours, minutes and seconds: 3,600,000 + 120,000 + 3,000 = 3,723,000
        // ms; folder id and name become tag and tags, and status defaults to -1.
        assertEquals(listOf("12", "Lesson", 3, "Physics", "k1", 3_723_000L, -1, "1", 0),
            listOf(item.id, item.title, item.videoDownloadTag, item.tags, item.videoKey, item.duration,
                item.status, item.type, item.isAvailable))
        assertEquals(listOf(1, 0, "s9"), listOf(item.videoMaxCountFlag, item.videoMaxDurationFlag, item.liveSessionId))

        // When duration does not parse, durationInMiliSecond is used; a given status carries over,
        // and a VIDEO tab drops the session id.
        val plain = toContentItem(content.copy(duration = "soon", durationInMiliSecond = 500, videoTab = "VIDEO", status = 2))
        assertEquals(500L, plain.duration)
        assertEquals(2, plain.status)
        assertNull(plain.liveSessionId)
        // Two parts read as minutes and seconds, so 02:00 is 120,000 ms; an empty tab also drops
        // the session id.
        assertEquals(120_000L, toContentItem(content.copy(duration = "02:00")).duration)
        assertNull(toContentItem(content.copy(videoTab = "")).liveSessionId)
    }
}
