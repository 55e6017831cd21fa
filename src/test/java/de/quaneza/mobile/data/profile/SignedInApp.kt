package de.quaneza.mobile.data.profile

import android.content.Context
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.data.BackendRule
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.auth.AuthManager
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.data.auth.ProfileIdStore
import de.quaneza.mobile.data.auth.Token
import de.quaneza.mobile.data.util.DeviceIdProvider
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.di.UserAgentProvider
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers

/**
 * The data layer joined as ServiceLocator2 joins it (the secure store, one token for all gateways, the profile
 * repository), signed in at the backend stand-in as the demo customer. Rx runs on the calling thread.
 */
class SignedInApp(private val backend: BackendRule, private val context: Context) {
    val schedulers = DefaultSchedulers()
    private val secure = SharedPreferencesStore(context, "secure")
    private val auth: AuthInteractor
    val profileIds = ProfileIdStore(secure)
    val profiles: ProfileRepository

    init {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        val store = AuthStore(secure)
        val manager = AuthManager(store)
        auth = AuthInteractor(schedulers, store, DeviceIdProvider(SharedPreferencesStore(context, "permanent_store")), manager)
        auth.initGateway(UserAgentProvider(context, backend.url))
        manager.setToken(Token(backend.signIn(), "unused"))
        profiles = ProfileRepository(factory(), schedulers, profileIds)
    }

    /** A gateway factory for the endpoint setting under [path] (e.g. "health-prompts/"). */
    fun factory(path: String = "") = AuthGatewayFactory(UserAgentProvider(context, backend.url + path), auth, profileIds)

    fun config(path: String = "") = UserAgentProvider(context, backend.url + path)

    fun close() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }
}
