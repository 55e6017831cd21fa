package de.quaneza.mobile.data.util.logging

import de.quaneza.mobile.data.util.DebugLog

/**
 * Logs the message through [DebugLog], prefixed with the simple name of [source]'s class.
 *
 * @param message <- The message you would like logged
 */
fun log(source: Any, message: String) {
    // simpleName omits the package, so same-named classes log alike.
    DebugLog.debug("[" + source.javaClass.simpleName + "] " + message)
}
