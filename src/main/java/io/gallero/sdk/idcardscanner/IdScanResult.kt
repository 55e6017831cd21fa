/*
 * Parcelable value types for one ID scan: a status, the detected document type, the recognized
 * fields and an optional cropped image. @Parcelize generates the parceling code, so instances can
 * be put into Bundles and Intents. Each Field pairs its type with the image it was read from, its
 * optional text and a confidence.
 */
package io.gallero.sdk.idcardscanner

import android.graphics.Bitmap
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class IdScanResult(
        val status: Status,
        val documentType: DocumentType,
        val fields: List<Field>,
        val croppedImage: Bitmap?
) : Parcelable {

    @Parcelize
    data class Field(
            val type: FieldType,
            val visualSource: Bitmap,
            val text: String?,
            val textConfidence: Float
    ) : Parcelable {

        enum class FieldType {
            Invalid, ID,
            Surname, MaidenName, GivenNames,
            BirthDate, Nationality, Birthplace,
            ExpiryDate, PIN, EyeColor, Height,
            IssueDate, IssuingAuthority,
            Address, Pseudonym,
            MRZ,
            PassportType, CountryCode,
            Gender,
            Signature, Photo
        }

    }

    /**
     * Success and SuccessFound are the only statuses IdCardScannerPresenter lets proceed to
     * snapping.
     */
    enum class Status {
        Success, SuccessFound, ErrorNothingFound, ErrorBadCrop, ErrorTooBlurry
    }

    enum class DocumentType {
        DeIdBack, DeIdFront, DePassport, Junk
    }

}
