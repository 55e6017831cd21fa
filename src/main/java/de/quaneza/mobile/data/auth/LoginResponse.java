/*
 * Holds the login reply's credentials token, later saved as the OTP token.
 */
package de.quaneza.mobile.data.auth;

import androidx.annotation.Keep;

@Keep
class LoginResponse {

	String api_credentials_token;

}
