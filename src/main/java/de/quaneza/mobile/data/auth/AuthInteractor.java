/*
 * Drives the login flow and exposes the login state and auth errors as streams. login posts
 * credentials and only saves the returned credentials token as the OTP token; verifyOtp sends the
 * code with that token and hands the resulting Token to AuthManager. initGateway must run before
 * login, verifyOtp or requestPasswordReset, since those use the gateway it creates. State changes
 * are written to AuthStore and then emitted on a BehaviorSubject, so each new subscriber first
 * gets the latest state.
 */
package de.quaneza.mobile.data.auth;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.NonNull;

import de.quaneza.mobile.core.Schedulers;
import de.quaneza.mobile.cache.ApiClient;
import de.quaneza.mobile.cache.ApiConfig;
import de.quaneza.mobile.cache.CacheException;
import de.quaneza.mobile.data.util.DeviceIdProvider;
import de.quaneza.mobile.data.util.logging.HttpErrorExtensionsKt;

import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class AuthInteractor {
	private final AuthStore store;
	private final Schedulers schedulers;
	private final BehaviorSubject<AuthStore.LoginState> loginStateSubject;
	private final PublishSubject<CacheException> loginErrorSubject;
	private final AuthManager tokenHandler;
	private final DeviceIdProvider deviceIdStore;
	private AuthGateway gateway;

	public AuthInteractor(Schedulers schedulers, AuthStore authStore, DeviceIdProvider deviceIdProvider) {
		this(schedulers, authStore, deviceIdProvider, new AuthManager(authStore));
	}

	@VisibleForTesting
	public AuthInteractor(Schedulers schedulers, AuthStore authStore,
						  DeviceIdProvider deviceIdProvider, AuthManager tokenHandler) {
		this.schedulers = schedulers;
		this.store = authStore;
		// store is assigned first because getLoginState reads it; the subject starts with the
		// persisted state.
		this.loginStateSubject = BehaviorSubject.createDefault(getLoginState());
		this.loginErrorSubject = PublishSubject.create();
		this.deviceIdStore = deviceIdProvider;
		this.tokenHandler = tokenHandler;
	}

	private io.reactivex.CompletableSource storeToken(Token token) throws Exception {
		tokenHandler.setToken(token);
		return Completable.complete();
	}

	@NonNull
	public String getAccessToken() {
		// Returns what the token handler considers a valid access token; AuthGatewayFactory puts
		// it into each request's Authorization header.
		return this.tokenHandler.getValidAccessToken();
	}

	/**
	 * While needsDeviceLogin is true the device id is returned instead of the user id from the
	 * token.
	 */
	public String getUserId() {
		return needsDeviceLogin() ? deviceIdStore.getDeviceId() : store.getUserId();
	}

	public AuthStore.LoginState getLoginState() {
		return store.getLoginState();
	}

	public Observable<AuthStore.LoginState> loginStateStream() {
		return loginStateSubject;
	}

	public Observable<CacheException> errorStream() {
		return loginErrorSubject;
	}

	public String getProfileId() {
		return needsDeviceLogin() ? "" : store.getUserId();
	}

	public void clearTokens() {
		tokenHandler.invalidate();
	}

	/**
	 * True when the state is LOGGED_IN or SIGN_IN_UP but the token handler holds no token;
	 * LOGGED_OUT always gives false.
	 */
	public boolean needsDeviceLogin() {
		return (isLoggedIn() || isSignInUp()) && !tokenHandler.hasToken();
	}

	public boolean isLoggedIn() {
		return store.isLoggedIn();
	}

	public boolean isLoggedOut() {
		return store.isLoggedOut();
	}

	public boolean isSignInUp() {
		return store.isSignInUp();
	}

	@VisibleForTesting
	void setGateway(AuthGateway gateway) {
		this.gateway = gateway;
	}

	public void initGateway(ApiConfig apiConfig) {
		gateway = new ApiClient(apiConfig).create(AuthGateway.class);
		tokenHandler.setAuthGateway(gateway);
		// Auth errors reported by the token handler are routed to handleAuthError.
		tokenHandler.setErrorListener((Throwable error) -> handleAuthError(error));
	}

	/**
	 * Completes once the OTP token is stored; the login state is not changed here.
	 */
	public Completable login(String email, String password) {
		return gateway
				.requestApiCredentials(new AuthGateway.LoginBody(email, password))
				.compose(schedulers.singleScheduler())
				.flatMapCompletable((LoginResponse response) -> storeLoginToken(response));
	}

	private io.reactivex.CompletableSource storeLoginToken(LoginResponse response) throws Exception {
		store.setOtpToken(response.api_credentials_token);
		return Completable.complete();
	}

	/**
	 * Server errors are published on errorStream and leave the session intact; any other error
	 * logs the user out.
	 */
	private void handleAuthError(Throwable error) {
		if (HttpErrorExtensionsKt.isServerError(error)) {
			loginErrorSubject.onNext(new CacheException.ThrowableWrapper(error));
		} else {
			logout();
		}
	}

	/**
	 * store.clear wipes the whole store, so the stored state then reads back as the LOGGED_OUT
	 * default. It runs before the emission, so subscribers that read the store see the logout.
	 */
	public void logout() {
		store.clear();
		loginStateSubject.onNext(AuthStore.LoginState.LOGGED_OUT);
	}

	public Completable requestPasswordReset(String email) {
		return gateway
				.sendPasswordResetMail(new AuthGateway.ResetPasswordBody(email))
				.compose(schedulers.completableScheduler());
	}

	/**
	 * The state is persisted before it is emitted, so subscribers reading AuthStore see the same
	 * value.
	 */
	public void markLoggedIn() {
		AuthStore.LoginState state = AuthStore.LoginState.LOGGED_IN;
		store.setLoginState(state);
		loginStateSubject.onNext(state);
	}

	public void markSignInUp() {
		AuthStore.LoginState state = AuthStore.LoginState.SIGN_IN_UP;
		store.setLoginState(state);
		loginStateSubject.onNext(state);
	}

	/**
	 * Reads the OTP token saved by login; on success the returned Token is stored through the
	 * token handler.
	 */
	public Completable verifyOtp(String code) {
		String token = store.getOtpToken();
		return gateway
				.fetchApiCredentials(code, token)
				.compose(schedulers.singleScheduler())
				.flatMapCompletable((Token response) -> storeToken(response));
	}
}
