/*
 * Stores in preferences whether the PIN timeout hint has been reset.
 */
package de.quaneza.mobile.pin

import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.KeyValueStore
import de.quaneza.mobile.data.util.Resettable

class PinHintStore(private val store: KeyValueStore) : Resettable {

    /**
     * The value is false until reset() first writes true.
     */
    override fun isReset() = store.getBooleanByResource(R.string.pref_pin_hint, false)

    override fun reset() {
        store.putBooleanByResource(R.string.pref_pin_hint, true)
    }

}
