package de.quaneza.mobile.main2

/**
 * What the main screen is asked to show: the tab it opens, or null where the selection has no tab
 * of its own.
 */
interface ProfileSelection {
    val tab: MainTab?
}
