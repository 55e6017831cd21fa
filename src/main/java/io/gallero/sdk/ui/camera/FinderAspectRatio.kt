package io.gallero.sdk.ui.camera

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

/**
 * Aspect ratio for the finder overlay
 * @param width aspect width
 * @param height aspect height
 */
@Parcelize
data class FinderAspectRatio(val width: Double, val height: Double) : Parcelable, Serializable
