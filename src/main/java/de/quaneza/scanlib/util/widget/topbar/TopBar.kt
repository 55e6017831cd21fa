/*
 * Inflates the top bar layout into itself and binds its title, action and back views. It then sets
 * them up from the `title`, `actionIcon` and `displayBackButton` attributes. The title takes the
 * text appearance and colour of a toolbar title, read from the `toolbarStyle` theme attribute or,
 * failing that, the Material toolbar style. A given action icon is tinted with the theme's
 * `topBarIconTint`. Views without content are hidden with GONE.
 */
package de.quaneza.scanlib.util.widget.topbar

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import de.quaneza.scanlib.R
import kotlin.jvm.JvmOverloads

class TopBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    ConstraintLayout(context, attrs, defStyle) {
    var title: TextView
    var actionButton: ImageView
    var backButton: ImageView

    /**
     * Null hides the title; any non-null text, even an empty one, makes it visible.
     */
    fun setTitle(titleText: String?) {
        if (titleText != null) {
            title.text = titleText
            title.visibility = View.VISIBLE
        } else {
            title.visibility = View.GONE
        }
    }

    init {
        // Must run before the `findViewById` calls, which would find nothing in an empty layout.
        inflate(context, R.layout.top_bar, this)
        title = findViewById(R.id.topBarTitle)
        actionButton = findViewById(R.id.topBarActionButton)
        backButton = findViewById(R.id.topBarBackButton)
        val array = context.obtainStyledAttributes(attrs, R.styleable.TopBar)
        val titleText = array.getString(R.styleable.TopBar_title)
        val actionIcon =
            array.getDrawable(R.styleable.TopBar_actionIcon)
        val displayBackButton =
            array.getBoolean(R.styleable.TopBar_displayBackButton, false)
        array.recycle()
        // Style the title like the title of a toolbar
        val textArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.Toolbar,
            R.attr.toolbarStyle,
            R.style.Widget_MaterialComponents_Toolbar
        )
        // Falls back to 0 when neither the view attributes nor the toolbar style supply a value.
        val textAppearance =
            textArray.getResourceId(R.styleable.Toolbar_titleTextAppearance, 0)
        val textColor =
            textArray.getColor(R.styleable.Toolbar_titleTextColor, 0)
        // Appearance is applied before the colour so that the explicit toolbar title colour wins
        // over any colour in the appearance.
        TextViewCompat.setTextAppearance(title, textAppearance)
        title.setTextColor(textColor)
        setTitle(titleText)
        if (actionIcon != null) {
            val iconTintTypedValue = TypedValue()
            context.theme.resolveAttribute(R.attr.topBarIconTint, iconTintTypedValue, true)
            // Mutating gives this view its own drawable state, so the tint does not spread to
            // other users of the same icon resource.
            val wrappedDrawable = actionIcon.mutate()
            wrappedDrawable.setTint(iconTintTypedValue.data)
            actionButton.setImageDrawable(wrappedDrawable)
            actionButton.visibility = View.VISIBLE
        } else {
            actionButton.visibility = View.GONE
        }
        textArray.recycle()
        // The back button is hidden unless `displayBackButton` is true, which is also its default
        // when the attribute is missing.
        backButton.visibility = if (displayBackButton) View.VISIBLE else View.GONE
    }
}
