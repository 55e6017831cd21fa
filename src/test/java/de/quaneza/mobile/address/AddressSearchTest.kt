/*
 * Drives the address autocomplete view model against a local HTTP server, with the settle time run
 * on a test scheduler. It expects only settled queries of three or more characters to be sent. A
 * server error must show as ERROR while the earlier suggestions stay, and the state stream must
 * record each step.
 */
package de.quaneza.mobile.address

import android.app.Application
import android.content.Context
import de.quaneza.mobile.address.AutoCompleteAddressViewModel.SearchState
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.data.auth.ProfileIdStore
import de.quaneza.mobile.data.util.DeviceIdProvider
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.di.UserAgentProvider
import de.quaneza.mobile.host.LocalServer
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddressSearchTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = LocalServer()

    /**
     * Resets the Rx scheduler hooks so later tests don't inherit the trampoline schedulers.
     */
    @After fun tearDown() {
        server.close()
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    @Test fun settledQueriesOfThreeOrMoreCharactersAreSearched() {
        // Trampoline runs I/O and main-thread work on the calling thread, so each request and
        // state change finishes inside advanceTimeBy.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        // The route reads this variable on each request, so changing it switches later responses
        // between 200 and 500.
        var status = 200
        server.route("/api/address/otto/addresses") {
            status to """[{"street":"Hauptstr.","street_number":"5","zip":"12345","city":"Berlin"}]"""
        }
        // Joined as ServiceLocator2.provideDoctorInteractor joins it.
        val store = SharedPreferencesStore(context, "secure")
        val auth = AuthInteractor(DefaultSchedulers(), AuthStore(store), DeviceIdProvider(store))
        val config = UserAgentProvider(context, server.url)
        auth.initGateway(config)
        val interactor = AddressInteractor(AuthGatewayFactory(config, auth, ProfileIdStore(store)), DefaultSchedulers())
        // The view model's timing runs on this scheduler, which moves only when advanced by hand.
        val clock = TestScheduler()
        val viewModel = AutoCompleteAddressViewModel(interactor, QueryFormatter(), DefaultSchedulers(), clock)
        val states = viewModel.observeState().test()
        viewModel.observeQueries()

        // "Ha" settles after 300 ms but is shorter than three characters, so it yields LOADING
        // then SUCCESS with no suggestions and no request.
        viewModel.onQueryChanged("Ha")
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS)
        viewModel.onQueryChanged("Haupt,")
        // 299 ms is short of the settle time, so "Haupt," is replaced before it is searched.
        clock.advanceTimeBy(299, TimeUnit.MILLISECONDS)
        viewModel.onQueryChanged("Haupt, 5")
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS)
        status = 500
        viewModel.onQueryChanged("Neben")
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS)
        status = 200
        viewModel.onQueryChanged("Neben 1")
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS)

        // The comma is dropped and the space encoded, giving q=Haupt%205; only three requests are
        // made in all.
        assertEquals(listOf("/api/address/otto/addresses?q=Haupt%205", "/api/address/otto/addresses?q=Neben", "/api/address/otto/addresses?q=Neben%201"),
            server.requests.map { it.path })
        val seen = states.values().map { it.state to it.suggestions.size }
        // After the 500 response the state is ERROR, but the single earlier suggestion stays.
        assertEquals(listOf(SearchState.INITIAL to 0, SearchState.LOADING to 0, SearchState.SUCCESS to 0,
            SearchState.LOADING to 0, SearchState.SUCCESS to 1, SearchState.LOADING to 1, SearchState.ERROR to 1,
            SearchState.LOADING to 1, SearchState.SUCCESS to 1), seen)
    }
}
