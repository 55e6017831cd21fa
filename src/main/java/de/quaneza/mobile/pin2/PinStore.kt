package de.quaneza.mobile.pin2

/**
 * The app's PIN: the PIN itself, its failed tries, and whether it was validated since the start.
 */
interface PinStore {
    fun isLocked(): Boolean

    fun resetTries()

    fun getTries(): Int

    fun checkPin(pin: String): Boolean

    fun hasPin(): Boolean

    fun setPin(pin: String)

    fun isValidated(): Boolean

    fun setValidated(validated: Boolean)

    fun clear()
}
