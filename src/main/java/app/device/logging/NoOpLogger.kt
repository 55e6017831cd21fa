/*
 * Implements each of Logger's six methods with an empty body, so LoggerFactory hands this out by
 * default and every call is dropped until setLogger replaces it.
 */
package app.device.logging

/**
 * Logs nothing: installed when logging is off.
 */
class NoOpLogger : Logger {
    override fun debug(tag: String?, message: String?) {}

    override fun info(tag: String?, message: String?) {}

    override fun log(tag: String?, message: String?) {}

    override fun logMethod() {}

    override fun warn(tag: String?, message: String?) {}

    override fun logException(throwable: Throwable?) {}
}
