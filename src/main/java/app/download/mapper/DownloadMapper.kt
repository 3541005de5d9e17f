/*
 * Turns media3 Download records and queued download entries into JsonObjects with the same three
 * keys: "url", "state" and "progress". It also builds a ContentItem from a ContentBaseModel.
 * getDownloadState is the single translation from media3 state ints to DownloadState, and
 * downloadToMap reuses it.
 */
package app.download.mapper

import android.net.Uri
import androidx.media3.exoplayer.offline.Download
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import com.google.gson.JsonObject
import q7.ContentItem
import app.download.DownloadConstants
import app.download.DownloadConstants.DownloadState
import app.download.DurationUtils

/**
 * A null download still yields an object: url and progress are stored as JSON null, and state
 * becomes DOWNLOAD_UNKNOWN through getDownloadState's else branch.
 */
fun downloadToMap(download: Download?): JsonObject {
    // The request id is what gets reported under the "url" key.
    val url = download?.request?.id
    val map = JsonObject()
    map.addProperty("url", url)
    map.addProperty("state", getDownloadState(download).state)
    map.addProperty("progress", download?.percentDownloaded)
    return map
}

/**
 * Only the Uri (second component) of the Triple is read. State is fixed to DOWNLOAD_QUEUED and
 * progress to 0, so queued entries share downloadToMap's shape.
 */
fun queuedDownloadToMap(download: Triple<String?, Uri?, String?>?): JsonObject {
    val map = JsonObject()
    map.addProperty("url", download?.second.toString())
    map.addProperty("state", DownloadConstants.DownloadState.DOWNLOAD_QUEUED.state)
    map.addProperty("progress", 0f)
    return map
}

/**
 * A null download or any unlisted state int falls to DOWNLOAD_UNKNOWN. For example,
 * STATE_RESTARTING maps to DOWNLOAD_RESUME and STATE_STOPPED maps to DOWNLOAD_PAUSE.
 */
fun getDownloadState(download: Download?): DownloadState {
    return when (download?.state) {
        Download.STATE_COMPLETED -> DownloadState.DOWNLOAD_SUCCESS
        Download.STATE_DOWNLOADING -> DownloadState.DOWNLOAD_IN_PROGRESS
        Download.STATE_FAILED -> DownloadState.DOWNLOAD_FAILED
        Download.STATE_QUEUED -> DownloadState.DOWNLOAD_QUEUED
        Download.STATE_REMOVING -> DownloadState.DOWNLOAD_REMOVE
        Download.STATE_RESTARTING -> DownloadState.DOWNLOAD_RESUME
        Download.STATE_STOPPED -> DownloadState.DOWNLOAD_PAUSE
        else -> DownloadState.DOWNLOAD_UNKNOWN
    }
}

fun toContentItem(cbm: ContentBaseModel): ContentItem {
    // The duration is first converted from cbm.duration. Any exception from that conversion falls
    // back to the model's millisecond field instead.
    val durationInMilliSeconds = try {
        DurationUtils.toMillis(cbm.duration)
    } catch (e: Exception) {
        cbm.durationInMiliSecond
    }
    // type is always VIDEO, status becomes -1 when the model has none, and isAvailable and
    // lastUpdated start at 0.
    return ContentItem(
        id = cbm.id.toString(),
        title = cbm.name,
        description = cbm.description,
        status = cbm.status ?: -1,
        type = DownloadConstants.ContentType.VIDEO.value.toString(),
        url = cbm.url,
        videoDownloadTag = cbm.courseId,
        videoKey = cbm.vidKey,
        duration = durationInMilliSeconds,
        tags = cbm.courseName,
        expiryDate = cbm.expiryDate,
        isAvailable = 0,
        lastUpdated = 0,
        originalCourseId = cbm.originalCourseId,
        subscriberId = cbm.subscriberId,
        contentHashId = cbm.contentHashId,
        isExpireLimitOnPlay = -1
    ).apply {
        host = cbm.host
        lastSeek = cbm.lastSeek
        videoCountAvailable = cbm.videoCountAvailable ?: -1
        videoDurationAvailable = cbm.videoDurationAvailable
        videoMaxDuration = cbm.videoMaxDuration
        videoMaxCount = cbm.videoMaxCount
        // The flags are derived from -1 as the "no limit" value. videoMaxCount 5 gives
        // videoMaxCountFlag 1, while -1 gives 0; the duration flag uses the same rule with -1L.
        videoMaxCountFlag = if (cbm.videoMaxCount != -1) 1 else 0
        videoMaxDurationFlag = if (cbm.videoMaxDuration != -1L) 1 else 0
        isSecuredContent = cbm.securedDownloads
        // The progress and size fields start as -1 or "-1" sentinels rather than real values.
        progressPercent = -1
        downloadedBytes = -1
        totalMegaBytes = "-1"
        megaBytesDownloaded = "-1"
        metaSize = "-1"
        megaBytes = "-1"
        expiryDate = cbm.expiryDate
        originalCourseId = cbm.originalCourseId
        subscriberId = cbm.subscriberId
        contentHashId = cbm.contentHashId
        // liveSessionId is copied only when videoTab contains "LIVE_CLASS"; otherwise ContentItem
        // keeps its own value.
        if (cbm.videoTab.contains("LIVE_CLASS")) {
            liveSessionId = cbm.liveSessionId
        }
    }
}
