package de.quaneza.mobile.widget

import android.os.Parcelable
import m.c.d_2

/**
 * Holds four activated flags indexed by the SLOT_ constants of TimeSlotPickerLayout.
 */
@d_2
class TimeSlotSaveState(val activatedState: Array<Boolean>) : Parcelable
