/*
 * Checks small rules of the app's data layer under Robolectric. Each test builds the real classes
 * on the application context and reads their results synchronously with blocking calls. Tests that
 * route Rx work through trampoline schedulers get those hooks cleared again by resetRx after every
 * test, so no later test inherits them. Language settings persist through a SharedPreferencesStore
 * named "language_settings", and the test reads them back through a second instance on that name.
 */
package de.quaneza.mobile.data

import android.app.Application
import android.content.Context
import de.quaneza.mobile.address.AddressValidator
import de.quaneza.mobile.address.QueryFormatter
import de.quaneza.mobile.address.ZipValidator
import de.quaneza.mobile.analytics.hints.ReviewPromptStore
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.data.util.DayTypeResolver
import de.quaneza.mobile.data.util.DayTypeResolver.DayType
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.interactions.InteractionThrottle
import de.quaneza.mobile.interactions.InteractionsInteractor
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.interactions.InteractionsStore
import de.quaneza.mobile.language.ChangeLanguageUseCase
import de.quaneza.mobile.language.SupportedLanguagesUseCase
import de.quaneza.mobile.settings.LanguageSettings
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After fun resetRx() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    @Test fun reviewPromptIsTrackedForAHigherCountWithinFiveMinutesOfTheLastPositiveInteraction() {
        // Work that is scheduled on io or on the main thread now runs on the calling thread, so
        // the event counts checked below are final once each blockingAwait returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        // Joined as ServiceLocator2.provideInteractionsInteractor joins it.
        val tracker = ReviewPromptStore(InteractionsRecorder(InteractionsStore(context)))
        val interactor = InteractionsInteractor(tracker, DefaultSchedulers())
        val events = interactor.events.test()
        // Seeds the store with a count of 2 recorded at time 1_000; the throttle's calls below are
        // judged against these values.
        tracker.count = 2
        tracker.time = 1_000
        val throttle = InteractionThrottle(interactor)

        throttle.trackInteraction(3, 1_000).blockingAwait()
        throttle.trackInteraction(2, 2_000).blockingAwait()
        throttle.trackInteraction(3, 301_001).blockingAwait()
        // None of the first three calls emits a prompt event.
        events.assertValueCount(0)
        // 301_001 is tracker.time plus 300_001 and gave nothing, while 301_000, tracker.time plus
        // 300_000, gives exactly one event, so the cut-off lies between them.
        throttle.trackInteraction(3, 301_000).blockingAwait()
        events.assertValueCount(1)
        // Emitting the prompt leaves the stored count at its seeded 2.
        assertEquals(2, tracker.count)
    }

    @Test fun languageChangesOnlyToAnotherSupportedLanguage() {
        val settings = LanguageSettings(SharedPreferencesStore(context, "language_settings"))
        assertEquals("en", settings.language)

        // Asking for the language already set returns false; another supported one returns true
        // and is stored.
        assertFalse(ChangeLanguageUseCase(settings).changeLanguage("en").blockingGet())
        assertTrue(ChangeLanguageUseCase(settings).changeLanguage("de").blockingGet())

        // A fresh instance on the same preferences name reads the stored choice back.
        val restored = LanguageSettings(SharedPreferencesStore(context, "language_settings"))
        val items = SupportedLanguagesUseCase(restored).supportedLanguages().blockingGet()
        // Each supported language comes with whether it is the selected one, and the test expects
        // "de" listed first.
        assertEquals(listOf("de" to true, "en" to false), items.map { it.langCode to it.isSelected })
        assertEquals("de", restored.createLocalizedContext(context).resources.configuration.locales[0].language)
    }

    @Test fun addressInputIsValidatedAndSearchQueriesAreCleanedUp() {
        val validator = AddressValidator(ZipValidator())
        assertTrue(validator.validate("Hauptstr.", "5a", "12345", "Berlin").blockingGet())
        // Each call below spoils one field, with padding, blank text or a four-digit zip followed
        // by a space, and each one is refused.
        assertFalse(validator.validate(" A ", "5a", "12345", "Berlin").blockingGet())
        assertFalse(validator.validate("Hauptstr.", " ", "12345", "Berlin").blockingGet())
        assertFalse(validator.validate("Hauptstr.", "5a", "1234 ", "Berlin").blockingGet())
        assertFalse(validator.validate("Hauptstr.", "5a", "12345", " ").blockingGet())
        // Trace: the outer spaces are dropped, the double space collapses, and the space before
        // the period and the comma go, which gives "Haupt Str. 5".
        assertEquals("Haupt Str. 5", QueryFormatter().format(" Haupt  Str ., 5").blockingGet())
    }

    @Test fun aWeekendDayIsNoHolidayAndOtherDaysAreWorkdays() {
        val resolver = DayTypeResolver.create()
        // Calendar months count from zero; the time is set to noon, and the day type is read
        // synchronously.
        fun day(year: Int, month: Int, day: Int) = resolver.getDayType(Calendar.getInstance().apply { set(year, month, day, 12, 0) }.time).blockingGet()

        // 25 December 2027 falls on a Saturday, and the test expects Weekend for it rather than a
        // holiday type.
        assertEquals(DayType.Weekend, day(2027, Calendar.DECEMBER, 25))
        // 26 December 2024 is a Thursday and counts as a national holiday; the Friday after it is
        // a plain workday.
        assertEquals(DayType.NationalHoliday, day(2024, Calendar.DECEMBER, 26))
        assertEquals(DayType.Workday, day(2024, Calendar.DECEMBER, 27))
    }
}
