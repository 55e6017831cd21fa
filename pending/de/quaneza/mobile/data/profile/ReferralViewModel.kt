package de.quaneza.mobile.data.profile

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.data.referral.ReferralInfo
import de.quaneza.mobile.data.referral.ReferralRepository
import de.quaneza.mobile.data.util.Scoped
import de.quaneza.mobile.data.util.logException
import k.c.b0
import k.c.f1.e_2
import k.c.u0.c_2

/**
 * Cancels the previous request before starting a new one, and again in onCleared, so each
 * ViewModel keeps at most one live request.
 */
@Scoped.ClassOnly
class ReferralViewModel(
    private val profileUseCase: ProfileFetcher,
    private val propertyRegistry: FeatureFlags,
    private val referralInteractor: ReferralRepository
) : ViewModel() {

    private val referralInfoSubject = e_2.q8<ReferralInfo>()
    private val stateSubject = e_2.q8<ReferralState>()
    private var request: c_2? = null

    fun getReferralInfo(): b0<ReferralInfo> = referralInfoSubject

    fun getState(): b0<ReferralState> = stateSubject

    private fun readReferralInfo() = propertyRegistry.referralInfo

    /**
     * Re-reads the flag value on each call and publishes it.
     */
    fun refreshReferralInfo() {
        referralInfoSubject.o(readReferralInfo())
    }

    /**
     * forceRefresh reaches only the referral URL lookup, not the profile fetch.
     */
    fun requestReferral(forceRefresh: Boolean) {
        request?.j()
        stateSubject.o(ReferralState(LoadStatus.LOADING))
        request = profileUseCase
            .fetchProfile()
            .c0 {
                // Profiles without referral support throw here, so they end as ERROR instead of
                // SUCCESS.
                if (!it.isReferralAvailable) {
                    throw Exception("refer friend is not supported by profile")
                }
                referralInteractor.getReferralUrl(forceRefresh = forceRefresh)
            }
            .c1({ stateSubject.o(ReferralState(LoadStatus.SUCCESS, it)) }, {
                logException(it)
                stateSubject.o(ReferralState(LoadStatus.ERROR))
            })
    }

    override fun onCleared() {
        super.onCleared()
        request?.j()
    }

    enum class LoadStatus {
        LOADING,
        SUCCESS,
        ERROR
    }

    /**
     * Only SUCCESS passes a url; LOADING and ERROR keep the default.
     */
    class ReferralState(val state: LoadStatus, val url: String = "")
}
