/*
 * The outcome of an API call: Success with the decoded body, or Error with a message when the call
 * threw (no connection, an HTTP error status, a body that does not decode).
 */
package com.norredor.cmsgj.network

sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error(val message: String) : ApiResult<Nothing>()
}

suspend fun <T> safeApiCall(call: suspend () -> T): ApiResult<T> = try {
    ApiResult.Success(call())
} catch (e: Exception) {
    ApiResult.Error(e.message ?: e.toString())
}
