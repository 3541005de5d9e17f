package app.download

object DurationUtils {
    /**
     * "HH:MM:SS" or "MM:SS" to milliseconds. Null, empty or malformed text throws.
     */
    fun toMillis(duration: String?): Long {
        val parts = duration!!.split(":").map { it.trim().toLong() }
        require(parts.size in 2..3) { "Not a duration: $duration" }
        // Each part multiplies the total so far by 60. For example, "01:02:03" gives (1*60+2)*60+3
        // = 3723 s, so 3723000 ms.
        return parts.fold(0L) { total, part -> total * 60 + part } * 1000
    }
}
