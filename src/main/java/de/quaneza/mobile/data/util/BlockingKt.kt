/*
 * Starts the suspend block on the calling thread and blocks until it completes, then returns its
 * value or rethrows its exception.
 */
package de.quaneza.mobile.data.util

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

fun <T> runBlocking(
  context: CoroutineContext = EmptyCoroutineContext,
  block: suspend () -> T,
): T {
  val blockingContinuation = BlockingContinuation<T>(context)
  block.startCoroutine(blockingContinuation)
  return blockingContinuation.await()
}
