/*
 * The screen builds its presenter in onCreate, attaches it and asks for the folder list. If the
 * intent carries a download request, it also hands that request over. Rows are rebuilt as plain
 * text from whatever the presenter returns. The folders field records whether the rows are
 * currently folders, which decides whether a tap opens one. onDestroy detaches the presenter
 * before the activity goes away.
 */
package app.download.presenter

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import co.classplus.app.ui.common.offline.manager.OfflineDownloadRequest
import co.jones.szlui.R
import fj.AppSchedulerProvider
import io.reactivex.rxjava3.disposables.CompositeDisposable
import k7.AppDataManager
import q7.ContentItem
import q7.ContentSummary

/**
 * The offline downloads screen: the folders of offline content, and a folder's items once tapped.
 * Opened with a download request, it first takes that content offline.
 */
class OfflineDownloadActivity : Activity(), OfflineDownloadView {
    private lateinit var presenter: OfflineDownloadPresenter<OfflineDownloadActivity>
    private lateinit var progress: ProgressBar
    private lateinit var list: ListView

    /** The folders the list shows; null while it shows items. */
    private var folders: List<ContentSummary>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_download)
        progress = requireViewById(R.id.progress)
        list = requireViewById(R.id.downloads)
        // position indexes folders, which matches the rows only while folders are shown. Once
        // items are shown, folders is null and taps do nothing.
        list.setOnItemClickListener { _, _, position, _ ->
            folders?.get(position)?.let { presenter.loadFolderContents(it.id, it.name) }
        }
        // The data manager, schedulers and disposables are created here for this screen alone.
        presenter = OfflineDownloadPresenter(AppDataManager(this), AppSchedulerProvider(), CompositeDisposable())
        // The view is attached before any load, so results have a view to reach.
        presenter.onAttach(this)
        presenter.loadAllDownloads()
        (intent.getSerializableExtra(EXTRA_DOWNLOAD_REQUEST) as? OfflineDownloadRequest)?.let {
            // The offline-mode flag defaults to false when the extra is absent.
            presenter.loadContentsForDownload(it, intent.getBooleanExtra(EXTRA_OFFLINE_MODE, false))
        }
    }

    /**
     * The presenter is detached before super.onDestroy, while the activity still exists.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    override fun showLoading() {
        progress.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        progress.visibility = View.GONE
    }

    override fun showErrorMessage(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    override fun showAllDownloads(downloads: ArrayList<ContentSummary>) {
        // Each folder becomes a row of its name and count, for example "Physics (3)".
        show(downloads.map { "${it.name} (${it.count})" })
        // This is set after the adapter, so the click positions line up with these rows.
        folders = downloads
    }

    override fun showFolderContents(folderContents: ArrayList<ContentItem>, folderName: String?) {
        // A null folderName is passed to setTitle as it is.
        setTitle(folderName)
        showDownloadedContent(folderContents)
    }

    override fun showDownloadedContent(contents: ArrayList<ContentItem>) {
        show(contents.map { it.title.orEmpty() })
        // Clearing folders makes taps on item rows do nothing.
        folders = null
    }

    /**
     * Both this and retryWithLicense reload the folder list; the retry number is not used here.
     */
    override fun onDownloadsReady() = presenter.loadAllDownloads()

    override fun retryWithLicense(retry: Int) = presenter.loadAllDownloads()

    private fun show(rows: List<String>) {
        // A new adapter replaces the old rows entirely.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    /**
     * The intent extra keys that onCreate reads.
     */
    companion object {
        const val EXTRA_DOWNLOAD_REQUEST = "download_request"
        const val EXTRA_OFFLINE_MODE = "offline_mode"
    }
}
