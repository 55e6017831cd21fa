/*
 * Turns a token string into a JWT so that the decoding can be injected.
 */
package de.quaneza.mobile.data.auth

import com.auth0.android.jwt.JWT

interface JwtFactory {

    fun decode(token: String): JWT

}
