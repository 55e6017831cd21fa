package de.quaneza.mobile.data.auth;

import androidx.annotation.Keep;

import java.util.Objects;

import k.c.b0;
import k.c.c_2;

import r.z.a_2;
import r.z.f_2;
import r.z.i_2;
import r.z.s_2;

interface AuthGateway {
	@r.z.o_2("/api/auth/otto/accounts/api-credentials")
	b0<LoginResponse> requestApiCredentials(@a_2 LoginBody body);

	@r.z.o_2("/api/auth/otto/accounts/refreshed-api-credentials")
	b0<Token> refreshApiCredentials(@a_2 RefreshTokenBody refreshToken);

	@r.z.o_2("/api/auth/otto/password-reset/send-reset-mail")
	c_2 sendPasswordResetMail(@a_2 ResetPasswordBody resetPasswordBody);

	/**
	 * The verification code is sent as a header, and the token returned by login goes into the
	 * path.
	 */
	@f_2("/api/auth/otto/accounts/api-credentials/{apiCredentialsToken}")
	b0<Token> fetchApiCredentials(@i_2("X-ON-VERIFICATION-CODE") String code,
	                                            @s_2("apiCredentialsToken") String apiCredentialsToken);

	@Keep
	class LoginBody extends ClientBody {
		private String email;
		private String password;

		LoginBody(String email, String password) {
			this.email = email;
			this.password = password;
		}
	}

	@Keep
	class ClientBody {
		/**
		 * Every body that extends this class sends app_type "android". OtpBody and
		 * ResetPasswordBody do not extend it.
		 */
		private String app_type = "android";
	}

	@Keep
	class OtpBody {
		private String otp_value;
		private String otp_token;

		OtpBody(String otpValue, String otpToken) {
			otp_value = otpValue;
			otp_token = otpToken;
		}
	}

	@Keep
	class RefreshTokenBody extends ClientBody {
		String refresh_token;

		RefreshTokenBody(String refreshToken) {
			refresh_token = refreshToken;
		}

		/**
		 * Two bodies are equal exactly when their refresh tokens are equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			RefreshTokenBody that = (RefreshTokenBody) o;
			return Objects.equals(refresh_token, that.refresh_token);
		}

		@Override
		public int hashCode() {
			return Objects.hash(refresh_token);
		}
	}

	@Keep
	class ResetPasswordBody {
		private String email;

		ResetPasswordBody(String email) {
			this.email = email;
		}
	}

}
