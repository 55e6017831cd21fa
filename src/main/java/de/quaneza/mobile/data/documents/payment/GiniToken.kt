/*
 * Holds a client token string and its ttl as returned by the token endpoint.
 */
package de.quaneza.mobile.data.documents.payment

import androidx.annotation.Keep

@Keep
class GiniToken(val token: String, val ttl: Int)
