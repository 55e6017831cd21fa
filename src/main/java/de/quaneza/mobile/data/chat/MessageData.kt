/*
 * Mutable text content shared by the text and document message payloads.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep

@Keep
open class MessageData(@JvmField var content: String)
