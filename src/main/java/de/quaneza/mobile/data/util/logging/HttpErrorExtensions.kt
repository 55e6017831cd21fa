package de.quaneza.mobile.data.util.logging

import retrofit2.HttpException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

const val SERVER_ERROR_MIN = 500
const val SERVER_ERROR_MAX = 599
const val BAD_REQUEST_CODE = 400
/**
 * Inclusive at both ends: 500 and 599 count, 600 does not. Only an HttpException carries a code,
 * so other throwables never match.
 */
private val SERVER_ERROR_RANGE = SERVER_ERROR_MIN..SERVER_ERROR_MAX

/**
 * Tells you whether the [Throwable] can be handled as [HttpException] with the code [BAD_REQUEST_CODE]
 */
fun Throwable.isBadRequest(): Boolean = ((this is HttpException) && code() == BAD_REQUEST_CODE)

/**
 * Tells you whether the [Throwable] can be handled as one of those: [SocketTimeoutException], [UnknownHostException] or [ConnectException]
 */
fun Throwable.isNetworkUnavailable(): Boolean = this is SocketTimeoutException || this is UnknownHostException || this is ConnectException

/**
 * Tells you whether the [Throwable] can be handled as [HttpException] with code between [SERVER_ERROR_MIN] and [SERVER_ERROR_MAX]
 */
fun Throwable.isServerError(): Boolean = ((this is HttpException) && (code() in SERVER_ERROR_RANGE))
