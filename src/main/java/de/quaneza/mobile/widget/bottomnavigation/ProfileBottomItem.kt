package de.quaneza.mobile.widget.bottomnavigation

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.main2.BottomItem
import de.quaneza.mobile.widget.ProfileAvatarView

/**
 * The profile tab's item: shows the active profile's avatar (its initials in the profile's colours) in place
 * of the icon, once [update] has been given a profile.
 */
class ProfileBottomItem(parent: ViewGroup, item: BottomItem) : BottomNavigationItemView(parent, item) {

    private val avatar = ProfileAvatarView(parent.context).apply { visibility = View.GONE }

    init {
        val size = DensityUtils.dpToPx(parent.context, AVATAR_SIZE_DP).toInt()
        itemView.addView(avatar, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
    }

    /**
     * Shows [profile] (the [index]th of the account's profiles, which picks its colours); null shows the icon.
     */
    fun update(profile: Profile?, index: Int) {
        if (profile == null) {
            avatar.visibility = View.GONE
            icon.visibility = View.VISIBLE
        } else {
            avatar.setProfile(profile, index.coerceAtLeast(0))
            avatar.visibility = View.VISIBLE
            icon.visibility = View.GONE
        }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        avatar.isSelected = selected
    }

    private companion object {
        const val AVATAR_SIZE_DP = 28f
    }
}
