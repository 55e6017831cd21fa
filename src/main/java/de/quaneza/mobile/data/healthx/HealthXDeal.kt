/*
 * Data for a partner's offer; @Keep protects it from shrinking and renaming.
 */
package de.quaneza.mobile.data.healthx

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class HealthXDeal(val type: String, val title: String, val description: String, val callToActionLabel: String, val callToActionUrl: String) : Serializable
