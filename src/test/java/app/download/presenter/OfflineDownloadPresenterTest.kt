package app.download.presenter

import app.download.idleUntil
import app.download.startSigningServer
import app.download.mapper.toContentItem
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.ui.common.offline.manager.OfflineDownloadRequest
import co.classplus.app.ui.common.offline.player.DrmLicenseStore
import fj.AppSchedulerProvider
import io.reactivex.rxjava3.disposables.CompositeDisposable
import k7.AppDataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import q7.ContentItem
import q7.ContentSummary

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadPresenterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = startSigningServer()
    private val view = RecordingView()
    private lateinit var dataManager: AppDataManager
    private lateinit var presenter: OfflineDownloadPresenter<RecordingView>

    class RecordingView : OfflineDownloadView {
        val events = mutableListOf<String>()
        private fun ids(items: List<ContentItem>) = items.map { it.id }
        override fun showLoading() { events += "loading" }
        override fun hideLoading() { events += "hidden" }
        override fun showErrorMessage(message: String) { events += "error $message" }
        override fun showAllDownloads(downloads: ArrayList<ContentSummary>) { events += "all $downloads" }
        override fun showFolderContents(folderContents: ArrayList<ContentItem>, folderName: String?) {
            events += "folder $folderName ${ids(folderContents)}"
        }
        override fun showDownloadedContent(contents: ArrayList<ContentItem>) { events += "downloaded ${ids(contents)}" }
        override fun onDownloadsReady() { events += "ready" }
        override fun retryWithLicense(retry: Int) { events += "retry $retry" }

        /** Runs the main looper until the view has heard an event that starts with prefix, and takes it. */
        fun next(prefix: String): String {
            idleUntil { events.any { it.startsWith(prefix) } }
            // Clearing every event keeps earlier loading or hidden lines from satisfying a later
            // wait.
            return events.first { it.startsWith(prefix) }.also { events.clear() }
        }
    }

    private fun content(id: Int, folder: Int, vidKey: String? = "k$id") =
        ContentBaseModel(id = id, name = "Lesson $id", courseId = folder, courseName = "Course $folder", vidKey = vidKey)

    private fun store(id: Int, folder: Int, available: Int) =
        dataManager.saveContent(toContentItem(content(id, folder)).apply { isAvailable = available })

    @Before
    fun attach() {
        dataManager = AppDataManager(context)
        presenter = OfflineDownloadPresenter(dataManager, AppSchedulerProvider(), CompositeDisposable())
        presenter.onAttach(view)
        // Item 1 is stored not available, items 2 and 4 available; the counts and lists below
        // follow from this.
        store(1, 3, 0)
        store(2, 3, 1)
        store(4, 5, 1)
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun loadsShowFoldersAndTheirItems() {
        presenter.loadAllDownloads()
        // showLoading is heard before loadAllDownloads returns, so no wait is needed.
        assertEquals("loading", view.events.first())
        // The count includes unavailable item 1: folder 3 holds items 1 and 2, so count 2.
        assertEquals("all [ContentSummary(id=3, name=Course 3, count=2), ContentSummary(id=5, name=Course 5, count=1)]", view.next("all"))
        presenter.loadFolderContents(3, "Course 3")
        assertEquals("folder Course 3 [1, 2]", view.next("folder"))
        // Downloaded lists hold only available items: folder 3 gives item 2, and null gives items
        // 2 and 4 from both folders.
        presenter.loadDownloadedContent("3")
        assertEquals("downloaded [2]", view.next("downloaded"))
        presenter.loadDownloadedContent(null)
        assertEquals("downloaded [2, 4]", view.next("downloaded"))
    }

    @Test
    fun deletingAFolderOrAnItemReloads() {
        presenter.deleteDownload(3)
        assertEquals("all [ContentSummary(id=5, name=Course 5, count=1)]", view.next("all"))
        // Removing item 4 reloads folder 5's downloaded list, now empty, just as deleting folder 3
        // reloaded the summary.
        presenter.removeContentAndReload("4", "5")
        assertEquals("downloaded []", view.next("downloaded"))
    }

    @Test
    fun downloadStateIsRecordedAsNotAvailable() {
        // Item 2 was stored available; saving its state sets 0 and stamps lastUpdated in ISO-8601
        // UTC form with milliseconds.
        presenter.saveContentDownloadState(toContentItem(content(2, 3)))
        val item = dataManager.contentsForDownload.blockingFirst().first { it.id == "2" }
        assertEquals(0, item.isAvailable)
        assertTrue(item.lastUpdated.toString().matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
    }

    @Test
    fun requestedContentIsAddedOnceWithItsSignedUrl() {
        presenter.loadContentsForDownload(OfflineDownloadRequest(content(9, 3)), false)
        assertEquals("ready", view.next("ready"))
        // Asking for content 9 again adds no second row.
        presenter.loadContentsForDownload(OfflineDownloadRequest(content(9, 3)), false)
        assertEquals("ready", view.next("ready"))
        val stored = dataManager.contentsForDownload.blockingFirst()
        assertEquals(listOf("1", "2", "4", "9"), stored.map { it.id })
        // The url is the manifest URL the server signed from video key k9.
        assertTrue(stored.last().url!!.contains("/drm/k9/manifest.mpd?sig="))

        presenter.loadContentsForDownload(OfflineDownloadRequest(content(10, 3, vidKey = null)), false)
        // With no video key the server answers 400, and its message reaches the view.
        assertEquals("error videoKey is required", view.next("error"))
        server.stop(0)
        // With the server down, both flag values give the same network error, and neither adds
        // content 11, leaving 4 items.
        presenter.loadContentsForDownload(OfflineDownloadRequest(content(11, 3)), true)
        assertEquals("error Network connection failed", view.next("error"))
        presenter.loadContentsForDownload(OfflineDownloadRequest(content(11, 3)), false)
        assertEquals("error Network connection failed", view.next("error"))
        assertEquals(4, dataManager.contentsForDownload.blockingFirst().size)
    }

    @Test
    fun drmLicenseUrlsAreStoredUnderTheContentId() {
        val licenses = context.getSharedPreferences(DrmLicenseStore.PREFERENCES, 0)
        // Video id 77 is signed by id; each success calls retryWithLicense with the retry count
        // plus one.
        presenter.fetchDrmLicenseUrl("c1", "https://v/x.m3u8", "k1", 77, 0)
        assertEquals("retry 1", view.next("retry"))
        // With video id -1 the key k1 is signed instead, stored under c2_token.
        presenter.fetchDrmLicenseUrl("c2", "https://v/x.m3u8", "k1", -1, 1)
        assertEquals("retry 2", view.next("retry"))
        presenter.fetchDrmLicenseUrl("c3", "https://v/x.m3u8", null, null, 2)
        assertEquals("retry 3", view.next("retry"))
        assertTrue(licenses.getString("c1_url", "")!!.contains("/drm/77/manifest.mpd?sig="))
        assertTrue(licenses.getString("c2_token", "")!!.contains("/drm/k1/license?sig="))
        assertTrue(licenses.getString("c3_url", "")!!.contains("/drm/https%3A%2F%2Fv%2Fx.m3u8/manifest.mpd?sig="))

        // An empty content id stores nothing, and neither does c4 with the server stopped; neither
        // case calls back the view.
        presenter.fetchDrmLicenseUrl("", null, "k1", null, 0)
        server.stop(0)
        presenter.fetchDrmLicenseUrl("c4", null, "k1", null, 0)
        idleUntil(1000)
        // Keys are the content id, an underscore, then url or token, so only c1, c2 and c3 remain.
        assertEquals(setOf("c1", "c2", "c3"), licenses.all.keys.map { it.substringBefore("_") }.toSet())
        assertEquals(emptyList<String>(), view.events)
    }
}
