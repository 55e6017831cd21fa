/*
 * Builds a prompt's event name by prefixing its displayCategory, so a category tips gives
 * healthprompt_tips.
 */
package de.quaneza.mobile.analytics.events

import de.quaneza.mobile.data.healthprompt.HealthPrompt

fun HealthPrompt.eventName(): String = "healthprompt_$displayCategory"
