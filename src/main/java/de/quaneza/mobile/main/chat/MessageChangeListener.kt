/*
 * Callback reporting that the message at a given position changed.
 */
package de.quaneza.mobile.main.chat

import de.quaneza.mobile.data.chat.Message

interface MessageChangeListener {
    fun onMessageChanged(position: Int, message: Message)
}
