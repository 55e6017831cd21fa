/*
 * Parcelable holder for the slot activation flags, stored in save order.
 */
package de.quaneza.mobile.widget

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class TimeSlotSaveState(val activatedState: Array<Boolean>) : Parcelable
