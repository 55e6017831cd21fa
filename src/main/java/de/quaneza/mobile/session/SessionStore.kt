/*
 * Contract for storing and reading whether a session is active.
 */
package de.quaneza.mobile.session

import io.reactivex.Completable
import io.reactivex.Single

interface SessionStore {

    fun setActive(active: Boolean): Completable
    fun observeActive(): Single<Boolean>
}
