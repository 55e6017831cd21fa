/*
 * Describes the authentication HTTP endpoints for Retrofit together with the request bodies they
 * send. Login returns a credentials token, and fetchApiCredentials exchanges that token plus a
 * verification code for a Token.
 */
package de.quaneza.mobile.data.auth;

import androidx.annotation.Keep;

import java.util.Objects;

import io.reactivex.Observable;
import io.reactivex.Completable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface AuthGateway {
	@retrofit2.http.POST("/api/auth/otto/accounts/api-credentials")
	Observable<LoginResponse> requestApiCredentials(@Body LoginBody body);

	@retrofit2.http.POST("/api/auth/otto/accounts/refreshed-api-credentials")
	Observable<Token> refreshApiCredentials(@Body RefreshTokenBody refreshToken);

	@retrofit2.http.POST("/api/auth/otto/password-reset/send-reset-mail")
	Completable sendPasswordResetMail(@Body ResetPasswordBody resetPasswordBody);

	/**
	 * The verification code goes into a request header and the credentials token into the URL
	 * path.
	 */
	@GET("/api/auth/otto/accounts/api-credentials/{apiCredentialsToken}")
	Observable<Token> fetchApiCredentials(@Header("X-ON-VERIFICATION-CODE") String code,
	                                            @Path("apiCredentialsToken") String apiCredentialsToken);

	/**
	 * LoginBody extends ClientBody, so its body carries app_type as well as email and password.
	 */
	@Keep
	class LoginBody extends ClientBody {
		private String email;
		private String password;

		LoginBody(String email, String password) {
			this.email = email;
			this.password = password;
		}
	}

	/**
	 * app_type is fixed to android; of these bodies only LoginBody and RefreshTokenBody inherit
	 * it.
	 */
	@Keep
	class ClientBody {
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
		 * Equality depends only on refresh_token, so two bodies with the same token compare equal.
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
