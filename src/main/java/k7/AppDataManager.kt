/*
 * Stores offline content in one SQLite table and fetches signed links through Retrofit. The reads
 * return Observables built with fromCallable, so each subscription runs its query on the scheduler
 * it subscribes on. The writes are plain calls that block. items() rebuilds each item from its
 * stored JSON and then overlays the is_available and last_updated columns. updateDownloadState
 * changes only those columns, so the columns are the current values. Every failed server call
 * reaches subscribers as a RetrofitException.
 */
package k7

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.download.DownloadConstants.YesNoFlag
import co.classplus.app.data.model.jwplayer.JWSignatureData
import co.classplus.app.data.network.retrofit.RetrofitException
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import q7.ContentItem
import q7.ContentSummary
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * The app's DataManager: offline content in SQLite, one row an item (the item as JSON beside the
 * columns it is looked up and updated by), and the signing server through Retrofit at the base
 * URL that the app's preferences name.
 */
class AppDataManager(context: Context) : DataManager {
    private val preferences = context.getSharedPreferences(PREFERENCES, 0)
    /**
     * The database is opened on the first query or write, not when the class is built.
     */
    private val database by lazy { Database(context).writableDatabase }
    private val gson = Gson()
    /**
     * The base URL is read once, here. Retrofit rejects a base URL whose path does not end in "/".
     */
    private val api = Retrofit.Builder()
        .baseUrl(preferences.getString(API_BASE_URL, DEFAULT_API_BASE_URL)!!)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build()
        .create(SigningApi::class.java)

    override val accessToken: String?
        get() = preferences.getString(ACCESS_TOKEN, null)

    override val allDownloads: Observable<List<ContentSummary>>
        get() = Observable.fromCallable {
            // Rows are grouped per folder and counted, so a folder holding three items gives
            // ContentSummary(id, name, 3). The name comes from one of the group's rows.
            query("SELECT folder_id, folder_name, COUNT(*) FROM content GROUP BY folder_id", emptyArray()) {
                ContentSummary(it.getInt(0), it.getString(1), it.getInt(2))
            }
        }

    /**
     * An empty clause selects every row.
     */
    override val contentsForDownload: Observable<List<ContentItem>>
        get() = items("", emptyArray())

    override fun getFolderContents(folderId: Int) = items("WHERE folder_id = ?", arrayOf(folderId.toString()))

    override fun getDownloadedContent(folderId: String?): Observable<List<ContentItem>> {
        // YES's value is compared as text, "1".
        val available = YesNoFlag.YES.value.toString()
        return if (folderId == null) items("WHERE is_available = ?", arrayOf(available))
        else items("WHERE folder_id = ? AND is_available = ?", arrayOf(folderId, available))
    }

    private fun items(where: String, args: Array<String>) = Observable.fromCallable {
        query("SELECT item, is_available, last_updated FROM content $where", args) {
            // The JSON keeps the values the item had when it was saved. The two columns hold any
            // later state.
            gson.fromJson(it.getString(0), ContentItem::class.java).apply {
                isAvailable = it.getInt(1)
                lastUpdated = it.getString(2)
            }
        }
    }

    private fun <T : Any> query(sql: String, args: Array<String>, row: (Cursor) -> T): List<T> =
        database.rawQuery(sql, args).use { cursor ->
            ArrayList<T>().apply { while (cursor.moveToNext()) add(row(cursor)) }
        }

    override fun saveContent(item: ContentItem) {
        val values = ContentValues().apply {
            put("id", item.id)
            put("folder_id", item.videoDownloadTag)
            put("folder_name", item.tags)
            put("is_available", item.isAvailable)
            // lastUpdated is stored as its text, so the initial 0 becomes "0".
            put("last_updated", item.lastUpdated.toString())
            put("item", gson.toJson(item))
        }
        // With REPLACE, saving an id that already exists swaps in the new row, so duplicates never
        // pile up.
        database.insertWithOnConflict("content", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun deleteContent(downloadId: Int) {
        // This deletes every row whose folder_id matches, which means the whole folder.
        database.delete("content", "folder_id = ?", arrayOf(downloadId.toString()))
    }

    override fun removeContent(contentId: String) {
        database.delete("content", "id = ?", arrayOf(contentId))
    }

    override fun updateDownloadState(id: String, lastUpdated: String, availableDownload: Int) {
        val values = ContentValues().apply {
            put("last_updated", lastUpdated)
            put("is_available", availableDownload)
        }
        // An id with no row changes nothing. The item JSON keeps its old values, and items()
        // covers them with these columns.
        database.update("content", values, "id = ?", arrayOf(id))
    }

    override fun fetchSignedUrlByVideoId(token: String?, videoId: Int?, isDrm: Boolean) =
        api.signedUrlByVideoId(token, videoId, isDrm).asRetrofitCall()

    override fun fetchSignedUrlByVideoKey(token: String?, videoKey: String?, isDrm: Boolean) =
        api.signedUrlByVideoKey(token, videoKey, isDrm).asRetrofitCall()

    override fun fetchSignedUrlByLink(token: String?, url: String?, contentId: String?, isDrm: Boolean) =
        api.signedUrlByLink(token, url, contentId, isDrm).asRetrofitCall()

    private fun <T : Any> Observable<T>.asRetrofitCall(): Observable<T> =
        onErrorResumeNext { Observable.error(RetrofitException.from(it)) }

    private interface SigningApi {
        @GET("signed-url/video-id")
        fun signedUrlByVideoId(
            @Header(ACCESS_TOKEN) token: String?, @Query("videoId") videoId: Int?, @Query("isDrm") isDrm: Boolean
        ): Observable<JWSignatureData>

        @GET("signed-url/video-key")
        fun signedUrlByVideoKey(
            @Header(ACCESS_TOKEN) token: String?, @Query("videoKey") videoKey: String?, @Query("isDrm") isDrm: Boolean
        ): Observable<JWSignatureData>

        @GET("signed-url/link")
        fun signedUrlByLink(
            @Header(ACCESS_TOKEN) token: String?, @Query("url") url: String?,
            @Query("contentId") contentId: String?, @Query("isDrm") isDrm: Boolean
        ): Observable<JWSignatureData>
    }

    private class Database(context: Context) : SQLiteOpenHelper(context, "offline_content.db", null, 1) {
        /**
         * id is the primary key, which is what makes saveContent replace a row instead of adding
         * one.
         */
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE content (id TEXT PRIMARY KEY, folder_id INTEGER, folder_name TEXT, " +
                "is_available INTEGER NOT NULL, last_updated TEXT, item TEXT NOT NULL)"
        )

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * These are the preference file and keys read above, and the base URL used when none is
     * stored.
     */
    companion object {
        const val PREFERENCES = "app_settings"
        const val API_BASE_URL = "api_base_url"
        const val ACCESS_TOKEN = "access_token"
        const val DEFAULT_API_BASE_URL = "http://localhost:8090/"
    }
}
