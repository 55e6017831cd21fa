/*
 * Feeds ProfileItem entries into SectionedAdapter, which groups them under headers inflated from
 * list_header_profile_settings. An item with a nonzero icon becomes a tappable title row, and an
 * item with icon 0 becomes a version row. Section titles are resolved from each item's string
 * resource through the stored context. Both holder kinds receive the same ProfileActionListener
 * for taps.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import de.quaneza.mobile.R
import de.quaneza.mobile.support.SectionedAdapter

internal class ProfileMasterAdapter(
    private val context: Context,
    private val listener: ProfileActionListener
) : SectionedAdapter<ProfileItem, ProfileItemViewHolder>() {

    /**
     * Icon 0 marks the version row: icon 0 gives TYPE_VERSION (1), and any drawable id gives
     * TYPE_MASTER (0).
     */
    override fun getItemType(item: ProfileItem): Int {
        val icon = item.icon
        return if (icon != 0) TYPE_MASTER else TYPE_VERSION
    }

    /**
     * Stable ids come straight from the icon resource, so a row's id follows its icon.
     */
    override fun getItemStableId(item: ProfileItem): Long {
        return item.icon.toLong()
    }

    override fun getHeaderLayoutRes(): Int {
        return R.layout.list_header_profile_settings
    }

    /**
     * A null item or a section of 0 yields null, meaning no section title; any other section is
     * resolved as a string resource.
     */
    override fun getSectionKey(item: ProfileItem?): String? {
        val section = item?.section ?: 0
        return if (section != 0) context.getString(section) else null
    }

    override fun createItemViewHolder(parent: ViewGroup?, viewType: Int): ProfileItemViewHolder {
        val viewHolder: ProfileItemViewHolder
        val inflater = LayoutInflater.from(parent?.context)
        if (viewType == TYPE_MASTER) {
            val view = inflater.inflate(R.layout.profile_master_item, parent, false)
            viewHolder = TitleItemViewHolder(view, listener)
        } else {
            val view = inflater.inflate(R.layout.profile_master_item_version, parent, false)
            viewHolder = VersionViewHolder(view, listener)
        }

        return viewHolder
    }

    override fun bindItem(viewHolder: ProfileItemViewHolder, item: ProfileItem) {
        viewHolder.bind(item)
    }

    companion object {
        private const val TYPE_MASTER = 0
        private const val TYPE_VERSION = 1
    }

}
