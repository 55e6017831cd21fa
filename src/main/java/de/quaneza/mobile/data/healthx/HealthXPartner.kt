/*
 * Partner entry returned by getPartners, each carrying one deal.
 */
package de.quaneza.mobile.data.healthx

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class HealthXPartner(val identifier: String, val name: String, val category: String, val icon: String, val deal: HealthXDeal) : Serializable
