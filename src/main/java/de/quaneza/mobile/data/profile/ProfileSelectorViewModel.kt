/*
 * Loads the user's profiles and marks the one whose id matches profileId as active, publishing
 * INITIAL, LOADING, SUCCESS or ERROR snapshots on a replayed subject. selectProfile swaps the
 * active profile inside a loaded snapshot. navigateToProfile turns the active profile into a
 * one-shot ProfileSelected transition. getState and setState keep nothing, so the selection lives
 * only in this instance.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

internal class ProfileSelectorViewModel(
    private var profileId: String?,
    private val profileInteractor: ProfileRepository
) : LegacyView {

    enum class State { INITIAL, LOADING, SUCCESS, ERROR }

    class SelectorData(val profileList: List<Profile>, val activeProfile: Profile?)
    class ProfileSelectorData(val state: State, val data: SelectorData? = null)
    sealed class Transition {
        class ProfileSelected(val profile: Profile) : Transition()
    }

    private val stateSubject = BehaviorSubject.createDefault(
        ProfileSelectorData(State.INITIAL)
    )

    val state: BehaviorSubject<ProfileSelectorData> get() = stateSubject

    private val transitionSubject = PublishSubject.create<Transition>()

    val transitions: PublishSubject<Transition> get() = transitionSubject

    private var pendingLoad: Disposable? = null

    override fun refresh() {
        pendingLoad?.dispose()
    }

    fun load() {
        pendingLoad?.dispose()
        // Disposing first drops an earlier load so its result cannot arrive after this one;
        // doOnSubscribe emits LOADING as the subscription starts.
        pendingLoad = profileInteractor.getProfiles(false)
            .map { toSelectorData(it) }
            .doOnSubscribe { onLoading() }
            .subscribe(
                { onLoaded(it) },
                { onLoadError(it) }
            )
    }

    private fun toSelectorData(profileList: List<Profile>): SelectorData {
        // Pick profile according to the given profile identification
        val profile = profileList.firstOrNull { it.id == profileId }
        return SelectorData(profileList, profile)
    }

    private fun onLoading() {
        stateSubject.onNext(
            ProfileSelectorData(State.LOADING)
        )
    }

    private fun onLoaded(data: SelectorData) {
        stateSubject.onNext(
            ProfileSelectorData(State.SUCCESS, data)
        )
    }

    /**
     * The snapshot carries no data, so selectProfile and navigateToProfile change nothing until a
     * successful load.
     */
    private fun onLoadError(e: Throwable) {
        stateSubject.onNext(
            ProfileSelectorData(State.ERROR)
        )
    }

    fun navigateToProfile() {
        val value = stateSubject.value
        if (value?.state == State.SUCCESS) {
            // Requires an active profile in SUCCESS; without one nothing is emitted.
            val activeProfile = value.data?.activeProfile ?: return
            transitionSubject.onNext(
                Transition.ProfileSelected(activeProfile)
            )
        }
    }

    fun selectProfile(profile: Profile) {
        // profileId is stored even outside SUCCESS, so the next load marks this profile as active.
        profileId = profile.id
        val value = stateSubject.value
        if (value?.state == State.SUCCESS) {
            // SUCCESS snapshots are only built with data, in onLoaded and below, so the assertion
            // holds.
            val data = value.data!!
            stateSubject.onNext(
                ProfileSelectorData(
                    State.SUCCESS, SelectorData(data.profileList, profile)
                )
            )
        }
    }

    override fun getState(): Any? = null

    override fun setState(state: Any?) {}
}
