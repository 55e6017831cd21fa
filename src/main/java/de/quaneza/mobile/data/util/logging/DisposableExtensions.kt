/*
 * Registers the disposable with the composite so they are disposed together.
 */
package de.quaneza.mobile.data.util.logging

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

infix fun Disposable.addTo(compositeDisposable: CompositeDisposable) {
    compositeDisposable.add(this)
}
