/*
 * Wraps the health checkup API for the user's profile. Each call takes the first profile (or
 * primary profile id) emitted, then issues its request on the schedulers that Schedulers supplies.
 * The checkup list is kept in a CachedValue, and getCheckups passes its refresh flag to the cache
 * helper. Marking or deleting a performed checkup clears that cache only on success, so the next
 * list read refetches.
 */
package de.quaneza.mobile.data.healthcheckups

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.cache.CachedValue
import de.quaneza.mobile.cache.fetchSingleWithCache
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.profile.ProfileProvider
import io.reactivex.Completable
import io.reactivex.Single
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CheckupRepository(
    factory: AuthGatewayFactory,
    private val profileIdInteractor: ProfileProvider,
    private val schedulers: Schedulers
) {

    private val gateway: HealthCheckupApi = factory.create(HealthCheckupApi::class.java)
    private val cache = CachedValue<List<HealthCheckup>>()

    fun markPerformed(checkupId: String, date: Date): Completable {
        // take(1) lets the Completable finish after the first id instead of following later
        // profile emissions.
        return profileIdInteractor.getPrimaryProfileId()
            .take(1L)
            .flatMapCompletable { profileId ->
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val formattedDate = format.format(date)
                return@flatMapCompletable gateway.performCheckup(profileId, checkupId, PerformedCheckupBody(formattedDate))
                    .compose(schedulers.completableScheduler())
            }
            .doOnComplete { cache.clear() }
    }

    fun deletePerformed(performedCheckupId: String): Completable {
        return profileIdInteractor.getPrimaryProfileId()
            .take(1L)
            .flatMapCompletable { profileId ->
                return@flatMapCompletable gateway.deletePerformedCheckup(profileId, performedCheckupId)
                    .compose(schedulers.completableScheduler())
            }
            .doOnComplete { cache.clear() }
    }

    fun getAvailableCount(): Single<AvailableCheckupCount> {
        return profileIdInteractor.getProfile()
            .take(1L)
            .singleOrError()
            .flatMap { profile ->
                return@flatMap gateway.fetchAvailableCount(profile.id)
                    .compose(schedulers.applySingle())
            }
    }

    fun getCheckup(id: String): Single<HealthCheckup> {
        return profileIdInteractor.getProfile()
            .take(1L)
            .singleOrError()
            .flatMap { profile ->
                return@flatMap gateway.fetchCheckup(profile.id, id)
                    .compose(schedulers.applySingle())
            }
    }

    fun getCheckups(refresh: Boolean): Single<List<HealthCheckup>> {
        return profileIdInteractor.getProfile()
            .take(1L)
            .singleOrError()
            .flatMap { profile ->
                cache.fetchSingleWithCache(
                    { gateway.fetchCheckups(profile.id).compose(schedulers.applySingle()) },
                    refresh
                )
            }
            .compose(schedulers.applySingle())
    }

    fun getRegulatedFees(checkupId: String): Single<List<HealthCheckupRegulatedFee>> {
        // Here the request is mapped before singleOrError, so more than one profile emission
        // before completion would error.
        return profileIdInteractor.getProfile()
            .take(1L)
            .flatMapSingle { profile ->
                gateway.fetchRegulatedFees(profile.id, checkupId).compose(schedulers.applySingle())
            }
            .singleOrError()
            .compose(schedulers.applySingle())
    }

    fun clearCache() {
        cache.clear()
    }
}
