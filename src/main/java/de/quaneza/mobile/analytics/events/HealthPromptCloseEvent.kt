/*
 * healthprompt_close event whose content type is the prompt's derived event name, with the prompt
 * id added as item_id.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.data.healthprompt.HealthPrompt

class HealthPromptCloseEvent(val item: HealthPrompt) :
    AnalyticsEvent("healthprompt_close", item.eventName()) {

    override fun toBundle(): Bundle? = super.toBundle()?.apply {
        putString("item_id", item.id)
    }
}
