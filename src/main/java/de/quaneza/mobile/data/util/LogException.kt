package de.quaneza.mobile.data.util

/**
 * Logs [t] through [DebugLog.logException]; callable as a plain function or as a reference.
 */
fun logException(t: Throwable) = DebugLog.logException(t)

/**
 * Logs the receiver through [DebugLog.logException].
 */
@JvmName("logReceiverException")
fun Throwable.logException() = DebugLog.logException(this)
