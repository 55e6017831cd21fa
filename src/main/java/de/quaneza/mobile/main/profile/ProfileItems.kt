/*
 * Maps each use-case profile item to the display ProfileItem with its icon, section and title
 * resources. The when is an expression without else, so a new use-case subtype won't compile until
 * it gets a branch here. Branches with three arguments set a section; branches with two leave
 * section 0 and set only the title.
 */
package de.quaneza.mobile.main.profile

import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem.ContactItem
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem.FamilyItem
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem.HelpItem
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem.InsuranceItem
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem.LogoutItem
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem.PaymentItem
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem.PersonalDataItem
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem.PrivacyItem
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem.ReferralItem
import de.quaneza.mobile.data.profile.GetProfileItemsUseCase.ProfileItem.SettingsItem

/**
 * Each call builds a new ProfileItem with isEnabled true; for example, LogoutItem gives icon
 * ic_profile_logout, section 0 and title Profile_SignOut.
 */
fun GetProfileItemsUseCase.ProfileItem.toProfileItem() = when (this) {
    PaymentItem -> ProfileItem(R.drawable.ic_profile_health_checkups, R.string.Profile_Account, R.string.Profile_HealthCheckups)
    InsuranceItem -> ProfileItem(R.drawable.ic_profile_health_x, R.string.Profile_Account, R.string.Profile_HealthX)
    ContactItem -> ProfileItem(R.drawable.ic_profile_login, R.string.Profile_SignIn)
    LogoutItem -> ProfileItem(R.drawable.ic_profile_logout, R.string.Profile_SignOut)
    SettingsItem -> ProfileItem(R.drawable.ic_profile_name, R.string.Profile_Account, R.string.Profile_PersonalInformation)
    ReferralItem -> ProfileItem(R.drawable.ic_profile_switch_user, R.string.Profile_Authentication, R.string.Profile_ProfileSwitch)
    PersonalDataItem -> ProfileItem(R.drawable.ic_profile_tariff_benefits, R.string.Profile_Account, R.string.Profile_Card_ViewTariffDetails)
    // PersonalDataItem and FamilyItem share one icon and differ only in section and title.
    FamilyItem -> ProfileItem(R.drawable.ic_profile_tariff_benefits, R.string.Profile_About, R.string.Tariff_TariffsTitle)
    PrivacyItem -> ProfileItem(R.drawable.ic_profile_add_child, R.string.Profile_AddChild)
    HelpItem -> ProfileItem(R.drawable.ic_profile_faq, R.string.Profile_FAQ)
    // not listed rows (the presenter's header tap and back)
    GetProfileItemsUseCase.ProfileItem.SwitchProfileItem -> ProfileItem(R.drawable.ic_profile_switch_user, R.string.Profile_ProfileSwitch)
    // BackItem has no icon, since 0 is Android's null resource id, and Profile_Account goes to
    // title.
    GetProfileItemsUseCase.ProfileItem.BackItem -> ProfileItem(0, R.string.Profile_Account)
}
