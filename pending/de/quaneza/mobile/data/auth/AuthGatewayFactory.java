package de.quaneza.mobile.data.auth;

import androidx.annotation.Keep;

import de.quaneza.mobile.cache.ApiClient;
import de.quaneza.mobile.cache.ApiConfig;
import de.quaneza.mobile.cache.JsonUtils;

import java.io.IOException;

import http.b0;
import http.d0;
import http.f0;
import http.h0;
import http.w;

public class AuthGatewayFactory extends ApiClient {

	private ProfileIdStore profileIdStore;
	private AuthInteractor authInteractor;

	public AuthGatewayFactory(final ApiConfig config, final AuthInteractor authInteractor, final ProfileIdStore profileIdStore) {
		super(config);
		this.authInteractor = authInteractor;
		this.profileIdStore = profileIdStore;
	}

	@Override
	protected b0.a_2 clientBuilder(String userAgent) {
		// One instance serves as both interceptor and authenticator.
		TokenAuthenticator tokenAuth = new TokenAuthenticator();
		return super.clientBuilder(userAgent)
				.d(tokenAuth)
				.e(tokenAuth);
	}

	public AuthInteractor getAuthInteractor() {
		return authInteractor;
	}

	private class TokenAuthenticator implements w, o.b_2 {

		private static final int TOKEN_EXPIRED_CODE = 10001;
		private static final int TOKEN_INVALID_CODE = 10002;
		private static final int TOKEN_REVOKED_CODE = 10003;

		@Override
		public f0 a(w.a_2 chain) throws IOException {
			d0 request = chain.E();

			final String accessToken = authInteractor.getAccessToken();

			d0 authRequest = request.n()
					.n("Authorization", "Bearer " + accessToken)
					.b();
			f0 response = chain.c(authRequest);

			// getProfileId returns "" rather than null, so any 403 clears the stored profile id.
			if (response.N() == 403 && profileIdStore.getProfileId() != null) {
				profileIdStore.clear();
			}

			return response;
		}

		/**
		 * Throws when the error body cannot be parsed. It returns null, meaning no retry, unless
		 * the code is one of the three token codes and p0() is null.
		 */
		@Override
		public d0 b(h0 route, f0 response) throws IOException {
			final ErrorResponse error = JsonUtils.fromJson(response.E().N(), ErrorResponse.class);
			if (error == null || error.error == null) {
				throw new IllegalStateException("Invalid authentication response.");
			}

			int errorCode = error.error.code;

			if (errorCode != TOKEN_EXPIRED_CODE &&
					errorCode != TOKEN_INVALID_CODE &&
					errorCode != TOKEN_REVOKED_CODE) {
				return null;
			}

			if (response.p0() != null) {
				return null;
			}

			// Drop the stored tokens and retry the request
			authInteractor.clearTokens();

			return response.A0().n().b();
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
