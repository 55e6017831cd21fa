package de.quaneza.scanlib.imaging

import app.device.logging.Logger

/**
 * Each level logs the tag and message joined by a space, so a null tag prints as "null". logMethod()
 * does nothing.

 */
class LogAdapter : Logger {
    override fun debug(tag: String?, message: String?) {
        logMessage("$tag $message")
    }

    override fun info(tag: String?, message: String?) {
        logMessage("$tag $message")
    }

    override fun log(tag: String?, message: String?) {
        logMessage("$tag $message")
    }

    override fun logMethod() {}

    override fun warn(tag: String?, message: String?) {
        logMessage("$tag $message")
    }

    override fun logException(throwable: Throwable?) {
        logMessage(throwable = throwable)

    }
}
