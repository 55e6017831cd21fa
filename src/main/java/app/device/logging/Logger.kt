package app.device.logging

/**
 * The SDK's logger: four levels of tagged messages, a trace of the calling method, and exceptions.
 */
interface Logger {
    fun debug(tag: String?, message: String?)

    fun info(tag: String?, message: String?)

    fun log(tag: String?, message: String?)

    fun logMethod()

    fun warn(tag: String?, message: String?)

    fun logException(throwable: Throwable?)
}
