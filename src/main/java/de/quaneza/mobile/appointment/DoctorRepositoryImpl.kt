/*
 * Keeps a list of doctors as one JSON string under a single key in a key-value store, with an
 * in-memory copy held in cachedDoctors. Reading parses the store once and then serves the cached
 * list. Adding or removing builds a new list from the cache and writes it through replaceDoctors,
 * which truncates the list, saves it and replaces the cache. The storing work runs only when the
 * returned Completable is subscribed.
 */
package de.quaneza.mobile.appointment

import de.quaneza.mobile.data.appointment.IDoctorRepository
import de.quaneza.mobile.data.appointment.IDoctorRepository.DoctorInfo
import de.quaneza.mobile.data.appointment.IDoctorRepository.MutableDoctorInfo
import de.quaneza.mobile.data.util.KeyValueStore
import de.quaneza.mobile.cache.JsonMapper
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

private const val MAX_CACHED_DOCTORS = 50

class DoctorRepositoryImpl(
        private val store: KeyValueStore,
        private val jsonParser: JsonMapper) : IDoctorRepository {
    private var cachedDoctors: List<DoctorInfo>? = null

    override fun replaceDoctors(doctorList: List<DoctorInfo>): Completable {
        return Completable.create { persistDoctors(doctorList, it) }
    }

    override fun removeDoctor(doctor: DoctorInfo): Completable {
        // If the cache has not been loaded yet, nothing is removed and the call completes
        // immediately; otherwise the doctor is removed by equality.
        val newList = cachedDoctors?.toMutableList()
        if (newList != null) {
            newList.remove(doctor)
            return replaceDoctors(newList)
        }
        return Completable.complete()
    }

    override fun addDoctor(doctor: DoctorInfo?): Completable {
        // The new list is built when addDoctor is called, not when the Completable is subscribed,
        // and a null doctor just completes.
        return doctor?.let {
            val newList = cachedDoctors?.toMutableList() ?: ArrayList()
            // An existing equal entry is removed first, so re-adding a doctor moves it instead of
            // duplicating it.
            newList.remove(doctor)
            // Favourites go to the top, others to the top of the non-favourites.
            if (doctor.favourite) {
                newList.add(0, doctor)
            } else {
                val firstNonFavourite = newList.find { !it.favourite }
                if (firstNonFavourite == null) {
                    newList.add(doctor)
                } else {
                    // For example, in [F1, F2, N1], adding non-favourite N2 inserts it at N1's
                    // index 2, giving [F1, F2, N2, N1].
                    newList.add(newList.indexOf(firstNonFavourite), doctor)
                }
            }
            replaceDoctors(newList)
        } ?: Completable.complete()
    }

    override val doctors: Single<List<DoctorInfo>> get() {
        // Each subscription runs loadDoctors, which emits once, and firstOrError turns that single
        // emission into the Single's value.
        return Observable.create<List<DoctorInfo>> { loadDoctors(it) }.firstOrError()
    }

    private fun loadDoctors(emitter: ObservableEmitter<List<DoctorInfo>>) {
        if (cachedDoctors == null) {
            // This parses only on the first load; a missing key yields an empty list.
            cachedDoctors = store.getString(DOCTOR_LIST_KEY)?.let {
                jsonParser.fromJson(it, Array<MutableDoctorInfo>::class.java).asList()
            }.orEmpty()
        }
        emitter.onNext(cachedDoctors!!)
    }

    private fun persistDoctors(newDoctors: List<DoctorInfo>, emitter: CompletableEmitter) {
        // Only the first MAX_CACHED_DOCTORS entries are stored.
        val toSave = newDoctors.subList(0, Math.min(newDoctors.size, MAX_CACHED_DOCTORS))
        val jsonDoctors = jsonParser.toJson(toSave)
        store.putString(DOCTOR_LIST_KEY, jsonDoctors)
        // The cache takes the truncated list, so later reads match what was stored.
        cachedDoctors = toSave
        emitter.onComplete()
    }

    companion object {
        const val DOCTOR_LIST_KEY = "doctor_list"
    }
}
