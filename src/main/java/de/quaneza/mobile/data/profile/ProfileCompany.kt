/*
 * Holds a company name, protected from code shrinking by @Keep.
 */
package de.quaneza.mobile.data.profile

import androidx.annotation.Keep

@Keep
class ProfileCompany(
    val name: String
)
