/*
 * Presenter for the offline downloads screen. It reads folder contents, downloaded content,
 * download summaries and contents-for-download from DataManager on the io scheduler and delivers
 * them on the ui scheduler. Every subscription goes into compositeDisposable, is bracketed by
 * showLoading/hideLoading, and stops early once the view is detached. loadContentsForDownload
 * stores isOfflineMode and passes this presenter as the callback to
 * DownloadHelper.prepareDownload; that flag later decides how onDownloadHelperNetworkError reports
 * failures. fetchDrmLicenseUrl picks a signed-URL lookup, stores the returned DRM URLs, then calls
 * incrementRetry on the main thread.
 */
package app.download.presenter

import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.jwplayer.JWSignatureData
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.BasePresenter
import co.classplus.app.ui.common.offline.manager.OfflineDownloadRequest
import co.classplus.app.ui.common.offline.player.DrmLicenseStore
import fj.SchedulerProvider
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import k7.DataManager
import q7.ContentItem
import q7.ContentSummary
import app.download.mapper.isValidId
import app.download.mapper.isValidString
import app.download.DateUtils
import app.download.DownloadConstants
import app.download.DownloadHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.inject.Inject

class OfflineDownloadPresenter<V : OfflineDownloadView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) :
    BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable),
    OfflineDownloadPresenterContract<V>, DownloadHelper.DownloadHelperCallback {

    /**
     * Only loadContentsForDownload sets this flag. While it is false, network errors go through
     * handleApiError.
     */
    private var isOfflineMode = false

    /**
     * In offline mode the user sees a fixed connection-failed string. Otherwise the exception,
     * which may be null, goes to handleApiError.
     */
    override fun onDownloadHelperNetworkError(retrofitException: RetrofitException?) {
        if (isOfflineMode) mvpView.showErrorMessage(
            ClassplusApplication.context.getString(
                co.jones.szlui.R.string.network_connection_failed
            )
        )
        else handleApiError(retrofitException, null, null)
    }

    /**
     * Incremented each time the DRM signature request fails.
     */
    private var retryCount: Int = 0

    /**
     * Marks the content with the NO availability flag and stamps it with the current UTC time,
     * formatted to milliseconds with a literal 'Z'.
     */
    override fun saveContentDownloadState(content: ContentItem) {
        val contentId = content.id
        val lastUpdated = DateUtils.getCurrentTimeInUtc(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        )
        val availableDownload =
            DownloadConstants.YesNoFlag.NO.value
        dataManager.updateDownloadState(
            id = contentId,
            lastUpdated = lastUpdated,
            availableDownload = availableDownload
        )
    }

    /**
     * The loaded list is ignored; the view is only told that downloads are ready.
     */
    override fun onItemsLoaded(contentItemList: List<ContentItem>) {
        mvpView.onDownloadsReady()
    }

    /**
     * The full summary list is reloaded right after the delete call returns, so the view
     * refreshes.
     */
    override fun deleteDownload(downloadId: Int) {
        dataManager.deleteContent(downloadId)
        loadAllDownloads()
    }

    override fun loadFolderContents(folderId: Int, folderName: String?) {
        mvpView.showLoading()
        compositeDisposable.add(
            dataManager.getFolderContents(folderId).subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui()).subscribe({ resList ->
                    if (!isViewAttached) return@subscribe
                    mvpView.hideLoading()
                    mvpView.showFolderContents(
                        folderContents = resList as ArrayList<ContentItem>, folderName = folderName
                    )
                }, { throwable ->
                    if (!isViewAttached) return@subscribe
                    mvpView.hideLoading()
                    // The safe cast turns any non-Retrofit throwable into null before it is handed
                    // to handleApiError.
                    handleApiError(throwable as? RetrofitException, null, null)
                })
        )
    }

    override fun removeContentAndReload(contentId: String, folderId: String?) {
        dataManager.removeContent(contentId)
        // Reloads the same folder the content was removed from.
        loadDownloadedContent(folderId)
    }

    override fun loadDownloadedContent(folderId: String?) {
        mvpView.showLoading()
        compositeDisposable.add(
            dataManager.getDownloadedContent(folderId = folderId).subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui()).subscribe({ resList ->
                    if (!isViewAttached) return@subscribe
                    mvpView.hideLoading()
                    mvpView.showDownloadedContent(resList as ArrayList<ContentItem>)
                }, { throwable ->
                    if (!isViewAttached) return@subscribe
                    mvpView.hideLoading()
                    handleApiError(throwable as? RetrofitException, null, null)
                })
        )
    }

    override fun loadContentsForDownload(
        downloadRequest: OfflineDownloadRequest, isOfflineMode: Boolean
    ) {
        this.isOfflineMode = isOfflineMode
        mvpView.showLoading()
        compositeDisposable.add(
            dataManager.contentsForDownload.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui()).subscribe({ contentList ->
                    if (!isViewAttached) return@subscribe
                    mvpView.hideLoading()
                    // prepareDownload receives the freshly loaded list, and this presenter
                    // receives its DownloadHelperCallback events.
                    DownloadHelper.prepareDownload(dataManager, downloadRequest,
                        contentList,
                        true,
                        this@OfflineDownloadPresenter
                    )
                }, {
                    // On failure only the loading indicator is hidden; no error is shown from
                    // here.
                    if (!isViewAttached) return@subscribe
                    mvpView.hideLoading()
                })
        )
    }

    override fun loadAllDownloads() {
        mvpView.showLoading()
        compositeDisposable.add(
            dataManager.allDownloads.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui()).subscribe({ resList ->
                    if (!isViewAttached) return@subscribe
                    mvpView.hideLoading()
                    mvpView.showAllDownloads(resList as ArrayList<ContentSummary>)
                }, { throwable ->
                    if (!isViewAttached) return@subscribe
                    mvpView.hideLoading()
                    handleApiError(throwable as? RetrofitException, null, null)
                })
        )
    }

    /**
     * Lookup priority is videoId, then videoKey, then signedUrl. For example, an invalid videoId
     * with a valid videoKey uses the key lookup. The method returns without a request when
     * contentId is null or empty, or when none of the three qualifies.
     */
    override fun fetchDrmLicenseUrl(
        contentId: String?, signedUrl: String?, videoKey: String?, videoId: Int?, retry: Int
    ) {
        if (contentId.isNullOrEmpty()) return

        val signatureCall: Observable<JWSignatureData>? = when {
            videoId.isValidId() -> {
                dataManager.fetchSignedUrlByVideoId(dataManager.accessToken, videoId, true)
            }
            videoKey.isValidString() -> {
                dataManager.fetchSignedUrlByVideoKey(dataManager.accessToken, videoKey, true)
            }
            signedUrl.isValidString() -> {
                dataManager.fetchSignedUrlByLink(
                    dataManager.accessToken, signedUrl, contentId, true
                )
            }
            else -> null
        }

        if (signatureCall == null) return

        signatureCall.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ signatureData ->
                // Stores the DRM URLs, then continues on the main thread
                CoroutineScope(Dispatchers.IO).launch {
                    DrmLicenseStore.saveLicense(
                        videoId = contentId,
                        url = signatureData.drmUrls?.manifestUrl,
                        cert = "",
                        token = signatureData.drmUrls?.licenseUrl
                    )

                    withContext(Dispatchers.Main) {
                        // Runs only after saveLicense completes, and passes the caller's retry
                        // value unchanged.
                        incrementRetry(this@OfflineDownloadPresenter, retry)
                    }
                }
            }) {
                // The failure path only increments retryCount; the view is not notified.
                retryCount++
            }.let { compositeDisposable.add(it) }
    }
}
