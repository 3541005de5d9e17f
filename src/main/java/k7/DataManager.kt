package k7

import co.classplus.app.data.model.jwplayer.JWSignatureData
import io.reactivex.rxjava3.core.Observable
import q7.ContentItem
import q7.ContentSummary

/** The app's data: offline content on this device, and the server's signed links. */
interface DataManager {
    val accessToken: String?

    /** One summary a folder. */
    val allDownloads: Observable<List<ContentSummary>>

    /** Every stored item. */
    val contentsForDownload: Observable<List<ContentItem>>

    /**
     * Every stored item of the folder, whether available or not.
     */
    fun getFolderContents(folderId: Int): Observable<List<ContentItem>>

    /** The folder's items available offline; all folders' when folderId is null. */
    fun getDownloadedContent(folderId: String?): Observable<List<ContentItem>>

    /**
     * An item with the same id already stored is replaced.
     */
    fun saveContent(item: ContentItem)

    /** Deletes the downloads of a folder. */
    fun deleteContent(downloadId: Int)

    fun removeContent(contentId: String)

    /**
     * Sets lastUpdated and the availability flag of the item with this id.
     */
    fun updateDownloadState(id: String, lastUpdated: String, availableDownload: Int)

    /**
     * isDrm is sent to the server as a query flag; each call returns the server's signed links.
     */
    fun fetchSignedUrlByVideoId(token: String?, videoId: Int?, isDrm: Boolean): Observable<JWSignatureData>

    fun fetchSignedUrlByVideoKey(token: String?, videoKey: String?, isDrm: Boolean): Observable<JWSignatureData>

    fun fetchSignedUrlByLink(token: String?, url: String?, contentId: String?, isDrm: Boolean): Observable<JWSignatureData>
}
