/*
 * Version row holder: bind ignores the item and shows a fixed version, adding a build number
 * outside release builds, where a long press also calls the listener's openScreen.
 */
package de.quaneza.mobile.main.profile

import android.view.View
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.DebugLog

internal class VersionViewHolder(view: View, listener: ProfileActionListener) :
    ProfileItemViewHolder(view) {

    private val versionText: TextView = itemView.findViewById(R.id.title)

    init {
        if (!DebugLog.isReleaseBuild()) {
            itemView.setOnLongClickListener {
                listener.openScreen(it.context)
                // Returning true marks the long press as handled, so no regular click follows.
                true
            }
        }
    }

    override fun bind(item: ProfileItem) {

        var version = "1.44.4"
        if (!DebugLog.isReleaseBuild()) {
            version += " (2129)"
        }

        versionText.text = version
    }
}
