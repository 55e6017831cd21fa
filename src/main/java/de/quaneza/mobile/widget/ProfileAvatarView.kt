/*
 * Shows a profile's initials on a tinted background inside an inflated layout. setProfile picks
 * one of seven light and dark color pairs by index and builds state lists, so text and background
 * swap colors when the view is selected.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.Profile

class ProfileAvatarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val internalTextView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.profile_avatar, this)
        internalTextView = findViewById(R.id.internalTextView)
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ProfileAvatarView)
        // Applies the first styleable attribute as a pixel text size only when it is nonzero, and
        // otherwise keeps the layout's size.
        styledAttributes.getDimension(0, 0f).takeIf { it != 0f }?.let {
            internalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, it)
        }
        styledAttributes.recycle()
    }

    private fun createStateColorList(@ColorRes pressedColorId: Int, @ColorRes normalColorId: Int) = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_selected), intArrayOf()
        ), intArrayOf(
            ContextCompat.getColor(context, pressedColorId), ContextCompat.getColor(context, normalColorId)
        )
    )

    private fun setInitials(firstName: String?, lastName: String?, color: Int) {
        // A null or empty name adds no letter, so the text can be a single letter or empty.
        val firstInitial = firstName?.firstOrNull()?.uppercase() ?: ""
        val lastInitial = lastName?.firstOrNull()?.uppercase() ?: ""
        internalTextView.text = "$firstInitial$lastInitial"
        // Wraps the index around the pairs. For example, 9 gives 9 % 7 = 2, the pink pair.
        val colorPair = colorPairs[color % colorPairs.size]
        internalTextView.setTextColor(createStateColorList(colorPair.first, colorPair.second))
        // Pair order is reversed here: text is dark with a light background normally, and light on
        // dark when selected.
        internalTextView.backgroundTintList = createStateColorList(colorPair.second, colorPair.first)
    }

    /**
     * Initialized after the init block, so setInitials works only once construction has finished.
     */
    private val colorPairs = arrayOf(
        R.color.purple_light to R.color.purple_dark,
        R.color.green_light to R.color.green_dark,
        R.color.pink_light to R.color.pink_dark,
        R.color.blue_light to R.color.blue_dark,
        R.color.senf_light to R.color.senf_dark,
        R.color.brick_light to R.color.brick_dark,
        R.color.marine_light to R.color.marine_dark
    )

    fun setProfile(profile: Profile, index: Int) {
        setInitials(profile.firstName, profile.lastName, index)
    }

}
