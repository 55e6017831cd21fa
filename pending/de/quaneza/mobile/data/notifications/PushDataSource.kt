package de.quaneza.mobile.data.notifications

import k.c.b0

/**
 * Each push is reduced to its type; no other payload is carried.
 */
interface PushDataSource {
    fun observePushData(): b0<PushData>
    data class PushData(val pushType: PushType)

    enum class PushType {
        TIMELINE_EVENT, DOCUMENT, CHAT_MESSAGE, TODO
    }
}
