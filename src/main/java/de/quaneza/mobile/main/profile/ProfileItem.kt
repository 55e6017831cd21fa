/*
 * Profile row model with icon, section and title resources plus a mutable enabled flag.
 */
package de.quaneza.mobile.main.profile

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class ProfileItem(
        @DrawableRes val icon: Int,
        @StringRes var section: Int = 0,
        @StringRes val title: Int = 0,
        var isEnabled: Boolean = true) {

    /**
     * Calls with two Ints pick this constructor, so the second value becomes title and section
     * stays 0.
     */
    constructor(@DrawableRes icon: Int, @StringRes title: Int = 0, isEnabled: Boolean = true) : this(icon, 0, title, isEnabled)

    /**
     * Changes this instance and returns it rather than a copy, so every holder of the reference
     * sees the new flag.
     */
    fun withEnabled(enabled: Boolean): ProfileItem {
        this.isEnabled = enabled
        return this
    }
}
