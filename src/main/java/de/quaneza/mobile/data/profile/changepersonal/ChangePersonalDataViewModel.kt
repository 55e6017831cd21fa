/*
 * Drives the personal data screen. It loads the profile and keeps a baseline and an edited copy of
 * the additional address line and IBAN. Screen states go out through a BehaviorSubject and one-off
 * navigation events through a PublishSubject. The update methods change the edited copy and
 * rebuild a PrimaryContent through emitState. submit hands both copies to
 * ChangePersonalDataUseCase and, on success, makes the edited copy the new baseline. getState and
 * setState save and restore these fields and the last state through a HashMap.
 */
package de.quaneza.mobile.data.profile.changepersonal

import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileFetcher
import de.quaneza.mobile.data.util.LegacyView
import java.io.Serializable
import java.util.Date
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

class ChangePersonalDataViewModel constructor(
    private val skipWhenUnchanged: Boolean,
    private val getProfileUseCase: ProfileFetcher,
    private val changePersonalDataUseCase: ChangePersonalDataUseCase
) : LegacyView {
    /**
     * One-off navigation events: Dismiss comes from requestClose, Close from submitChanges, and
     * Saved after a successful submit.
     */
    sealed class Transition {
        object Dismiss : Transition()
        object Close : Transition()
        object Saved : Transition()
    }

    /**
     * Serializable so the current state can be stored in the map built by getState.
     */
    sealed class State : Serializable {
        object Initial : State()
        object Loading : State()

        class Error(val throwable: Throwable) : State()
        /**
         * FreemiumContent and SecondaryContent always pass false for both submit flags, so only a
         * PrimaryContent can carry a visible or enabled submit.
         */
        abstract class Content(
            val name: String,
            val birthdayDate: Date,
            val submitVisible: Boolean,
            val submitEnabled: Boolean
        ) : State()

        /**
         * The profile must have a display name and a birth date, because both are force-unwrapped
         * and a missing one throws here.
         */
        class FreemiumContent(
            profile: Profile,
            override val address: String = profile.address.toFullAddress(),
            override val additionalAddress: String = profile.address.additional.orEmpty(),
            override val email: String = profile.contact.email,
            override val phone: String = profile.contact.phone
        ) : Content(profile.displayName!!, profile.dateOfBirth!!, false, false), AddressFields, ContactFields

        /**
         * Carries only name and birth date, with no address, IBAN or contact fields.
         */
        class SecondaryContent(
            profile: Profile
        ) : Content(profile.displayName!!, profile.dateOfBirth!!, false, false)

        class PrimaryContent(
            name: String,
            dateOfBirth: Date,
            override val address: String,
            override val additionalAddress: String,
            override val iban: String,
            override val email: String,
            override val phone: String,
            override val sepaAllowed: Boolean = false,
            override val isSepaVisible: Boolean = false,
            isSubmitVisible: Boolean,
            isSubmitEnabled: Boolean
        ) : Content(name, dateOfBirth, isSubmitVisible, isSubmitEnabled), AddressFields, SepaFields, ContactFields {
            /**
             * Builds the first form from a loaded profile. The IBAN is empty when there is no bank
             * account, and all SEPA and submit flags are false; unlike the baseline in
             * onProfileLoaded, these values are not trimmed.
             */
            constructor(profile: Profile) : this (
                name = profile.displayName!!,
                dateOfBirth = profile.dateOfBirth!!,
                address = profile.address.toFullAddress(),
                additionalAddress = profile.address.additional.orEmpty(),
                iban = profile.bankAccount?.iban.orEmpty(),
                email = profile.contact.email,
                phone = profile.contact.phone,
                sepaAllowed = false,
                isSepaVisible = false,
                isSubmitVisible = false,
                isSubmitEnabled = false
            )
        }
    }

    interface AddressFields {
        val address: String
        val additionalAddress: String
    }

    interface SepaFields {
        val iban: String
        val sepaAllowed: Boolean
        val isSepaVisible: Boolean
    }

    interface ContactFields {
        val email: String
        val phone: String
    }

    companion object {
        private const val KEY_ORIGINAL = "state_original"
        private const val KEY_CHANGED = "state_changed"
        private const val KEY_STATE = "state_state"
        private const val KEY_SEPA = "state_sepa"
        private const val KEY_PROFILE = "state_profile"
    }

    private var profile: Profile? = null
    private var sepaChecked: Boolean = false

    private var profileSubscription: Disposable? = null
    private var submitSubscription: Disposable? = null

    /**
     * Starts at Initial, which loadProfile checks, and replays the latest state to each new
     * subscriber.
     */
    private val stateSubject = BehaviorSubject.createDefault<State>(State.Initial)
    val state: Observable<State> get() = stateSubject
    /**
     * Transitions emitted while nobody is subscribed are not replayed.
     */
    private val transitionSubject = PublishSubject.create<Transition>()
    val transitions: Observable<Transition> get() = transitionSubject

    /**
     * Baseline as last loaded or saved; changedData holds the user's edits, and DataValidator
     * compares the two.
     */
    private var originalData = ProfilePersonalData()
    private var changedData = ProfilePersonalData()

    private val dataValidator = DataValidator()

    private fun onProfileLoaded(profile: Profile) {
        this.profile = profile

        // Trimmed values become the baseline, so edits are compared against trimmed text.
        val additional = profile.address.additional?.trim().orEmpty()
        val iban = profile.bankAccount?.iban?.trim().orEmpty()

        originalData = ProfilePersonalData(additional, iban)
        // Copies in place, so the changedData object itself is kept.
        changedData.copyFrom(originalData)

        // The freemium check runs first, so a freemium profile gets FreemiumContent even if
        // isPrimary is true.
        stateSubject.onNext(when {
            profile.isFreemium() -> State.FreemiumContent(profile)
            profile.isPrimary -> State.PrimaryContent(profile)
            else -> State.SecondaryContent(profile)
        })
    }

    private fun onProfileLoadFailed(e1: Throwable) {
        stateSubject.onNext(State.Error(e1))
    }

    /**
     * A non-null address replaces the shown full address for this emission only; null falls back
     * to the profile's address. A PrimaryContent is emitted whatever kind the profile is, and
     * nothing is emitted before a profile is loaded.
     */
    private fun emitState(address: String?) {
        // This becomes isSubmitVisible. For example, an IBAN edited to an empty string makes
        // submit visible but not enabled.
        val addrChanged = dataValidator.isAdditionalAddressChanged(changedData, originalData)
                || dataValidator.isIbanChanged(changedData, originalData)
        val isSepaAvailable = profile?.isSepaDebitAvailable() ?: true
        // Where SEPA debit is unavailable, bankDataConfirmed is true regardless of sepaChecked, so
        // a non-empty IBAN change alone enables submit.
        val submitEnabled = dataValidator.canSubmit(changedData, originalData, !isSepaAvailable || sepaChecked)
        // The SEPA checkbox shows only while the IBAN differs from the baseline and SEPA debit is
        // available.
        val sepaVisible = dataValidator.isIbanChanged(originalData, changedData) && isSepaAvailable

        val profile = this.profile
        if (profile != null) {
            stateSubject.onNext(
                State.PrimaryContent(
                    profile.displayName!!,
                    profile.dateOfBirth!!,
                    address ?: profile.address.toFullAddress(),
                    changedData.additional,
                    changedData.iban,
                    profile.contact.email,
                    profile.contact.phone,
                    sepaChecked,
                    sepaVisible,
                    addrChanged,
                    submitEnabled
                )
            )
        }
    }

    fun submit() {
        stateSubject.onNext(State.Loading)
        // The subscription is kept so refresh can dispose it.
        submitSubscription = changePersonalDataUseCase.execute(dataValidator, originalData, changedData)
            .subscribe(this::onSubmitSucceeded, this::onSubmitFailed)
    }

    private fun onSubmitSucceeded() {
        // The baseline takes the saved values, so the following emitState sees no change and hides
        // submit.
        originalData.copyFrom(changedData)
        emitState(null)
        transitionSubject.onNext(Transition.Saved)
    }

    /**
     * Both data copies are kept, so the edits survive the error state.
     */
    private fun onSubmitFailed(e1: Throwable) {
        stateSubject.onNext(State.Error(e1))
    }

    /**
     * Only cancels pending load and submit work; it does not reload.
     */
    override fun refresh() {
        profileSubscription?.dispose()
        submitSubscription?.dispose()
    }

    override fun getState(): Any = HashMap<String, Any>().apply {
        this[KEY_SEPA] = sepaChecked
        this[KEY_ORIGINAL] = originalData
        this[KEY_CHANGED] = changedData
        profile?.let { this[KEY_PROFILE] = it }
        // The subject always holds a value because it starts at Initial, so this force-unwrap
        // holds.
        this[KEY_STATE] = stateSubject.getValue()!!
    }

    override fun setState(state: Any?) {
        // Expects the map built by getState. A missing profile entry restores a null profile, and
        // the saved state is re-emitted to subscribers.
        with (state as HashMap<String, Any>) {
            sepaChecked = this[KEY_SEPA] as Boolean
            originalData = this[KEY_ORIGINAL] as ProfilePersonalData
            changedData = this[KEY_CHANGED] as ProfilePersonalData
            profile = this[KEY_PROFILE] as Profile?
            stateSubject.onNext(this[KEY_STATE] as State)
        }
    }

    fun onProfileChanged(profile: Profile?) {
        with (profile) {
            // Reloads whenever the ids differ, including a null profile against a loaded one. When
            // both are null, nothing happens.
            if (this?.id != this@ChangePersonalDataViewModel.profile?.id) {
                loadProfile(true)
            }
        }
    }

    fun loadProfile(force: Boolean = false) {
        // Without force, the profile is only loaded while still in the initial state
        if (!force && stateSubject.getValue() != State.Initial) {
            return
        }

        // Disposing the earlier fetch keeps a late result from overwriting this load.
        profileSubscription?.dispose()
        stateSubject.onNext(State.Loading)
        profileSubscription = getProfileUseCase.fetchProfile(true)
            .subscribe(::onProfileLoaded, ::onProfileLoadFailed)
    }

    fun updateAdditionalAddress(newValue: String) {
        // Stored untrimmed, so " a" against a baseline of "a" counts as a change.
        changedData.additional = newValue
        emitState(null)
    }

    fun requestClose() {
        transitionSubject.onNext(Transition.Dismiss)
    }

    fun updateAddress(newAddress: Address) {
        // Treats the new address as already saved. Its additional line becomes the baseline, and
        // the edited copy is reset to the baseline, which also drops any pending IBAN edit.
        originalData.additional = newAddress.additional.orEmpty()
        changedData.copyFrom(originalData)
        emitState(newAddress.toFullAddress())
    }

    /**
     * Submits directly, without the check in submitChanges.
     */
    fun save() {
        submit()
    }

    fun updateIban(newIban: String) {
        // A new IBAN needs its own SEPA confirmation.
        sepaChecked = false // reset sepa flag
        changedData.iban = newIban
        emitState(null)
    }

    fun setSepaEnabled(enabled: Boolean) {
        sepaChecked = enabled
        emitState(null)
    }

    fun submitChanges() {
        // With skipWhenUnchanged set, a differing additional address line emits Close instead of
        // submitting; in every other case submit runs.
        if (dataValidator.isAdditionalAddressChanged(originalData, changedData) && skipWhenUnchanged) {
            transitionSubject.onNext(Transition.Close)
        } else {
            submit()
        }
    }
}
