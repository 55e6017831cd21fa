/*
 * healthprompt_cta event whose content type is the prompt's derived event name, with the prompt id
 * added as item_id.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.data.healthprompt.HealthPrompt

class HealthPromptCtaEvent(val item: HealthPrompt) :
    AnalyticsEvent("healthprompt_cta", item.eventName()) {

    override fun toBundle(): Bundle? = super.toBundle()?.apply {
        putString("item_id", item.id)
    }
}
