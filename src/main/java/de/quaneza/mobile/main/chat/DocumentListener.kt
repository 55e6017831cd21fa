/*
 * Single-method callback taking a MessageDocument; as a fun interface it accepts a lambda.
 */
package de.quaneza.mobile.main.chat

import de.quaneza.mobile.data.chat.MessageDocument

fun interface DocumentListener {
    fun onDocumentSelected(document: MessageDocument)
}
