package de.quaneza.mobile.deeplinks.util

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

/**
 * openDrawer throws IllegalArgumentException when the view is not a drawer. That case returns
 * false here.
 */
fun DrawerLayout.tryOpenDrawer(drawerView: View): Boolean {
    return try {
        openDrawer(drawerView)
        true
    } catch (e: IllegalArgumentException) {
        false
    }
}

/**
 * A view that is not a drawer is reported as closed instead of throwing.
 */
fun DrawerLayout.isDrawerOpenSafe(drawerView: View): Boolean {
    return try {
        isDrawerOpen(drawerView)
    } catch (e: IllegalArgumentException) {
        false
    }
}

/**
 * closeDrawer throws IllegalArgumentException when the view is not a drawer. That case returns
 * false here.
 */
fun DrawerLayout.tryCloseDrawer(drawerView: View): Boolean {
    return try {
        closeDrawer(drawerView)
        true
    } catch (e: IllegalArgumentException) {
        false
    }
}
