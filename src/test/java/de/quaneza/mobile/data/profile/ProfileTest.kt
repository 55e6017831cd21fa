/*
 * Drives ProfileRepository and the presenters and view models of the profile screens against
 * BackendRule's server, signed in through SignedInApp. Each test checks whether an update clears
 * the cached profiles or leaves them, then follows one screen's flow: consent, adding a child,
 * changing personal data, or the profile's list of rows. The helpers primary() and daysAgo hold no
 * state. daysAgo steps back in calendar days, so it keeps the local time of day.
 */
package de.quaneza.mobile.data.profile

import android.app.Application
import android.net.Uri
import de.quaneza.mobile.R
import de.quaneza.mobile.data.BackendRule
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.common.UriProvider
import de.quaneza.mobile.data.deductible.DeductibleInteractor
import de.quaneza.mobile.data.deductible.DeductibleLoader
import de.quaneza.mobile.data.healthx.HealthXScreenResolver
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem
import de.quaneza.mobile.data.profile.ProfilePresenter.ProfileState
import de.quaneza.mobile.data.profile.ProfilePresenter.ProfileTransition
import de.quaneza.mobile.data.profile.changepersonal.ChangePersonalDataUseCase
import de.quaneza.mobile.data.profile.changepersonal.ChangePersonalDataViewModel
import de.quaneza.mobile.data.profile.validation.AddChildUseCase
import de.quaneza.mobile.data.profile.validation.AddChildViewModel
import de.quaneza.mobile.data.profile.validation.AddChildViewModel.AddChildTransition
import de.quaneza.mobile.data.profile.validation.AddChildViewModel.ConfirmButtonState
import de.quaneza.mobile.data.profile.validation.AddChildViewModel.DateFieldState
import de.quaneza.mobile.data.profile.validation.NameValidator
import de.quaneza.mobile.data.profile.validation.NewbornDateValidator
import de.quaneza.mobile.data.profile.validation.NewbornTimeUseCase
import de.quaneza.mobile.data.profile.validation.NonDentalProfileUseCase
import de.quaneza.mobile.data.profile.validation.ProfileItemsSource
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.interactions.InteractionsStore
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.PropertyProvider
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException
import java.io.File
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileTest {
    @get:Rule val backend = BackendRule()
    private val context = RuntimeEnvironment.getApplication()
    private val app by lazy { SignedInApp(backend, context) }
    private val repo by lazy { app.profiles }

    @After fun tearDown() = app.close()

    /**
     * Reads the list without forcing a reload and picks the profile flagged primary. It shows
     * whether an update has cleared the cache.
     */
    private fun primary() = repo.getProfiles(false).blockingFirst().first { it.isPrimary }

    /**
     * Uses calendar days rather than 24-hour spans, so a daylight-saving change in between does
     * not shift the date.
     */
    private fun daysAgo(days: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -days) }.time

    @Test fun profilesAreReadThroughTheCacheWhichTheUpdatesThatChangeThemClear() {
        // Both the repository and the stored profile id start at p-anna.
        assertEquals("p-anna", repo.primaryProfileId.blockingFirst())
        assertEquals("p-anna", app.profileIds.profileId)
        val anna = repo.profile.blockingFirst()
        assertEquals(Profile.Gender.FEMALE to "demo@example.org", anna.gender to anna.contact.email)
        assertTrue(anna.isHealthXMember() && anna.isVideoConsultationSupported() && !anna.isFreemium())
        // The profile supports video consultation, yet this attribute is STATE_DISABLED, so the
        // two are read from separate fields.
        assertEquals(ProfileAttributeState.STATE_DISABLED, anna.videoConsultationAttr)
        assertEquals(Profile.Consent.MISSING, anna.paymentExtractionConsent)
        assertEquals(20, anna.tariffs[0].excessRate)

        // the bank account update alone leaves the cached profiles; the use case that the screens call clears them
        assertEquals("DE02120300000000202051", repo.updateBankAccount("DE02 1203 0000 0000 2020 51").blockingGet().iban)
        // Still the old account: updateBankAccount on its own did not clear the cached profiles.
        assertEquals("DE89370400440532013000", primary().bankAccount!!.iban)
        BankAccountDeleteUseCase(repo).deleteBankAccount("DE02120300000000202051").blockingAwait()
        // After the use case runs, the primary profile shows the IBAN set above.
        assertEquals("DE02120300000000202051", primary().bankAccount!!.iban)
        // A too-short IBAN is rejected with HTTP 400.
        assertEquals(400, assertThrows(HttpException::class.java) { repo.updateBankAccount("DE00123").blockingGet() }.code())

        // an address update clears them; one that the server refuses (zip of four digits) changes nothing
        repo.updateAddress(Address("Invalidenstraße", "3", "10115", "Berlin", "2nd floor")).blockingGet()
        assertEquals("Invalidenstraße" to "2nd floor", primary().address.let { it.street to it.additional })
        // A zip of four digits is refused with 400, and even a forced read still shows 10115.
        val refused = assertThrows(HttpException::class.java) { repo.updateAddress(Address("Weg", "1", "1011", "Ort", "")).blockingGet() }
        assertEquals(400, refused.code())
        assertEquals("10115", repo.getProfiles(true).blockingFirst().first { it.isPrimary }.address.zip)
    }

    @Test fun aSelectedProfileIsObservedAndStoredWhileThePrimaryStaysTheOneOfTheList() {
        // observeProfiles emits the id of the selected profile, starting with p-anna.
        val selected = repo.observeProfiles(false).map { it.id }.test()
        assertTrue(repo.setPrimaryProfileId("p-ben"))
        // Setting the same id again returns false and emits nothing.
        assertFalse(repo.setPrimaryProfileId("p-ben"))
        selected.assertValues("p-anna", "p-ben")
        assertEquals("p-ben", app.profileIds.profileId)
        // The stored selection is now p-ben, but derivePrimaryProfileId and PrimaryProfileSource
        // still take p-anna from the list.
        assertEquals("p-anna", repo.derivePrimaryProfileId().blockingGet())
        assertEquals("p-anna", PrimaryProfileSource(repo).fetchProfile(true).blockingGet().id)
        assertEquals("p-ben", ProfileIdSource("p-ben", repo).fetchProfile(true).blockingGet().id)

        // The active profile follows the selection, not the primary flag.
        val selection = MultipleProfilesUseCase(repo, app.schedulers).getMultipleProfiles(false).blockingGet()
        assertEquals(listOf("p-anna", "p-ben") to "p-ben", selection.profileList.map { it.id } to selection.activeProfile.id)
        // An unknown id fails with an IllegalStateException.
        assertTrue(repo.getProfile("p-nobody", false).test().errors().single() is IllegalStateException)
    }

    @Test fun aConsentIsSentOnlyWhenItsAnswerChanges() {
        val viewModel = ConsentViewModel(Profile.CONSENT_PAYMENT_EXTRACTION, ConsentChangeUseCase(repo))
        // Each state is turned into its class name, plus the consent flag when it is a
        // ConsentResult, so the whole sequence can be compared as strings.
        val states = viewModel.getState().map { it.javaClass.simpleName + ((it as? ConsentViewModel.ConsentState.ConsentResult)?.isConsented ?: "") }.test()

        viewModel.changeConsent(true)
        assertEquals(Profile.Consent.ACCEPTED, primary().paymentExtractionConsent)
        // Repeating true ends in CompletedState, while each changed answer gives LoadingState
        // followed by ConsentResult.
        viewModel.changeConsent(true)
        viewModel.changeConsent(false)
        states.assertValues("LoadingState", "ConsentResulttrue", "LoadingState", "CompletedState", "LoadingState", "ConsentResultfalse")
        assertEquals(Profile.Consent.REJECTED, primary().paymentExtractionConsent)
    }

    @Test fun aChildIsAppliedForOnceNamesAndDatesAreValidAndACertificateGoesWithIt() {
        val newborn = NewbornTimeUseCase()
        val noScans = object : ProfileItemsSource { override fun loadItems() = Single.just(emptyList<UriProvider>()) }
        // Builds a fresh form over the same repository, with no scans preloaded.
        fun form() = AddChildViewModel(NameValidator(), NewbornDateValidator(newborn), AddChildUseCase(repo, newborn), noScans,
            NonDentalProfileUseCase(PrimaryProfileSource(repo)))
        val viewModel = form()
        viewModel.setName(" ")
        viewModel.setSurname("Beispiel")
        // A blank first name is marked invalid.
        assertTrue(viewModel.getState()!!.name is AddChildViewModel.TextFieldState.TextFieldInvalid)
        viewModel.setName("Mia")

        // an older child starts on the first of next month, a newborn on its birthday, and no start lies before the birth
        viewModel.setBirthDate(daysAgo(400))
        val firstOfNextMonth = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.get(Calendar.MONTH)
        val suggested = Calendar.getInstance().apply { time = (viewModel.getState()!!.startDate as DateFieldState.DateFieldSet).date }
        assertEquals(1 to firstOfNextMonth, suggested.get(Calendar.DAY_OF_MONTH) to suggested.get(Calendar.MONTH))
        val birth = daysAgo(10)
        viewModel.setBirthDate(birth)
        // A start 20 days ago lies before the birth 10 days ago, so the birth date replaces it.
        viewModel.setStartDate(daysAgo(20))
        assertEquals(birth, (viewModel.getState()!!.startDate as DateFieldState.DateFieldSet).date)
        assertEquals(ConfirmButtonState.ConfirmButtonEnabled, viewModel.getState()!!.confirmButton)

        // A three-byte file in the cache directory is attached as the birth certificate.
        val scan = File(context.cacheDir, "birth.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        viewModel.attachBirthdayCertificates(listOf(object : UriProvider { override val uri: Uri = Uri.fromFile(scan) }))
        val transitions = viewModel.transitionStream.test()
        // Submitting with true emits ShowNewbornForm, and the child then appears in a forced read
        // of the profiles.
        viewModel.submit(true)
        transitions.assertValue(AddChildTransition.ShowNewbornForm)
        val child = repo.getProfiles(true).blockingFirst().single { it.firstName == "Mia" }
        assertEquals(Profile.Gender.FEMALE to "Beispiel", child.gender to child.lastName)

        // without a birth certificate the server refuses, and the error reaches the button
        val second = form()
        second.setName("Tom")
        second.setSurname("Beispiel")
        second.setBirthDate(daysAgo(10))
        second.submit(false)
        val error = second.getState()!!.confirmButton as ConfirmButtonState.ConfirmButtonError
        assertEquals(400, (error.throwable as HttpException).code())
    }

    @Test fun personalDataSendsOnlyTheChangedFieldsAndANewIbanNeedsTheSepaConfirmation() {
        val viewModel = ChangePersonalDataViewModel(false, InteractorProfileSource(repo),
            ChangePersonalDataUseCase(repo, BankAccountDeleteUseCase(repo)))
        val states = viewModel.state.test()
        viewModel.loadProfile()
        val loaded = states.values().last() as ChangePersonalDataViewModel.State.PrimaryContent
        assertEquals("DE89370400440532013000" to "demo@example.org", loaded.iban to loaded.email)

        // A new IBAN shows the SEPA confirmation and the submit button, but submit stays disabled
        // until setSepaEnabled(true) is called.
        viewModel.updateIban("DE02120300000000202051")
        val unconfirmed = states.values().last() as ChangePersonalDataViewModel.State.PrimaryContent
        assertTrue(unconfirmed.isSepaVisible && unconfirmed.submitVisible && !unconfirmed.submitEnabled)
        viewModel.setSepaEnabled(true)
        assertTrue((states.values().last() as ChangePersonalDataViewModel.State.Content).submitEnabled)
        val transitions = viewModel.transitions.test()
        // The submit emits Saved and stores the new IBAN, while the additional address stays
        // empty.
        viewModel.submitChanges()
        transitions.assertValue(ChangePersonalDataViewModel.Transition.Saved)
        assertEquals("DE02120300000000202051" to "", primary().let { it.bankAccount!!.iban to it.address.additional })

        viewModel.updateAdditionalAddress("Hinterhaus")
        // A second submit that changes only the additional address keeps the new IBAN and stores
        // Hinterhaus.
        viewModel.submitChanges()
        assertEquals("DE02120300000000202051" to "Hinterhaus", primary().let { it.bankAccount!!.iban to it.address.additional })
    }

    @Test fun theProfileScreenListsTheRowsOfTheActiveProfile() {
        // Sets the global feature flags: the referral JSON reports no ongoing campaign, and every
        // flag is off. CampaignOngoingChecker reads these flags for the presenter.
        FeatureFlags.setPropertyProvider(object : PropertyProvider {
            override fun getString(key: String) = if (key == FeatureFlags.KEY_REFERRAL_INFO) """{"isCampaignOngoing":false}""" else ""
            override fun isFlagEnabled(key: String) = false
            override fun clear() {}
        })
        val presenter = ProfilePresenter(MultipleProfilesUseCase(repo, app.schedulers),
            DeductibleLoader(DeductibleInteractor(app.factory(), app.schedulers), repo), HealthXScreenResolver(),
            GetProfileItemsUseCase(), ReferralCampaignStateUseCase(CampaignOngoingChecker(FeatureFlags),
                InteractionsRecorder(InteractionsStore(context)), R.string.inter_view_profile_master))
        val states = presenter.state.test()
        val transitions = presenter.transitions.test()
        presenter.refreshProfiles(false)

        val anna = states.values().last() as ProfileState.Success
        // The primary profile gets eight rows, in this order.
        assertEquals(listOf(ProfileItem.ReferralItem, ProfileItem.PersonalDataItem, ProfileItem.PaymentItem, ProfileItem.InsuranceItem,
            ProfileItem.PrivacyItem, ProfileItem.SettingsItem, ProfileItem.HelpItem, ProfileItem.LogoutItem), anna.profileItems)
        // The deductible total is 50000, as the server returns it.
        assertEquals(50000, (anna.deductible as ProfileState.Success.DeductibleState.Value).total)
        assertTrue(anna.showPremium && anna.referral.available)
        assertEquals(ReferralCampaignStateUseCase.ReferralCampaignState.FIRST_TIME_SHOWN, anna.referral.animResult)
        presenter.onSwitchProfileClicked()
        // The switch click emits the profile list first, and onItemClicked(4) is expected to give
        // OpenAddProfile.
        presenter.onItemClicked(4)
        assertEquals(listOf("p-anna", "p-ben"), (transitions.values()[0] as ProfileTransition.ProfileSwitch).profiles.map { it.id })
        assertEquals(ProfileTransition.OpenAddProfile, transitions.values()[1])

        // a family member: no add-child, health-x or deductible, and no premium
        repo.setPrimaryProfileId("p-ben")
        presenter.refreshProfiles(true)
        val ben = states.values().last() as ProfileState.Success
        assertEquals(listOf(ProfileItem.ReferralItem, ProfileItem.PersonalDataItem, ProfileItem.PaymentItem, ProfileItem.SettingsItem,
            ProfileItem.HelpItem, ProfileItem.LogoutItem), ben.profileItems)
        assertEquals(ProfileState.Success.DeductibleState.NoDeductible, ben.deductible)
        assertFalse(ben.showPremium || ben.referral.available)
        assertNotNull(presenter.getState())
    }
}
