package co.classplus.app.data.model.videostore.content

import java.io.Serializable

/** A video of a course, as the store lists it. */
data class ContentBaseModel(
    var id: Int = 0,
    var name: String? = null,
    var description: String? = null,
    var status: Int? = null,
    var url: String? = null,
    var courseId: Int? = null,
    var courseName: String? = null,
    var vidKey: String? = null,
    var duration: String? = null,
    var durationInMiliSecond: Long = 0,
    var expiryDate: String? = null,
    var originalCourseId: Int? = null,
    var subscriberId: Int? = null,
    var contentHashId: String? = null,
    var host: String? = null,
    var lastSeek: Long? = null,
    var videoCountAvailable: Int? = null,
    var videoDurationAvailable: Long? = null,
    var videoMaxDuration: Long = -1,
    var videoMaxCount: Int = -1,
    var securedDownloads: Int? = null,
    var videoTab: String = "",
    var liveSessionId: String? = null
) : Serializable
