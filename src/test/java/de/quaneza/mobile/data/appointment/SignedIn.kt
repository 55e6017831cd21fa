package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.data.BackendRule
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.auth.AuthManager
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.data.auth.ProfileIdStore
import de.quaneza.mobile.data.auth.Token
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.util.DeviceIdProvider
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.di.UserAgentProvider
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.PropertyProvider
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.RuntimeEnvironment

/**
 * Rx on the calling thread and the remote feature flags (all off unless [flags] holds them); the auth parts joined as
 * ServiceLocator2 joins them, signed in at the backend stand-in as the demo customer once a gateway is asked for.
 */
class SignedIn(private val backend: BackendRule) {
    val context = RuntimeEnvironment.getApplication()!!
    val schedulers = DefaultSchedulers()
    private val secure = SharedPreferencesStore(context, "secure")
    val flags = mutableSetOf<String>()

    init {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        FeatureFlags.setPropertyProvider(object : PropertyProvider {
            override fun getString(key: String) = ""
            override fun isFlagEnabled(key: String) = key in flags
            override fun clear() = flags.clear()
        })
    }

    private val authStore by lazy { AuthStore(secure) }
    private val manager by lazy { AuthManager(authStore) }
    private val auth by lazy {
        AuthInteractor(schedulers, authStore, DeviceIdProvider(SharedPreferencesStore(context, "permanent_store")), manager)
            .apply { initGateway(UserAgentProvider(context, backend.url)) }
    }
    /** The demo customer's access token; signs in on first use. */
    val token by lazy { auth.let { backend.signIn() }.also { manager.setToken(Token(it, "unused")) } }

    /** A gateway factory for the endpoint setting under [path] (e.g. "appointments/"). */
    fun factory(path: String = "") = token.let { AuthGatewayFactory(UserAgentProvider(context, backend.url + path), auth, ProfileIdStore(secure)) }

    val profiles by lazy { ProfileRepository(factory(), schedulers, ProfileIdStore(secure)) }

    fun close() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }
}
