/*
 * Implements the appointment gateway on top of an authenticated API with two expiring caches.
 * Reasons are cached per profile and doctor type, and specialties per profile. refresh empties
 * both caches so the next reads go to the API. Submission is never cached.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.cache.ExpiringCacheMap
import de.quaneza.mobile.cache.fetchSingleWithCacheKey
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import io.reactivex.Completable
import io.reactivex.Single

internal class AppointmentRepositoryImpl(
    factory: AuthGatewayFactory,
    private val schedulers: Schedulers
) : AppointmentGateway {
    private val api = factory.create(AppointmentApi::class.java)
    private val specialtiesCache = ExpiringCacheMap<List<Specialty>>()
    private val reasonsCache = ExpiringCacheMap<List<Reason>>()

    override fun refresh() {
        reasonsCache.clearValues()
        specialtiesCache.clearValues()
    }

    /**
     * Only the completable scheduler is applied; the result is not stored.
     */
    override fun submitAppointment(data: AppointmentData): Completable {
        return api
            .createAppointment(data)
            .compose(schedulers.completableScheduler())
    }

    override fun getReasons(profileId: String, doctorType: String, forceRefresh: Boolean): Single<List<Option>> {
        // The key is a plain concatenation, for example "p1" + "gp" gives "p1gp"; the lambda runs
        // only when the cache needs a fetch or forceRefresh is true.
        return reasonsCache.fetchSingleWithCacheKey(
            profileId + doctorType,
            { api.getAppointmentReasons(profileId, doctorType) },
            forceRefresh
        ).compose(schedulers.applySingle())
    }

    override fun getDoctorSpecialties(profileId: String, forceRefresh: Boolean): Single<List<Specialty2>> {
        // Keyed by profileId alone, so one specialty list serves every doctor type of that
        // profile.
        return specialtiesCache.fetchSingleWithCacheKey(
            profileId,
            { api.getDoctorTypes(profileId) },
            forceRefresh
        ).compose(schedulers.applySingle())
    }
}
