/*
 * Parks a thread until a coroutine finishes: resumeWith stores the Result and signals under the
 * lock, and await then returns that value or rethrows its exception.
 */
package de.quaneza.mobile.data.util

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

internal class BlockingContinuation<T>(override val context: CoroutineContext) : Continuation<T> {
  private val lock = ReentrantLock()
  private val condition = lock.newCondition()
  private var result: Result<T>? = null

  private fun <R> runLocked(block: () -> R): R {
    lock.withLock {
      return block()
    }
  }

  private fun loopForever(block: () -> Unit): Nothing {
    while (true) {
      block()
    }
  }

  fun await(): T {
    lock.withLock {
      // The stored result is checked before every wait, which covers a resume that happens before
      // await starts as well as any spurious wakeup; interrupts are ignored.
      while (true) {
        val result = result
        if (result == null) {
          condition.awaitUninterruptibly()
        } else {
          return result.getOrThrow()
        }
      }
    }
  }

  override fun resumeWith(result: Result<T>) {
    runLocked {
      this.result = result
      condition.signal()
    }
  }
}
