package de.quaneza.mobile.data.util.logging

import de.quaneza.mobile.data.util.DebugLog

/**
 * Logs the message through [DebugLog], prefixed with the simple name of the receiver's class.
 *
 * @param message <- The message you would like logged
 */
fun Any.log(message: String) {
    // simpleName omits the package, so same-named classes log alike.
    DebugLog.debug("[" + javaClass.simpleName + "] " + message)
}
