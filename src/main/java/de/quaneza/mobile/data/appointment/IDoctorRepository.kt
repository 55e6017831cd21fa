/*
 * Declares a store of doctor entries, read as a Single list and changed through the Completable
 * add, remove and replace calls. DoctorInfo is the read-only shape of an entry. MutableDoctorInfo
 * implements it with var fields, can copy any DoctorInfo, and defines its own equality.
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep
import io.reactivex.Completable
import io.reactivex.Single

interface IDoctorRepository {
    val doctors: Single<List<DoctorInfo>>

    fun addDoctor(doctorInfo: DoctorInfo?): Completable

    fun removeDoctor(doctorInfo: DoctorInfo): Completable

    fun replaceDoctors(doctors: List<DoctorInfo>): Completable

    interface DoctorInfo {
        val favourite: Boolean
        val typeIdentifier: String
        val typeFreeText: String?
        val typeName: String
        val name: String
        val city: String
        val zip: String
        val phoneNumber: String?
    }

    @Keep
    class MutableDoctorInfo(

        override var typeIdentifier: String,
        override var typeName: String,
        override var typeFreeText: String?,
        override var name: String,
        override var city: String,
        override var zip: String,
        override var phoneNumber: String?,
        override var favourite: Boolean = false
    ) : DoctorInfo {

        /**
         * Copies every field of any DoctorInfo, favourite included.
         */
        constructor(doctorInfo: DoctorInfo) : this(
                doctorInfo.typeIdentifier,
                doctorInfo.typeName,
                doctorInfo.typeFreeText,
                doctorInfo.name,
                doctorInfo.city,
                doctorInfo.zip,
                doctorInfo.phoneNumber,
                doctorInfo.favourite
        )

        /**
         * typeName and favourite are left out of the comparison, so entries that differ only in
         * those two fields are equal. The runtime classes must match exactly, so no other
         * DoctorInfo implementation ever equals this one.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as MutableDoctorInfo
            if (typeIdentifier != other.typeIdentifier) return false
            if (typeFreeText != other.typeFreeText) return false
            if (name != other.name) return false
            if (city != other.city) return false
            if (zip != other.zip) return false
            if (phoneNumber != other.phoneNumber) return false
            return true
        }

        /**
         * Hashes exactly the fields that equals compares, so equal entries get equal hashes. The
         * nullable typeFreeText and phoneNumber use Kotlin's Any?.hashCode, which returns 0 for
         * null.
         */
        override fun hashCode(): Int {
            var result = typeIdentifier.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + typeFreeText.hashCode()
            result = 31 * result + city.hashCode()
            result = 31 * result + zip.hashCode()
            result = 31 * result + phoneNumber.hashCode()
            return result
        }
    }
}
