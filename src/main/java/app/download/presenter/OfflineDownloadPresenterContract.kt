/*
 * Declares the operations the offline downloads view calls on its presenter.
 * OfflineDownloadPresenter implements all of them and reports results back through the view's show
 * callbacks.
 */
package app.download.presenter

import co.classplus.app.ui.common.offline.manager.OfflineDownloadRequest
import o8.MvpView
import q7.ContentItem

interface OfflineDownloadPresenterContract<V : OfflineDownloadView> : MvpView<V> {
    fun saveContentDownloadState(content: ContentItem)
    fun deleteDownload(downloadId: Int)
    fun loadFolderContents(folderId: Int, folderName: String?)
    fun removeContentAndReload(contentId: String, folderId: String?)
    fun loadDownloadedContent(folderId: String?)
    fun loadContentsForDownload(downloadRequest: OfflineDownloadRequest, isOfflineMode: Boolean)
    fun loadAllDownloads()
    /**
     * retry is passed through unchanged to incrementRetry after the DRM URLs are saved.
     */
    fun fetchDrmLicenseUrl(contentId: String?, signedUrl: String?, videoKey: String?, videoId: Int?, retry: Int)
}
