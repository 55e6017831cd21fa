/*
 * Event naming a conversation and the partner who joined it; both are null until filled in.
 */
package de.quaneza.mobile.data.chat

import androidx.annotation.Keep

@Keep
class PartnerJoined {

    var conversationId: String? = null
        private set

    var partner: Partner? = null
        private set

}
