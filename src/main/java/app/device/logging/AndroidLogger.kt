package app.device.logging

import android.content.Context
import android.util.Log

/**
 * Writes to the Android log, tagged with the given tag (or the app's package name).
 */
class AndroidLogger(context: Context) : Logger {
    private val defaultTag: String = context.packageName

    override fun debug(tag: String?, message: String?) {
        Log.d(tag ?: defaultTag, message.toString())
    }

    override fun info(tag: String?, message: String?) {
        Log.i(tag ?: defaultTag, message.toString())
    }

    override fun log(tag: String?, message: String?) {
        Log.v(tag ?: defaultTag, message.toString())
    }

    /**
     * Logs the class and method that called it, with the current thread.
     */
    override fun logMethod() {
        val caller = Throwable().stackTrace.getOrNull(1) ?: return
        Log.v(defaultTag, "${caller.className}.${caller.methodName} [${Thread.currentThread().name}]")
    }

    override fun warn(tag: String?, message: String?) {
        Log.w(tag ?: defaultTag, message.toString())
    }

    override fun logException(throwable: Throwable?) {
        Log.e(defaultTag, throwable?.message, throwable)
    }
}
