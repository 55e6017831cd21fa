/*
 * Holds the access and refresh token pair, with camelCase getters exposed to Java.
 */
package de.quaneza.mobile.data.auth

import androidx.annotation.Keep

@Keep
class Token(@get:JvmName("getAccessToken") val access_token: String,
            @get:JvmName("getRefreshToken") val refresh_token: String)
