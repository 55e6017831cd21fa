package de.quaneza.mobile.main

import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.KeyValueStore
import de.quaneza.mobile.main2.DateRangeChecker
import de.quaneza.mobile.session.SessionStore
import k.c.c_2
import k.c.k0

/**
 * Snow is active in winter time as long as it has not been stored as shown.
 */
class LetItSnowUseCase(private val isWinterTimeUseCase: DateRangeChecker,
                       private val store: KeyValueStore
) : SessionStore {

  /**
   * The stored flag defaults to false, so snow is active in winter until it is stored as shown.
   */
  override fun observeActive(): k0<Boolean> = isWinterTimeUseCase.isWithinRange().u0 { isWinter ->
    isWinter && !store.getBooleanByResource(R.string.pref_xmas_let_it_snow, false)
  }

  override fun setActive(shown: Boolean): c_2 = k0.s0(shown).d0 {
    // Storing true keeps observeActive false from then on, including in later winters.
    store.putBooleanByResource(R.string.pref_xmas_let_it_snow, it)
    c_2.v()
  }
}
