package co.classplus.app.data.network.retrofit

import com.google.gson.JsonParser
import retrofit2.HttpException
import java.io.IOException

/**
 * A failed server call: the server's HTTP error (message is the server's, when it gave one), a
 * network failure, or anything else.
 */
class RetrofitException(message: String?, val kind: Kind, val code: Int, cause: Throwable) :
    RuntimeException(message, cause) {

    enum class Kind { HTTP, NETWORK, UNEXPECTED }

    companion object {
        /**
         * An error that is already a RetrofitException passes through unchanged, keeping its kind
         * and code. Non-HTTP failures get code -1.
         */
        fun from(error: Throwable): RetrofitException = when (error) {
            is RetrofitException -> error
            is HttpException -> RetrofitException(serverMessage(error), Kind.HTTP, error.code(), error)
            is IOException -> RetrofitException(error.message, Kind.NETWORK, -1, error)
            else -> RetrofitException(error.message, Kind.UNEXPECTED, -1, error)
        }

        /**
         * Expects a JSON object body with a string "message". An empty body, other JSON or a
         * failed read gives null. Reading the body uses it up.
         */
        private fun serverMessage(error: HttpException): String? = try {
            JsonParser.parseString(error.response()?.errorBody()?.string()).asJsonObject
                .get("message")?.asString
        } catch (e: Exception) {
            null
        }
    }
}
