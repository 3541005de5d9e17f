package app.download

import app.download.mapper.toContentItem
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.common.offline.manager.OfflineDownloadRequest
import fj.AppSchedulerProvider
import io.reactivex.rxjava3.core.Observable
import k7.DataManager
import q7.ContentItem

/** Prepares requested content for offline use. */
object DownloadHelper {

    interface DownloadHelperCallback {
        fun onItemsLoaded(contentItemList: List<ContentItem>)
        fun onDownloadHelperNetworkError(retrofitException: RetrofitException?)
    }

    /**
     * Stores the request's content as an item, unless contentList holds it already; with
     * fetchSignedUrl its url is first the manifest URL that the server signs for its video key.
     * The callback hears the list, or the failed call, on the main thread.
     */
    fun prepareDownload(
        dataManager: DataManager,
        downloadRequest: OfflineDownloadRequest,
        contentList: List<ContentItem>,
        fetchSignedUrl: Boolean,
        callback: DownloadHelperCallback
    ) {
        // Items match by id only, so an item already in contentList is neither signed nor saved
        // again, and the callback gets contentList as it is.
        val item = toContentItem(downloadRequest.content)
        if (contentList.any { it.id == item.id }) {
            callback.onItemsLoaded(contentList)
            return
        }
        // The signed link overwrites the item's url in place; a response without drmUrls leaves
        // url null.
        val signedItem = if (fetchSignedUrl) {
            dataManager.fetchSignedUrlByVideoKey(dataManager.accessToken, item.videoKey, true)
                .map { item.apply { url = it.drmUrls?.manifestUrl } }
        } else {
            Observable.just(item)
        }
        // The signing call, the save and the list building run on the io scheduler; only the
        // callback runs on the main thread.
        val schedulers = AppSchedulerProvider()
        // The callback gets a new list with the item appended, and contentList is left as it was.
        // A failure that is not a RetrofitException reaches the callback as null.
        signedItem.map { dataManager.saveContent(it); ArrayList(contentList + it) }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
            .subscribe({ callback.onItemsLoaded(it) }, { callback.onDownloadHelperNetworkError(it as? RetrofitException) })
    }
}
