/*
 * Shows profiles as a vertical list of rows. The row whose profile id equals the active id gets a
 * selected avatar and a visible check mark. Setting the profiles or the active id rebinds every
 * row. Clicking a row hands its profile to the registered listener.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.widget.ProfileAvatarView

class ProfileSelectorListView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var profileSelectedListener: ProfileSelectorListener? = null

    private var profiles: List<Profile>? = null

    private var activeProfileId: String? = null

    init {
        this.orientation = VERTICAL
    }

    /**
     * May be called before setProfiles. Rebinding then does nothing until profiles arrive.
     */
    fun setActiveProfileId(activeProfileId: String?) {
        this.activeProfileId = activeProfileId
        bindProfiles()
    }

    fun setOnProfileSelectedListener(listener: ProfileSelectorListener) {
        profileSelectedListener = listener
    }

    fun setProfiles(profiles: List<Profile>) {
        this.profiles = profiles
        bindProfiles()
    }

    private fun bindProfiles() {
        val items = profiles ?: return
        // Existing rows are reused when the count matches. For example, 3 profiles with 3 children
        // are only rebound, while 4 profiles clear the list and inflate 4 new rows.
        if (items.size == childCount) {
            items.forEachIndexed { idx, item ->
                val view = getChildAt(idx)
                bindProfile(view, item)
            }
            return
        }

        removeAllViews()
        val layoutInflater = LayoutInflater.from(context)
        items.forEach { item ->
            val itemView = layoutInflater.inflate(R.layout.profile_switch_item, this,
                    false) as View
            bindProfile(itemView, item)
            addView(itemView)
        }
    }

    private fun bindProfile(view: View, item: Profile) {
        val isActive = item.id == activeProfileId
        val avatar = view.findViewById<ProfileAvatarView>(R.id.avatar)
        val name = view.findViewById<TextView>(R.id.name)
        val check = view.findViewById<ImageView>(R.id.check)

        // profiles is non-null here because this is reached only from bindProfiles after its null
        // check. indexOf returns the first equal profile, so duplicates share an index.
        avatar.setProfile(item, profiles!!.indexOf(item))
        avatar.isSelected = isActive
        name.text = item.displayName
        check.visibility = if (isActive) View.VISIBLE else View.GONE

        // The click listener is replaced on each rebind, so a reused row reports its current
        // profile.
        view.setOnClickListener { onProfileClicked(item, it) }
    }

    /**
     * A listener must be set before any row is clicked, or the !! throws NullPointerException.
     */
    private fun onProfileClicked(item: Profile, view: View) {
        profileSelectedListener!!.onProfile(item)
    }
}
