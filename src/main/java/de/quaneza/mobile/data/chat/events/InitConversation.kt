/*
 * Event holding either a profile id and name or only a conversation id. The private constructor
 * rules out other combinations.
 */
package de.quaneza.mobile.data.chat.events

import androidx.annotation.Keep

@Keep
class InitConversation private constructor(val profileId: String?, val name: String?, val conversationId: String?) {
    constructor(profileId: String, name: String) : this(profileId, name, null)
    constructor(conversationId: String) : this(null, null, conversationId)
}
