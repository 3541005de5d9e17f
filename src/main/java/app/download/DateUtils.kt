/*
 * Formats the current moment in UTC with the caller's SimpleDateFormat pattern, in the US locale.
 */
package app.download

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    fun getCurrentTimeInUtc(pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
}
