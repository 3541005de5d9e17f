package co.classplus.app.ui.common.offline.manager

import co.classplus.app.data.model.videostore.content.ContentBaseModel
import java.io.Serializable

/** The content a screen asks to take offline. */
data class OfflineDownloadRequest(val content: ContentBaseModel) : Serializable
