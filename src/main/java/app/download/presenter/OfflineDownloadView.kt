package app.download.presenter

import q7.ContentItem
import q7.ContentSummary

/** The offline downloads screen, as its presenter drives it. */
interface OfflineDownloadView {
    fun showLoading()
    fun hideLoading()
    fun showErrorMessage(message: String)
    fun showAllDownloads(downloads: ArrayList<ContentSummary>)
    fun showFolderContents(folderContents: ArrayList<ContentItem>, folderName: String?)
    fun showDownloadedContent(contents: ArrayList<ContentItem>)
    fun onDownloadsReady()

    /** A license was stored; the screen may try again, as attempt number retry. */
    fun retryWithLicense(retry: Int)
}

/** Hands the next attempt to the attached view. */
fun incrementRetry(presenter: OfflineDownloadPresenter<*>, retry: Int) {
    // Does nothing once the view is detached, since mvpView throws then. For example, retry 1
    // reaches the view as 2.
    if (presenter.isViewAttached) presenter.mvpView.retryWithLicense(retry + 1)
}
