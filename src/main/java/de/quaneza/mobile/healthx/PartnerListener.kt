/*
 * Callback for the call-to-action of an expanded partner deal.
 */
package de.quaneza.mobile.healthx

import de.quaneza.mobile.data.healthx.HealthXPartner

interface PartnerListener {
  fun onPartnerSelected(partner: HealthXPartner)
}
