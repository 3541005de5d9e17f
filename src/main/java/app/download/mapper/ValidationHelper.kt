package app.download.mapper

import app.download.DownloadConstants.YesNoFlag

object ValidationHelper {
    /** True for the YES flag value. */
    fun isTrue(value: Int): Boolean = value == YesNoFlag.YES.value

    /**
     * Null, empty and whitespace-only text is invalid; any other text passes, even "0" or "-1".
     */
    fun isValidID(id: String?): Boolean = id.isValidString()
}

/** Ids start at 1; null, -1 and 0 mean no id. */
fun Int?.isValidId(): Boolean = this != null && this > 0

fun String?.isValidString(): Boolean = !isNullOrBlank()
