/*
 * Exercises the services around the profile against BackendRule's server: checkups, tariffs and
 * benefits, FAQ, to-dos, health prompts, feedback, referral and the health-x screen. SignedInApp
 * is created lazily on first use of app or repo, so the rule has already started, and it is closed
 * after each test. Each test builds its own repositories from app's gateway factory, schedulers
 * and config, with app.profiles as the shared profile source. Assertions use blocking calls or
 * TestObservers, so each step is complete before the next one starts.
 */
package de.quaneza.mobile.data.profile

import android.app.Application
import de.quaneza.mobile.cache.ApiClient
import de.quaneza.mobile.data.BackendRule
import de.quaneza.mobile.data.feedback.FeedbackData
import de.quaneza.mobile.data.feedback.FeedbackInteractor
import de.quaneza.mobile.data.feedback.FeedbackViewModel
import de.quaneza.mobile.data.healthcheckups.CheckupAvailabilityUseCase
import de.quaneza.mobile.data.healthcheckups.CheckupRepository
import de.quaneza.mobile.data.healthcheckups.CheckupsListUseCase
import de.quaneza.mobile.data.healthprompt.HealthPromptDismisser
import de.quaneza.mobile.data.healthprompt.HealthPromptInteractor
import de.quaneza.mobile.data.healthprompt.VisibleHealthPrompts
import de.quaneza.mobile.data.healthx.HealthXScreenResolver
import de.quaneza.mobile.data.profile.benefits.BenefitSearch
import de.quaneza.mobile.data.profile.benefits.BenefitsFetcher
import de.quaneza.mobile.data.profile.benefits.BenefitsWithTariffUseCase
import de.quaneza.mobile.data.profile.faq.FaqSearchUseCase
import de.quaneza.mobile.data.profile.faq.GetFaqItemsUseCase
import de.quaneza.mobile.data.referral.ReferralRepository
import de.quaneza.mobile.data.tariff.TariffPremiumRepository
import de.quaneza.mobile.data.tariff.TariffProviderImpl
import de.quaneza.mobile.data.tariff.TariffRepository
import de.quaneza.mobile.data.todos.GetToDoByIdUseCase
import de.quaneza.mobile.data.todos.GetToDosUseCase
import de.quaneza.mobile.data.todos.ToDoRepositoryImpl
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.main.profile.faq.FaqRepositoryImpl
import de.quaneza.mobile.pin2.AppProperties
import de.quaneza.mobile.pin2.BuildConfigProvider
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.search.SynonymExpander
import de.quaneza.mobile.settings.LanguageSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException
import java.util.Date

/** The repositories beside the profile, each as ServiceLocator2/3 builds it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileServicesTest {
    @get:Rule val backend = BackendRule()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so it is built inside the test after the rule has set up the backend. tearDown closes
     * it.
     */
    private val app by lazy { SignedInApp(backend, context) }
    private val repo by lazy { app.profiles }

    @After fun tearDown() = app.close()

    @Test fun checkupsAreCachedUntilOneIsMarkedPerformedOrItsDateDeleted() {
        val checkups = CheckupRepository(app.factory(), repo, app.schedulers)
        // Availability must be both available and enabled, and general_checkup starts out not
        // done.
        val list = CheckupsListUseCase(CheckupAvailabilityUseCase(repo, app.schedulers), checkups).load(false).blockingGet()
        assertTrue(list.availability.isAvailable && list.availability.isEnabled)
        assertFalse(list.checkups.first { it.id == "general_checkup" }.isDone)

        // The read right after marking already shows the checkup as done, so marking must drop any
        // cached list.
        checkups.markPerformed("general_checkup", Date()).blockingAwait()
        val done = checkups.getCheckups(false).blockingGet().first { it.id == "general_checkup" }
        assertTrue(done.isDone)
        // Deleting the single performed date makes the checkup not done again.
        checkups.deletePerformed(done.getPerformedCheckups().single().id).blockingAwait()
        assertFalse(checkups.getCheckups(false).blockingGet().first { it.id == "general_checkup" }.isDone)
        assertEquals(2, checkups.getRegulatedFees("general_checkup").blockingGet().size)
    }

    @Test fun tariffLinksToOwnPagesGetUtmTagsAndBenefitsComeInTheSettingsLanguage() {
        // Sets the global build properties that the tariff URL is built from. The expected URL
        // uses the base URL as host, the flavor as utm_source and the version as utm_medium.
        AppProperties.setProvider(object : BuildConfigProvider {
            override fun getAppVersion() = "1.2.3"
            override fun getBuildFlavor() = "store"
            override fun getBaseUrl() = "example.org"
        })
        val tariffs = TariffRepository(app.factory(), repo, app.schedulers,
            LanguageSettings(SharedPreferencesStore(context, "language_settings")), TariffProviderImpl(ApiClient(app.config())))
        assertEquals("https://example.org/tariffs/basic?utm_source=store&utm_medium=1.2.3&utm_campaign=tariff",
            tariffs.getTariffs().blockingFirst()[0].url)

        // Benefits follow the profile's tariffs: only the Comfort tariff is expected, with its two
        // benefits in this order.
        val benefits = BenefitsWithTariffUseCase(InteractorProfileSource(repo), BenefitsFetcher(tariffs)).execute(false).blockingGet()
        assertEquals(listOf("Comfort"), benefits.tariffsList.map { it.label })
        assertEquals(listOf("Outpatient", "Dental"), benefits.benefitsList.map { it.name })
        // The uppercase query still matches Tooth cleaning, at index 6 of the title, which is
        // where "cleaning" starts.
        val found = BenefitSearch(BenefitsFetcher(tariffs), SynonymExpander()).search("CLEAN").blockingGet().matches.single()
        assertEquals("Tooth cleaning" to listOf(6), found.results.single().let { it.item.title to it.matches.single().titleMatchesStart })

        // The profile has two premium entries.
        val premiums = TariffPremiumRepository(app.factory(), repo, app.schedulers).fetchTariffPremium(false).blockingFirst()
        assertEquals(2, premiums.size)
    }

    @Test fun faqOfTheProfilesProductGroupIsSearchedTermByTerm() {
        // The FAQ items are chosen through the profile that InteractorProfileSource provides.
        val items = GetFaqItemsUseCase(FaqRepositoryImpl(ApiClient(app.config()), app.schedulers), InteractorProfileSource(repo))
        assertEquals(2, items.fetchItems(false).blockingGet().size)
        val results = FaqSearchUseCase(items, SynonymExpander()).search("invoice").blockingGet().matches
        // Each match gives start offsets in the question and in the answer. One item matches at 19
        // in its question and the other at 11, and neither matches in its answer.
        assertEquals(listOf(listOf(19) to emptyList<Int>(), listOf(11) to emptyList()),
            results.map { it.result.single().let { match -> match.questionMatchesStart to match.answerMatchesStart } })
    }

    @Test fun aProfilesToDoStreamGetsEachFetchedList() {
        val todos = ToDoRepositoryImpl(app.factory(), app.schedulers)
        // Subscribed before any fetch, so the stream holds nothing until fetchToDos stores a list.
        val stream = todos.getAllToDos("p-anna").test()
        stream.assertNoValues()
        todos.fetchToDos("p-anna", false).blockingGet()
        todos.fetchToDos("p-anna", false).blockingGet()
        // Two fetches leave exactly one emitted list, and it has two items.
        assertEquals(2, stream.values().single().size)
        val byId = GetToDoByIdUseCase(GetToDosUseCase(todos))
        val first = stream.values().single()[0]
        assertEquals(first.id, byId.getToDoById("p-anna", first.id).blockingGet().id)
        // An unknown id fails with a NullPointerException rather than giving an empty result.
        assertTrue(byId.getToDoById("p-anna", "nope").test().errors().single() is NullPointerException)
        // Both to-dos count as open.
        assertEquals(2, todos.getOpenToDosCount("p-anna").blockingGet().count)
    }

    @Test fun dismissedHealthPromptsStayHidden() {
        // Unlike the other repositories, app.factory is called here with a "health-prompts/"
        // argument.
        val interactor = HealthPromptInteractor(app.factory("health-prompts/"), repo, app.schedulers,
            SharedPreferencesStore(context, "health_prompts"))
        val prompts = VisibleHealthPrompts(interactor)
        val shown = prompts.loadPrompts(false).blockingGet().map { it.id!! }
        assertEquals(2, shown.size)
        // After the first prompt is dismissed, only the second one is shown, even when loadPrompts
        // is called with true.
        HealthPromptDismisser(interactor).dismiss(shown[0]).blockingAwait()
        assertEquals(shown.drop(1), prompts.loadPrompts(true).blockingGet().map { it.id })
    }

    @Test fun feedbackIsSentForThePrimaryProfileAndRefusedStarsShowAsError() {
        val viewModel = FeedbackViewModel(FeedbackInteractor(app.factory(), repo, app.schedulers))
        val states = viewModel.states.map { it.state }.test()
        val events = viewModel.events.test()
        // Six stars are refused, giving LOADING then ERROR. Five stars then give LOADING then
        // SUCCESS, and only the success emits a view event.
        viewModel.submitFeedback(FeedbackData("app", 6), "Great")
        viewModel.submitFeedback(FeedbackData("app", 5), "Great")
        states.assertValues(FeedbackViewModel.State.INITIAL, FeedbackViewModel.State.LOADING, FeedbackViewModel.State.ERROR,
            FeedbackViewModel.State.LOADING, FeedbackViewModel.State.SUCCESS)
        events.assertValue(FeedbackViewModel.ViewEvent.SHOW_SUCCESS)
    }

    @Test fun referralAndHealthXFollowTheProfile() {
        // The referral URL ends with the profile's referral code.
        assertTrue(ReferralRepository(app.factory(), app.schedulers).getReferralUrl(false).blockingGet().endsWith("code=ANNA24"))
        val viewModel = ReferralViewModel(PrimaryProfileSource(repo), FeatureFlags, ReferralRepository(app.factory(), app.schedulers))
        val states = viewModel.getState().map { it.state to it.url }.test()
        viewModel.requestReferral(true)
        assertEquals(ReferralViewModel.LoadStatus.SUCCESS, states.values().last().first)

        val resolver = HealthXScreenResolver()
        // The primary profile resolves to MEMBER_INFO. After it leaves health-x it resolves to
        // NOT_MEMBER_INFO, and the second profile resolves to NOT_SUPPORTED.
        assertEquals(HealthXScreenResolver.Screen.MEMBER_INFO, resolver.resolveScreen(repo.profile.blockingFirst()))
        repo.updateHealthXParticipation(false).blockingAwait()
        assertEquals(HealthXScreenResolver.Screen.NOT_MEMBER_INFO, resolver.resolveScreen(repo.getProfiles(false).blockingFirst()[0]))
        assertEquals(HealthXScreenResolver.Screen.NOT_SUPPORTED, resolver.resolveScreen(repo.getProfiles(false).blockingFirst()[1]))
        // A wrong current password is refused with an HTTP error, and the correct one completes.
        assertThrows(HttpException::class.java) { repo.changePassword("wrong", "newpassword").blockingAwait() }
        repo.changePassword("demo1234", "newpassword").blockingAwait()
    }
}
