/*
 * Declares a stream of push messages, each tagged with one of four push types.
 */
package de.quaneza.mobile.data.notifications

import io.reactivex.Observable

interface PushDataSource {
    fun observePushData(): Observable<PushData>
    data class PushData(val pushType: PushType)

    enum class PushType {
        TIMELINE_EVENT, DOCUMENT, CHAT_MESSAGE, TODO
    }
}
