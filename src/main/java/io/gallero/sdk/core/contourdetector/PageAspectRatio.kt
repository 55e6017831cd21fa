/*
 * Parcelable width-height pair that setRequiredAspectRatios2 passes to the native detector.
 */
package io.gallero.sdk.core.contourdetector

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PageAspectRatio(@JvmField val width: Double, @JvmField val height: Double) : Parcelable
