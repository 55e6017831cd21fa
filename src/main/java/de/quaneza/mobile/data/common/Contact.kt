package de.quaneza.mobile.data.common

import androidx.annotation.Keep
import java.io.Serializable

/**
 * Contact details as the server sends them (profiles and timeline events).
 */
@Keep
class Contact(
    val email: String = "",
    val phone: String = ""
) : Serializable
