/*
 * Main-thread helpers built on a Handler for the main Looper, used to check the current thread or
 * to run work there.
 */
package app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object MainThread {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun assertMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Method must be called from the main thread" }
    }

    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        // Off the main thread the runnable is only posted, so this call returns before the
        // runnable has run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    @JvmStatic
    fun showToast(
        context: Context?,
        resId: Int,
    ) {
        runOnMainThread { Toast.makeText(context, resId, Toast.LENGTH_LONG).show() }
    }
}
