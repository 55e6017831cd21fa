package de.quaneza.mobile.main.profile

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * One consent row: its icon (which also identifies the row), its name and the label of its
 * current state (consented, not consented, missing).
 */
class ConsentItem(
    @DrawableRes val icon: Int,
    @StringRes val title: Int,
    @StringRes val label: Int
)
