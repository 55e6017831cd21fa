/*
 * Loads the first profile emission and turns its HealthX state into navigation events. A
 * non-primary profile is first switched to the primary one, and the profiles are then read again.
 * HealthXScreenResolver picks the screen, loadState carries progress and transitionState carries
 * the chosen screen. Each load() disposes the previous subscription, and refresh() also disposes
 * it.
 */
package de.quaneza.mobile.data.healthx

import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.profile.ProfileValueCallback
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

class HealthXViewModel constructor(
    private val interactor: ProfileRepository,
    private val useCase: HealthXScreenResolver,
    private val changeActiveProfileUseCase: ProfileValueCallback
) : LegacyView {
    /**
     * A BehaviorSubject keeps the latest LoadState, starting at INITIAL, so new observers and
     * getState() see it immediately.
     */
    private val loadStateSubject = BehaviorSubject.createDefault(LoadState.INITIAL)
    /**
     * A PublishSubject does not replay, so transitions reach only observers subscribed when they
     * are emitted.
     */
    private val transitionStateSubject = PublishSubject.create<TransitionState>()

    private var disposable: Disposable? = null

    val loadState: Observable<LoadState>
        get() = loadStateSubject

    val transitionState: Observable<TransitionState>
        get() = transitionStateSubject

    override fun refresh() {
        disposable?.dispose()
    }

    override fun getState(): Any? = loadStateSubject.getValue()

    /**
     * Restores a saved LoadState; any other type, including null, is ignored.
     */
    override fun setState(state: Any?) {
        (state as? LoadState)?.let { loadStateSubject.onNext(it) }
    }

    fun load(forceRefresh: Boolean) {
        disposable?.dispose()
        loadStateSubject.onNext(LoadState.LOADING)
        // take(1) limits the chain to the first profile emission, so later profile updates do not
        // trigger navigation again.
        disposable = interactor.observeProfiles(forceRefresh)
            .take(1)
            .flatMapSingle { primaryProfile ->
                when (primaryProfile.isPrimary) {
                    true -> Single.just(primaryProfile)
                    // A non-primary profile is switched to the primary one and reloaded
                    false -> {
                        interactor.derivePrimaryProfileId().flatMap {
                            // The active profile is switched as a side effect before the re-read;
                            // if that re-read completes without emitting, singleOrError fails into
                            // the error branch.
                            changeActiveProfileUseCase.onValueChanged(it)
                            interactor.observeProfiles(forceRefresh).take(1).singleOrError()
                        }
                    }
                }
            }
            .subscribe({
                loadStateSubject.onNext(LoadState.SUCCESS)
                when (useCase.resolveScreen(it)) {
                    HealthXScreenResolver.Screen.NOT_MEMBER_INFO -> {
                        transitionStateSubject.onNext(TransitionState.NOT_MEMBER_INFO)
                    }
                    HealthXScreenResolver.Screen.MEMBER_INFO -> {
                        transitionStateSubject.onNext(TransitionState.MEMBER_INFO)
                    }
                    HealthXScreenResolver.Screen.WEB_VIEW -> {
                        transitionStateSubject.onNext(TransitionState.WEB_VIEW)
                    }
                    // NOT_SUPPORTED emits no transition and leaves loadState at SUCCESS.
                    HealthXScreenResolver.Screen.NOT_SUPPORTED -> {}
                }
            }, {
                DebugLog.logException(it)
                loadStateSubject.onNext(LoadState.ERROR)
            })
    }

    enum class LoadState {
        INITIAL, LOADING, SUCCESS, ERROR
    }

    enum class TransitionState {
        NOT_MEMBER_INFO, MEMBER_INFO, WEB_VIEW
    }

}
