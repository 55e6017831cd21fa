package de.quaneza.mobile.main

import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.KeyValueStore
import de.quaneza.mobile.main2.DateRangeChecker
import de.quaneza.mobile.session.SessionStore
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Snow is active in winter time as long as it has not been stored as shown.
 */
class LetItSnowUseCase(private val isWinterTimeUseCase: DateRangeChecker,
                       private val store: KeyValueStore
) : SessionStore {

  /**
   * The stored flag defaults to false, so snow is active in winter until it is stored as shown.
   */
  override fun observeActive(): Single<Boolean> = isWinterTimeUseCase.isWithinRange().map { isWinter ->
    isWinter && !store.getBooleanByResource(R.string.pref_xmas_let_it_snow, false)
  }

  override fun setActive(shown: Boolean): Completable = Single.just(shown).flatMapCompletable {
    // Storing true keeps observeActive false from then on, including in later winters.
    store.putBooleanByResource(R.string.pref_xmas_let_it_snow, it)
    Completable.complete()
  }
}
