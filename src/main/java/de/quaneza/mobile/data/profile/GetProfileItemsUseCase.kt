/*
 * Builds the ordered list of profile menu entries from display flags. A minimal layout returns a
 * fixed list that ignores every other flag. Otherwise the referral, payment, insurance and privacy
 * entries are added by flag, after personal data is placed and before the fixed trailing settings,
 * help and logout entries.
 */
package de.quaneza.mobile.data.profile

import java.io.Serializable

class GetProfileItemsUseCase {

    fun getProfileItems(
        hideReferral: Boolean,
        isMinimal: Boolean,
        showPayment: Boolean,
        showInsurance: Boolean,
        showPrivacy: Boolean
    ): List<ProfileItem> {

        // Minimal mode ignores the other four flags and includes the family and contact entries,
        // which the full list never holds.
        if (isMinimal) {
            return listOf(
                ProfileItem.FamilyItem,
                ProfileItem.PaymentItem,
                ProfileItem.InsuranceItem,
                ProfileItem.SettingsItem,
                ProfileItem.ContactItem
            )
        }

        // Example: hideReferral false with only showPrivacy true gives referral, personal data,
        // privacy, settings, help and logout.
        val list = mutableListOf<ProfileItem>()
        if (!hideReferral) {
            list.add(ProfileItem.ReferralItem)
        }
        list.add(ProfileItem.PersonalDataItem)

        if (showPayment) {
            list.add(ProfileItem.PaymentItem)
        }
        if (showInsurance) {
            list.add(ProfileItem.InsuranceItem)
        }
        if (showPrivacy) {
            list.add(ProfileItem.PrivacyItem)
        }

        list.apply {
            add(ProfileItem.SettingsItem)
            add(ProfileItem.HelpItem)
            add(ProfileItem.LogoutItem)
        }

        return list
    }

    sealed class ProfileItem(val isEnabled: Boolean = true) : Serializable {

        object FamilyItem : ProfileItem()

        object PersonalDataItem : ProfileItem()

        object ReferralItem : ProfileItem()

        object SettingsItem : ProfileItem()

        object PrivacyItem : ProfileItem()

        object HelpItem : ProfileItem()

        object ContactItem : ProfileItem()

        object LogoutItem : ProfileItem()

        object InsuranceItem : ProfileItem()

        object PaymentItem : ProfileItem()

        /**
         * Not listed by getProfileItems: the presenter's header tap (switch profile) and back.
         */
        object SwitchProfileItem : ProfileItem()

        object BackItem : ProfileItem()

        /**
         * Equality compares only the runtime class and isEnabled, so two instances of one entry
         * type with the same flag are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ProfileItem

            if (isEnabled != other.isEnabled) return false

            return true
        }

        /**
         * The hash uses isEnabled alone, so different entry types with the same flag share a hash,
         * which stays consistent with equals.
         */
        override fun hashCode(): Int {
            return isEnabled.hashCode()
        }
    }
}
