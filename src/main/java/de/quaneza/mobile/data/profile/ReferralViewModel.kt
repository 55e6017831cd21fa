/*
 * Loads the referral link for the current profile and exposes load progress and flag-based
 * referral info on two subjects. requestReferral cancels any earlier request and emits LOADING. It
 * then fetches the profile, rejects profiles without referral support and asks the referral
 * repository for the URL. The result is SUCCESS with the URL, or ERROR after logging. The request
 * is disposed when the ViewModel is cleared.
 */
package de.quaneza.mobile.data.profile

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.data.referral.ReferralInfo
import de.quaneza.mobile.data.referral.ReferralRepository
import de.quaneza.mobile.data.util.Scoped
import de.quaneza.mobile.data.util.logException
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

@Scoped.ClassOnly
class ReferralViewModel(
    private val profileUseCase: ProfileFetcher,
    private val propertyRegistry: FeatureFlags,
    private val referralInteractor: ReferralRepository
) : ViewModel() {

    private val referralInfoSubject = PublishSubject.create<ReferralInfo>()
    private val stateSubject = PublishSubject.create<ReferralState>()
    private var request: Disposable? = null

    fun getReferralInfo(): Observable<ReferralInfo> = referralInfoSubject

    fun getState(): Observable<ReferralState> = stateSubject

    private fun readReferralInfo() = propertyRegistry.referralInfo

    fun refreshReferralInfo() {
        referralInfoSubject.onNext(readReferralInfo())
    }

    fun requestReferral(forceRefresh: Boolean) {
        request?.dispose()
        stateSubject.onNext(ReferralState(LoadStatus.LOADING))
        // forceRefresh reaches only the referral URL call, and the profile is fetched with the
        // fetcher's default arguments.
        request = profileUseCase
            .fetchProfile()
            .flatMap {
                if (!it.isReferralAvailable()) {
                    // Throwing inside flatMap becomes an onError, so this path ends in the ERROR
                    // state.
                    throw Exception("refer friend is not supported by profile")
                }
                referralInteractor.getReferralUrl(refresh = forceRefresh)
            }
            .subscribe({ stateSubject.onNext(ReferralState(LoadStatus.SUCCESS, it)) }, {
                logException(it)
                stateSubject.onNext(ReferralState(LoadStatus.ERROR))
            })
    }

    override fun onCleared() {
        super.onCleared()
        request?.dispose()
    }

    enum class LoadStatus {
        LOADING,
        SUCCESS,
        ERROR
    }

    /**
     * url stays empty for the LOADING and ERROR states.
     */
    class ReferralState(val state: LoadStatus, val url: String = "")
}
