/*
 * Parcelable list of recognized pay-form fields, empty by default, for passing between Android
 * components.
 */
package io.gallero.sdk.core.payformscanner.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PayFormRecognitionResult(
    @JvmField val payformFields: List<RecognizedField> = emptyList()
) : Parcelable
