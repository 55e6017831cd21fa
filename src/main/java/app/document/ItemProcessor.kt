/*
 * Declares a generic processor that handles one item and may throw IOException.
 */
package app.document

import java.io.IOException

interface ItemProcessor<T> {
    @Throws(IOException::class)
    fun process(objectToProcess: T)
}
