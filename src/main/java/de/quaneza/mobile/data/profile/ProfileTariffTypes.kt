/*
 * String identifiers for tariff kinds; the civil servant one uses a hyphen, while the others use
 * underscores or none.
 */
package de.quaneza.mobile.data.profile

object ProfileTariffTypes {
    const val COMPREHENSIVE = "comprehensive"
    const val CLINIC = "clinic"
    const val CIVIL_SERVANT = "civil-servant"
    const val COMPULSORY_NURSING_CARE = "compulsory_nursing_care"
    const val DENTAL = "dental"
    const val COMPANY = "company"
}
