/*
 * Persists authentication data in a key-value store and caches the parsed token and its user id in
 * memory. The token is read back lazily from JSON, and the user id is the subject of the access
 * token's JWT, decoded once per token. The constructor migrates the legacy logged-in flag into the
 * login state.
 */
package de.quaneza.mobile.data.auth;

import androidx.annotation.Nullable;

import com.auth0.android.jwt.JWT;

import de.quaneza.mobile.cache.JsonUtils;
import de.quaneza.mobile.data.util.KeyValueStore;

public class AuthStore {
	private static final String EXPIRE_TIME_KEY = "access_token_local_expire_at_time";
	private static final String TOKEN_KEY = "token";
	private static final String OTP_TOKEN_KEY = "otp_token";
	private static final String LOGIN_STATE_KEY = "logged_in_state";
	private static final String LEGACY_LOGGED_IN_KEY = "logged_in";

	private KeyValueStore store;
	private String cachedUserId;
	private Token token;

	public enum LoginState {
		LOGGED_OUT(0),
		LOGGED_IN(1),
		SIGN_IN_UP(2);

		/**
		 * Codes equal the enum ordinals 0, 1 and 2, which getLoginState relies on when indexing
		 * values().
		 */
		int code;

		LoginState(int code) {
			this.code = code;
		}

		public boolean isLoggedIn() {
			return this == LOGGED_IN;
		}

		public boolean isLoggedOut() {
			return this == LOGGED_OUT;
		}
	}

	public AuthStore(KeyValueStore store) {
		this.store = store;
		// A legacy logged_in key counts as LOGGED_IN and is removed, so this migration runs only
		// once per store.
		if (store.containsKey(LEGACY_LOGGED_IN_KEY)) {
			store.putInt(LOGIN_STATE_KEY, LoginState.LOGGED_IN.code);
			store.removeKey(LEGACY_LOGGED_IN_KEY);
		}
	}

	public void clear() {
		token = null;
		cachedUserId = null;
		store.clear();
	}

	public long getTokenExpireTime() {
		String expireStr = store.getString(EXPIRE_TIME_KEY);
		// A missing value reads as 0.
		return Long.parseLong(expireStr == null ? "0" : expireStr);
	}

	public LoginState getLoginState() {
		// Without a stored state the LOGGED_OUT code 0 is used; a stored 2 gives values()[2],
		// which is SIGN_IN_UP.
		return LoginState.values()[store.getIntValue(LOGIN_STATE_KEY, LoginState.LOGGED_OUT.code)];
	}

	public String getOtpToken() {
		return store.getString(OTP_TOKEN_KEY);
	}

	public synchronized Token getToken() {
		// Parses the stored JSON only while nothing is cached; synchronized so concurrent callers
		// of this method parse it once.
		if (token == null && store.containsKey(TOKEN_KEY)) {
			token = JsonUtils.fromJson(store.getString(TOKEN_KEY), Token.class);
		}
		return token;
	}

	@Nullable
	public String getUserId() {
		if (getToken() == null) return null;
		if (cachedUserId == null) {
			cachedUserId = new JWT(getToken().getAccessToken()).getSubject();
		}
		return cachedUserId;
	}

	public boolean isLoggedIn() {
		return getLoginState() == LoginState.LOGGED_IN;
	}

	public boolean isLoggedOut() {
		return getLoginState() == LoginState.LOGGED_OUT;
	}

	public boolean isSignInUp() {
		return getLoginState() == LoginState.SIGN_IN_UP;
	}

	public void setTokenExpireTime(long ms) {
		store.putString(EXPIRE_TIME_KEY, String.valueOf(ms));
	}

	public void setOtpToken(String otpToken) {
		store.putString(OTP_TOKEN_KEY, otpToken);
	}

	public void setToken(Token token) {
		this.token = token;
		// Clearing cachedUserId makes the next getUserId decode the new token.
		this.cachedUserId = null;
		final String json = JsonUtils.toJson(token);
		store.putString(TOKEN_KEY, json);
	}

	public void setLoginState(LoginState state) {
		store.putInt(LOGIN_STATE_KEY, state.code);
	}
}
