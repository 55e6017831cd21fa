/*
 * Loads the profile list, deductible figures and referral campaign state together and publishes
 * the combined result as a ProfileState on a replaying subject. User actions become one-shot
 * ProfileTransition events on a separate subject. Each load emits Loading, cancels any earlier
 * load, then emits Success or Error. Clicks are resolved by index against the profileItems of
 * whatever state is current. A host can save and restore that state through the LegacyView
 * getState and setState overrides.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.data.deductible.DeductibleLoader
import de.quaneza.mobile.data.healthx.HealthXScreenResolver
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem
import de.quaneza.mobile.data.profile.ReferralCampaignStateUseCase.ReferralCampaignState
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class ProfilePresenter(
    private val getMultipleProfilesUseCase: MultipleProfilesUseCase,
    private val deductibleUseCase: DeductibleLoader,
    private val healthXUseCase: HealthXScreenResolver,
    private val getProfileItemsUseCase: GetProfileItemsUseCase,
    private val referralStateUseCase: ReferralCampaignStateUseCase,
) : LegacyView {

    /**
     * Every state carries profileItems so a click index can be resolved in any state, not only
     * after a successful load.
     */
    sealed class ProfileState {
        abstract val profileItems: List<ProfileItem>

        data class Success(
            val deductible: DeductibleState,
            val activeProfile: Profile,
            val profiles: List<Profile>,
            override val profileItems: List<ProfileItem>,
            val referral: ReferralState,
            val showPremium: Boolean,
        ) : ProfileState() {
            // NoDeductible stands in when loading the deductible fails, so that failure alone does
            // not turn the screen into Error.
            sealed class DeductibleState {
                object NoDeductible : DeductibleState()

                data class Value(
                    val total: Int,
                    val remaining: Int,
                ) : DeductibleState()
            }
        }

        /**
         * Until profiles are known, the list holds only the logout item.
         */
        object Loading : ProfileState() {
            override val profileItems = listOf(ProfileItem.LogoutItem)
        }

        object Error : ProfileState() {
            override val profileItems = listOf(ProfileItem.LogoutItem)
        }
    }

    sealed class ProfileTransition {
        object OpenDeductibleDetails : ProfileTransition()
        object NavigateBack : ProfileTransition()
        object OpenAddProfile : ProfileTransition()
        object OpenNativeFlow : ProfileTransition()
        object OpenWebView : ProfileTransition()
        object OpenPersonalData : ProfileTransition()
        data class PersonalInfo(val hasCoInsured: Boolean) : ProfileTransition()
        data class ProfileSwitch(val activeProfile: Profile, val profiles: List<Profile>) : ProfileTransition()
        object Refresh : ProfileTransition()
        object OpenReferral : ProfileTransition()
        object SignOut : ProfileTransition()
    }

    /**
     * The state subject replays its latest value to new subscribers, but transitions are not
     * replayed, so a transition emitted while nobody is subscribed is lost.
     */
    val state: Observable<ProfileState>
        get() = _state
    val transitions: Observable<ProfileTransition>
        get() = _transitions

    class ReferralState(
        val available: Boolean,
        val animResult: ReferralCampaignState
    )

    private val _state = BehaviorSubject.createDefault<ProfileState>(ProfileState.Loading)
    private val _transitions = PublishSubject.create<ProfileTransition>()
    /**
     * Holds the running zip so that a new load or refresh() can cancel it.
     */
    private var disposable: Disposable? = null

    /**
     * True for any freemium profile, or for a primary profile that is not a company. For example,
     * a primary company profile that is not freemium gets false.
     */
    private fun shouldShowPremium(profile: Profile) =
        profile.isFreemium() || (profile.isPrimary && !with(Profile) { profile.isCompany() })

    private fun emitState(newState: ProfileState) {
        _state.onNext(newState)
    }

    private fun emitTransition(transition: ProfileTransition) {
        _transitions.onNext(transition)
    }

    /**
     * With one profile in the list, hideReferral is true; with two or more, it is false.
     */
    private fun buildItems(
        profile: Profile,
        profiles: List<Profile>
    ) = getProfileItemsUseCase.getProfileItems(
        hideReferral = profiles.size <= 1,
        isMinimal = profile.isFreemium(),
        showPayment = profile.checkupsAttr != ProfileAttributeState.STATE_NOT_SUPPORTED,
        showInsurance = profile.healthXData.healthXAttr() != ProfileAttributeState.STATE_NOT_SUPPORTED,
        showPrivacy = profile.isPrimary && profile.isAddChildSupported()
    )

    /**
     * Null while Loading or Error, which lets handlers drop clicks that need loaded profiles.
     */
    private fun currentSuccess() = _state.value as? ProfileState.Success

    private fun loadProfiles(refresh: Boolean) {
        emitState(ProfileState.Loading)
        // Cancelling first stops an older, slower load from finishing later and overwriting the
        // newer result.
        disposable?.dispose()
        disposable = Single.zip(
            getMultipleProfilesUseCase.getMultipleProfiles(refresh),
            deductibleUseCase.observeDeductible(refresh)
                .map<ProfileState.Success.DeductibleState> {
                    ProfileState.Success.DeductibleState.Value(it.total, it.remaining)
                }
                .onErrorReturn {
                    DebugLog.logException(it)
                    ProfileState.Success.DeductibleState.NoDeductible
                },
            referralStateUseCase.getCampaignState(),
            Function3<ProfileSelectionState, ProfileState.Success.DeductibleState, ReferralCampaignState, ProfileState.Success> { multipleProfiles, deductible, referralAnimRes ->
                val profiles = multipleProfiles.profileList
                val activeProfile = multipleProfiles.activeProfile
                ProfileState.Success(
                    deductible = deductible,
                    activeProfile = activeProfile,
                    profiles = profiles,
                    profileItems = buildItems(activeProfile, profiles),
                    showPremium = shouldShowPremium(activeProfile),
                    referral = ReferralState(activeProfile.isReferralAvailable(), referralAnimRes)
                )
            }
        ).subscribe(
            { state -> emitState(state) },
            {
                // Any error reaching the subscriber replaces the Loading state with Error.
                DebugLog.logException(it)
                emitState(ProfileState.Error)
            }
        )
    }

    /**
     * A cached Success is re-emitted only when refresh is false. Loading or Error states, or
     * refresh true, start a new load that passes the flag on to the use cases.
     */
    fun refreshProfiles(refresh: Boolean) {
        val currentState = _state.value
        if (currentState is ProfileState.Success && !refresh) {
            emitState(currentState)
        } else {
            loadProfiles(refresh)
        }
    }

    /**
     * Loads nothing itself; it only signals subscribers through a Refresh transition.
     */
    fun onRefreshRequested() {
        emitTransition(ProfileTransition.Refresh)
    }

    fun onItemClicked(index: Int) {
        // An index outside the current item list, including a negative one, is ignored by
        // getOrNull.
        _state.value?.profileItems?.getOrNull(index)?.let { item ->
            handleItem(item)
        }
    }

    fun onSwitchProfileClicked() {
        handleItem(ProfileItem.SwitchProfileItem)
    }

    private fun handleItem(item: ProfileItem) {
        // This check comes before the Success lookup, so the only item available in Loading and
        // Error still reacts.
        if (item is ProfileItem.LogoutItem) {
            emitTransition(ProfileTransition.OpenReferral)
            return
        }

        // Every other item needs loaded profiles; without a Success state, the click is dropped.
        val profiles = currentSuccess() ?: return

        val transition = when (item) {
            ProfileItem.PrivacyItem -> ProfileTransition.OpenAddProfile

            ProfileItem.InsuranceItem ->
                if (healthXUseCase.resolveScreen(profiles.activeProfile) == HealthXScreenResolver.Screen.WEB_VIEW) {
                    ProfileTransition.OpenWebView
                } else {
                    ProfileTransition.OpenNativeFlow
                }

            ProfileItem.ContactItem, ProfileItem.LogoutItem -> ProfileTransition.OpenReferral

            // hasCoInsured is true when more than one profile is loaded.
            ProfileItem.SettingsItem -> ProfileTransition.PersonalInfo(profiles.profiles.size > 1)

            // switching is only offered when there is more than one profile
            ProfileItem.SwitchProfileItem, ProfileItem.ReferralItem ->
                if (profiles.profiles.size > 1) {
                    ProfileTransition.ProfileSwitch(profiles.activeProfile, profiles.profiles)
                } else {
                    null
                }

            ProfileItem.PersonalDataItem -> ProfileTransition.OpenPersonalData

            ProfileItem.FamilyItem -> ProfileTransition.SignOut

            ProfileItem.PaymentItem -> ProfileTransition.OpenDeductibleDetails

            ProfileItem.BackItem, ProfileItem.HelpItem -> ProfileTransition.NavigateBack
        }
        // The null from the single-profile switch case emits no transition.
        if (transition != null) {
            emitTransition(transition)
        }
    }

    /**
     * Only cancels a running load; the last emitted state, possibly Loading, stays as it is.
     */
    override fun refresh() {
        disposable?.dispose()
    }

    override fun getState(): Any? = _state.value
    override fun setState(state: Any?) {
        // Values that are not a ProfileState, including null, are ignored and leave the state
        // unchanged.
        emitState((state as? ProfileState) ?: return)
    }

    /**
     * Unlike refreshProfiles(false), this always starts a load, even when a Success is already
     * cached.
     */
    fun reload() = loadProfiles(false)
}
