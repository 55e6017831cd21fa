/*
 * Builds API clients whose requests carry the current bearer token and are retried once when the
 * server reports an expired, invalid or revoked token. One TokenAuthenticator serves as both
 * network interceptor and authenticator, so a retried request passes through the interceptor again
 * and gets a fresh Authorization header.
 */
package de.quaneza.mobile.data.auth;

import androidx.annotation.Keep;

import de.quaneza.mobile.cache.ApiClient;
import de.quaneza.mobile.cache.ApiConfig;
import de.quaneza.mobile.cache.JsonUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.Interceptor;

public class AuthGatewayFactory extends ApiClient {

	private ProfileIdStore profileIdStore;
	private AuthInteractor authInteractor;

	public AuthGatewayFactory(final ApiConfig config, final AuthInteractor authInteractor, final ProfileIdStore profileIdStore) {
		super(config);
		this.authInteractor = authInteractor;
		this.profileIdStore = profileIdStore;
	}

	@Override
	protected OkHttpClient.Builder clientBuilder(String userAgent) {
		TokenAuthenticator tokenAuth = new TokenAuthenticator();
		return super.clientBuilder(userAgent)
				.addNetworkInterceptor(tokenAuth)
				.authenticator(tokenAuth);
	}

	public AuthInteractor getAuthInteractor() {
		return authInteractor;
	}

	private class TokenAuthenticator implements Interceptor, okhttp3.Authenticator {

		private static final int TOKEN_EXPIRED_CODE = 10001;
		private static final int TOKEN_INVALID_CODE = 10002;
		private static final int TOKEN_REVOKED_CODE = 10003;

		@Override
		public Response intercept(Interceptor.Chain chain) throws IOException {
			Request request = chain.request();

			final String accessToken = authInteractor.getAccessToken();

			Request authRequest = request.newBuilder()
					.header("Authorization", "Bearer " + accessToken)
					.build();
			Response response = chain.proceed(authRequest);

			// A 403 response clears the stored profile id before the response is handed back.
			if (response.code() == 403 && profileIdStore.getProfileId() != null) {
				profileIdStore.clear();
			}

			return response;
		}

		/**
		 * OkHttp calls this for an authentication challenge; null gives up and passes the response
		 * on, while a returned request is sent again. Example: a first 401 with code 10001 has no
		 * prior response, so tokens are cleared and the same request is rebuilt; if that retry
		 * also gets a 401, priorResponse is set and null ends the attempts.
		 */
		@Override
		public Request authenticate(Route route, Response response) throws IOException {
			// Reading the body as a string consumes it; a body that does not parse into an error
			// object throws instead of returning null.
			final ErrorResponse error = JsonUtils.fromJson(response.body().string(), ErrorResponse.class);
			if (error == null || error.error == null) {
				throw new IllegalStateException("Invalid authentication response.");
			}

			int errorCode = error.error.code;

			if (errorCode != TOKEN_EXPIRED_CODE &&
					errorCode != TOKEN_INVALID_CODE &&
					errorCode != TOKEN_REVOKED_CODE) {
				return null;
			}

			if (response.priorResponse() != null) {
				return null;
			}

			// Drop the stored tokens and retry the request
			authInteractor.clearTokens();

			return response.request().newBuilder().build();
		}
	}

	@Keep
	private static class ErrorResponse {
		private ErrorResponse.Error error;

		@Keep
		private static class Error {
			private int code;
		}
	}
}
