/*
 * AuthManager keeps the stored OAuth-style token usable by tracking a local expiry time and
 * refreshing it when needed. getValidAccessToken checks isExpired, and if the token is stale,
 * awaitRefresh starts one background thread that calls the AuthGateway with the refresh token and
 * blocks until it finishes. A successful refresh stores the new token and its expiry through
 * updateExpiry. An HTTP failure resets the expiry and notifies the ErrorListener. The store, the
 * JWT decoder and the calendar are injected, so tests can control decoding and the clock.
 */
package de.quaneza.mobile.data.auth

import androidx.annotation.VisibleForTesting
import com.auth0.android.jwt.JWT
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.logging.log
import retrofit2.HttpException
import java.util.Calendar

/**
 * Manager for access tokens.
 */
class AuthManager @JvmOverloads constructor(private val store: AuthStore,
                  private val jwtFactory: JwtFactory = object : JwtFactory {
                      override fun decode(token: String) = parseJwt(token)
                  },
                  private val calProvider: CalendarProvider = object : CalendarProvider {
                      override fun getCalendar() = currentCalendar()
                  }) {

    // Set by invalidate so that isExpired reports true whatever the clock says; it is cleared only
    // by a successful refresh or by onRefreshError.
    private var forceRefresh = false
    private lateinit var authGateway: AuthGateway
    private var errorListener: ErrorListener? = null

    // Epoch millis at which the access token counts as expired. 0 means unknown, which isExpired
    // treats as not expired.
    private var tokenExpiresAt: Long = 0L

    // Prevents a second refresh thread from starting; runRefresh resets it on the refresh thread
    // once the gateway call has completed.
    private var refreshing = false
    private var refreshThread: Thread? = null

    // The persisted expiry is preferred; a stored 0 means none was saved, so the expiry is derived
    // from the token's JWT claims instead.
    init {
        if (hasToken()) {
            val expiry = store.getTokenExpireTime()

            if (expiry == 0L) {
                val token = store.getToken()!!
                updateExpiry(token)
            } else {
                tokenExpiresAt = expiry
            }
        }
    }

    // Clearing both flags makes isExpired return false, so later callers get the current token
    // rather than triggering the refresh again.
    private fun onRefreshError(e: Exception) {
        forceRefresh = false
        tokenExpiresAt = 0L

        errorListener?.onError(e)
    }

    // Runs the refresh on a separate thread and blocks the caller on join until that thread ends;
    // if a refresh is already running, it only waits. Without a token, the listener gets an
    // IllegalArgumentException. An interrupt is logged and the method returns with whatever token
    // is stored.
    private fun awaitRefresh() {
        val token = store.getToken()

        if (token == null) {
            log(this, "No auth token.")
            onRefreshError(IllegalArgumentException())
            return
        }

        if (!refreshing) {
            log(this, "Starting refresh token thread.")

            refreshing = true
            val refreshToken = token.refresh_token
            refreshThread = Thread { runRefresh(this, refreshToken) }
            refreshThread?.start()
        }

        try {
            log(this, "Waiting for token to be refreshed.")
            refreshThread?.join()
            log(this, "Done with waiting for token to be refreshed.")
        } catch (e: InterruptedException) {
            DebugLog.logException(e)
        }
    }

    // Synchronized, so concurrent callers queue behind a single refresh. Returns an empty string
    // when no token is stored.
    @Synchronized
    fun getValidAccessToken(): String {
        if (isExpired()) {
            log(this, "Access token expired.")
            awaitRefresh()
            log(this, "Got renewed token.")
        }

        return store.getToken()?.access_token ?: ""
    }

    fun hasToken() = store.getToken() != null

    fun invalidate() {
        forceRefresh = true
    }

    @VisibleForTesting
    fun isExpired(): Boolean {
        if (forceRefresh) {
            return true
        }

        return calProvider.getCalendar().timeInMillis >= tokenExpiresAt
                && tokenExpiresAt != 0L
    }

    // This must be called before any refresh runs, because runRefresh reads the lateinit gateway
    // on the refresh thread.
    fun setAuthGateway(gateway: AuthGateway) {
        this.authGateway = gateway

        if (!hasToken()) {
            tokenExpiresAt = 0L
        }
    }

    @Synchronized
    fun setToken(token: Token) {
        log(this, "Setting new token.")

        updateExpiry(token)
        store.setToken(token)
    }

    fun setErrorListener(errorListener: ErrorListener) {
        this.errorListener = errorListener
    }

    // The expiry is the token's lifetime (exp minus iat) added to the device's current time, not
    // the exp claim itself. For example, iat 1000 s and exp 4600 s give 3600000 ms, so the expiry
    // is now plus one hour. If either claim is missing, the previous expiry is kept.
    private fun updateExpiry(token: Token) {
        val decoded = jwtFactory.decode(token.access_token)

        val start = decoded.getIssuedAt()
        val end = decoded.getExpiresAt()

        if (start != null && end != null) {
            val timeout = (end.time - start.time) // Millis

            val expirationTime = calProvider.getCalendar()
            expirationTime.add(Calendar.MILLISECOND, timeout.toInt())

            tokenExpiresAt = expirationTime.timeInMillis
            store.setTokenExpireTime(expirationTime.timeInMillis)
        }
    }

    interface ErrorListener {
        fun onError(error: Throwable)
    }

    companion object {

        private fun parseJwt(token: String): JWT {
            return JWT(token)
        }

        private fun currentCalendar(): Calendar {
            return Calendar.getInstance()
        }

        /**
         * blockingSubscribe holds the refresh thread until the gateway call succeeds or fails, so
         * the join in awaitRefresh returns only after the outcome has been applied.
         */
        private fun runRefresh(manager: AuthManager, refreshToken: String) {
            manager.authGateway.refreshApiCredentials(
                    AuthGateway.RefreshTokenBody(refreshToken)).blockingSubscribe({ token: Token ->
                                                                      onTokenRefreshed(manager, token)
                                                                  },
                                                                  { e: Throwable ->
                                                                      onRefreshFailed(manager, e)
                                                                  })

            manager.refreshing = false

            log(manager, "Done with refresh.")
        }

        private fun onTokenRefreshed(manager: AuthManager, newToken: Token) {
            manager.updateExpiry(newToken)
            manager.store.setToken(newToken)
            manager.forceRefresh = false
        }

        private fun onRefreshFailed(manager: AuthManager, e: Throwable) {
            DebugLog.logException(e)

            // Only HttpException failures reset the expiry and reach the error listener; other errors are
            // just logged and leave the expiry state as it was.
            if (e is HttpException) {
                manager.onRefreshError(e)
            }
        }

    }
}
