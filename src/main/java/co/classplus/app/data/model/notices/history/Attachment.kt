package co.classplus.app.data.model.notices.history

import java.io.Serializable

/**
 * A file attached to a notice, batch, course or assignment. An id of -1 means no numeric id.
 */
data class Attachment(
    var url: String,
    var fileName: String,
    var id: Int = -1,
    var _id: String? = null,
    var modifiedFileName: String? = null
) : Serializable
