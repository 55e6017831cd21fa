/*
 * Response of getParticipations: the surveys and a total reward.
 */
package de.quaneza.mobile.data.healthx

import androidx.annotation.Keep
import de.quaneza.mobile.data.common.Money

@Keep
internal class HealthXOverview(val surveys: List<HealthXSurvey>, val totalReward: Money)
