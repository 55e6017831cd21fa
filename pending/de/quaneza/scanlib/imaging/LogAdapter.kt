package de.quaneza.scanlib.imaging

import k.d.b.r0.m.c_2

/**
 * Each level logs the tag and message joined by a space, so a null tag prints as "null". d() does
 * nothing.
 */
class LogAdapter : c_2 {
    override fun a(tag: String?, message: String?) {
        ScanLog.logMessage("$tag $message")
    }

    override fun b(tag: String?, message: String?) {
        ScanLog.logMessage("$tag $message")
    }

    override fun c(tag: String?, message: String?) {
        ScanLog.logMessage("$tag $message")
    }

    override fun d() {}

    override fun e(tag: String?, message: String?) {
        ScanLog.logMessage("$tag $message")
    }

    override fun f(throwable: Throwable?) {
        ScanLog.logMessage(throwable = throwable)
    }
}
