package de.quaneza.mobile.main2

/**
 * The screens of the main screen's bottom bar: one per tab, and the profile settings, which open in
 * the profile tab's slot.
 */
enum class MainTab {
    TIMELINE,
    CHAT,
    DOCUMENTS,
    PROFILE,
    PROFILE_SETTINGS
}
