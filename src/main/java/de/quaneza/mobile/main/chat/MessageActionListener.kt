/*
 * Callback pair reporting a message inserted or updated at a global list position.
 */
package de.quaneza.mobile.main.chat

import de.quaneza.mobile.data.chat.Message

interface MessageActionListener {
    fun onMessageInserted(globalPosition: Int, message: Message)

    fun onMessageUpdated(globalPosition: Int, message: Message)
}
