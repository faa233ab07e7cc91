package com.beldaren.remonlineowner.model.common

/**
 * Outcome of a server call: the parsed body, or why it failed.
 */
sealed class ApiResponse<out T>

data class Success<out T>(val data: T) : ApiResponse<T>()

/**
 * [code] is the HTTP status when there was a response; [stringId] a message resource that takes
 * the place of [errorMessage] when set.
 */
data class Failure(
    val errorMessage: String,
    val code: Int? = null,
    val exception: Exception? = null,
    val stringId: Int? = null
) : ApiResponse<Nothing>()
