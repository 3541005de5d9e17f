// Stand-in for the file-download library's configuration and its builder (the library is not
// served as a jar). Only the members the app calls.
package cl

class h_2 private constructor(
    val databaseEnabled: Boolean,
    val readTimeoutMillis: Int,
    val connectTimeoutMillis: Int
) {
    class Builder {
        private var databaseEnabled = false
        private var readTimeoutMillis = 20000
        private var connectTimeoutMillis = 20000

        /** Database enabled. */
        fun c(enabled: Boolean) = apply { databaseEnabled = enabled }

        /** Read timeout in milliseconds. */
        fun d(millis: Int) = apply { readTimeoutMillis = millis }

        /** Connect timeout in milliseconds. */
        fun b(millis: Int) = apply { connectTimeoutMillis = millis }

        /** Builds the configuration. */
        fun a() = h_2(databaseEnabled, readTimeoutMillis, connectTimeoutMillis)
    }

    companion object {
        @JvmStatic
        fun f() = Builder()
    }
}
