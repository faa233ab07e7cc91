package com.beldaren.remonlineowner.model.utils

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Process-wide flag: set true on any successful response and false when the call throws an
 * IOException.
 */
var isConnectedToNetwork = true

/**
 * Function to handle api call and do associated error handling in case of error
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> handleApi(
    call: suspend () -> Response<T>,
    errorMessage: String = "Problem Fetching data at the moment!"
): ApiResponse<T> {
    return try {
        val response = call.invoke()
        if (response.isSuccessful) {
            isConnectedToNetwork = true

            // A 204 has no body, so an empty text/plain body is returned as Success instead of
            // falling through to Failure; the cast is unchecked.
            if (response.code() == 204) {
                return Success("".toResponseBody("text/plain".toMediaType()) as T)
            }


            response.body()?.let {
                return Success(it)
            }
        }
        response.errorBody()?.let {
            val errorResponse: String
            // A non-empty HTTP status message wins; only otherwise is the error body parsed as
            // JSON, whose "message" may be a string or an object. A body that is not JSON or has
            // no "message" gives the default message, with the real status kept.
            errorResponse = if (response.message().isEmpty()) {
                val jObjError = try { JSONObject(it.string()) } catch (e: JSONException) { JSONObject() }
                when (val message = jObjError.opt("message") ?: errorMessage) {
                    is String -> {
                        message
                    }
                    else -> {
                        (message as JSONObject).toString()
                    }
                }

            } else {
                response.message()
            }

            return Failure(errorResponse, response.code())
        }
        return Failure(errorMessage, response.code())
    } catch (e: Exception) {
        // A cancelled caller stops here rather than going on with a Failure.
        if (e is CancellationException) throw e
        when (e) {
            is IOException -> {
                isConnectedToNetwork = false
                Failure(e.message ?: errorMessage, null, e, R.string.label_no_conntection_server)
            }
            is UnknownHostException -> {

                Failure("", null, null, R.string.label_no_conntection_server)

            }
            is TimeoutException -> {
                Failure("", null, null, R.string.label_server_not_responding)

            }
            else -> {
                // Any other exception is reported with code 999.
                Failure(e.message ?: errorMessage, 999, e)
            }
        }
    }
}
