/*
 * A horizontal toolbar view that inflates its own layout with a back button, a title slot and a
 * menu slot. The title slot holds one view at a time: setTitle(View) swaps it in and resets
 * topLogo, and the text title, detail title and logo helpers each build or reuse a view and pass
 * it through that method. The constructor reads styled attributes for the text appearance used by
 * every inflated title view, and reads the theme's colorControlNormal as the tint. Title and menu
 * changes animate through one shared AutoTransition.
 */
package de.quaneza.ui.toolbar

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import de.quaneza.ui.toolbar.util.ViewStateSaver
import de.quaneza.ui.toolbar.util.setStatusBarIconDarkTint
import de.quaneza.ui.toolbar.util.setStatusBarIconLightTint
import de.quaneza.ui.toolbar.util.showOrHide
import kotlin.jvm.JvmOverloads

class OttoToolbar: LinearLayout {

  private val backButton: ImageView
  private val titleContainer: FrameLayout
  private val menuContainer: FrameLayout
  /**
   * Resource id of the logo now shown, or 0 when the title slot holds something else.
   */
  var topLogo: Int = 0
  private var titleView: View? = null
  private var detailTextView: TextView? = null
  private var titleTextView: TextView? = null
  private var textAppearance = 0
  private val transition: Transition = AutoTransition()
  /**
   * Theme tint read once in the constructor; setForegroundTint does not change it, so applyTint
   * goes back to this color.
   */
  private var tintColor: Int = 0
  /**
   * Captured in the constructor after inflation so that restoreBackground can undo later
   * background changes.
   */
  private var defaultBackground: Drawable? = null

  val menu: View?
    get() = menuContainer.getChildAt(0)

  fun clearMenu() {
    // An empty container returns at once, so no transition starts and the visibility is left as it
    // is.
    if (menuContainer.childCount == 0) {
      return
    } else {
      TransitionManager.beginDelayedTransition(this, transition)
      // Hiding before removing lets the delayed transition animate the menu out.
      menuContainer.visibility = View.GONE
      menuContainer.removeAllViews()
    }
  }

  @JvmOverloads
  constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : super(context, attrs, defStyleAttr, defStyleRes) {
    orientation = HORIZONTAL

    // Attaching to this view makes the layout's views children of the toolbar, which the
    // findViewById calls below rely on.
    LayoutInflater.from(context).inflate(R.layout.otto_toolbar, this, true)

    backButton = findViewById(R.id.ottoToolbarBackButton)
    titleContainer = findViewById(R.id.ottoToolbarTitleContainer)
    menuContainer = findViewById(R.id.ottoToolbarMenuContainer)

    // Values not set in XML fall back to the ottoToolbarStyle theme attribute, then to the
    // Widget_OttoToolbar style.
    val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoToolbar, R.attr.ottoToolbarStyle, R.style.Widget_OttoToolbar)
    val detailTitle = typedArray.getString(R.styleable.OttoToolbar_detailTitle)
    val icon = typedArray.getResourceId(R.styleable.OttoToolbar_topLogo, 0)
    val backButtonIcon = typedArray.getDrawable(R.styleable.OttoToolbar_backButtonIcon)
    val showBackButton = typedArray.getBoolean(R.styleable.OttoToolbar_backButtonEnabled, false)

    textAppearance = typedArray.getResourceId(R.styleable.OttoToolbar_textAppearance, 0)

    val foregroundTint = TypedValue()
    // Resolving references lets data hold the final color value rather than a reference.
    context.theme.resolveAttribute(android.R.attr.colorControlNormal, foregroundTint, true)
    tintColor = foregroundTint.data

    typedArray.recycle()

    // Runs even when detailTitle is null, so a detail text view is created and installed as the
    // first title view.
    setDetailTitle(detailTitle)
    setBackButton(backButtonIcon, tintColor)
    // Runs after setBackButton, so the backButtonEnabled attribute decides the final visibility
    // even when an icon was given.
    backButton.showOrHide(showBackButton)
    defaultBackground = background
    // An icon id of 0 keeps the detail title in place.
    setLogoIcon(context, icon)
  }

  fun restoreBackground() {
    background = defaultBackground
  }

  fun applyTint() {
    detailTextView?.let { it.setTextColor(tintColor) }
    // The single-argument setColorFilter blends with SRC_ATOP, while setBackButton uses SRC_IN.
    backButton.setColorFilter(tintColor)
  }

  /**
   * Shows or hides the title slot (title, detail title or logo).
   */
  fun setTitleVisible(visible: Boolean) {
    titleContainer.showOrHide(visible)
  }

  fun setBackButtonVisible(show: Boolean) {
    // Unlike setTitleVisible, this change is animated.
    TransitionManager.beginDelayedTransition(this, transition)
    backButton.visibility = if (show) View.VISIBLE else View.GONE
  }

  /**
   * Requires the view's context to be the Activity itself.
   */
  fun setStatusBarLightIcons() {
    (context as Activity?)?.setStatusBarIconLightTint()
  }

  fun setStatusBarDarkIcons() {
    (context as Activity?)?.setStatusBarIconDarkTint()
  }

  override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
    // Only the top inset is applied, and the other padding is set to 0; for example, a 24px top
    // inset gives a top padding of 24px when fitsSystemWindows is set.
    setPadding(0, if (fitsSystemWindows) insets.systemWindowInsetTop else 0, 0, 0)
    return insets
  }

  override fun onRestoreInstanceState(state: Parcelable) {
    // Reads the toolbar's own visibility and unwraps the parent state saved by
    // onSaveInstanceState.
    val superState = ViewStateSaver.restoreState(this, state)

    // The key must match the one written in onSaveInstanceState.
    val backButtonState = (state as Bundle).getParcelable<Bundle>("BACK_BUTTON_STATE")
    ViewStateSaver.restoreState(backButton, backButtonState as Parcelable)

    super.onRestoreInstanceState(superState)
  }

  override fun onSaveInstanceState(): Parcelable? {
    // saveState returns a Bundle, which the cast on the next line depends on.
    val superState = ViewStateSaver.saveState(this, super.onSaveInstanceState())

    // The back button has no parent state of its own, so an empty Bundle is wrapped instead.
    val backButtonState = ViewStateSaver.saveState(backButton, Bundle())
    (superState as Bundle).putParcelable("BACK_BUTTON_STATE", backButtonState)

    return superState
  }

  fun setBackButton(icon: Drawable?, tintColor: Int? = null) {
    // A null icon leaves the button untouched; a non-null icon also makes it visible, and a null
    // tint keeps any existing filter.
    icon?.let {
      backButton.setImageDrawable(it)
      tintColor?.let { backButton.setColorFilter(it, PorterDuff.Mode.SRC_IN) }
      backButton.visibility = View.VISIBLE
      backButton.invalidate()
    }
  }

  fun setDetailTitle(@StringRes title: Int) {
    setDetailTitle(context.getString(title))
  }

  override fun setFitsSystemWindows(fitSystemWindows: Boolean) {
    super.setFitsSystemWindows(fitSystemWindows)
    // Makes onApplyWindowInsets run again so the top padding follows the new flag.
    requestApplyInsets()
  }

  fun setForegroundTint(context: Context, @ColorRes tintRes: Int) {
    // This local hides the field, so the theme tint kept for applyTint stays unchanged.
    val tintColor = ContextCompat.getColor(context, tintRes)
    detailTextView?.setTextColor(tintColor)
    backButton.setColorFilter(tintColor)
  }

  fun setLogoIcon(context: Context, @DrawableRes topLogo: Int) {
    // Calling twice with the same logo does nothing the second time; any later setTitle resets
    // topLogo to 0, so the logo can then be applied again.
    if (topLogo != 0 && this.topLogo != topLogo) {
      val view = LayoutInflater.from(context).inflate(R.layout.otto_toolbar_logo, titleContainer, false)
      val textView = view.findViewById<TextView>(R.id.ottoToolbarLogo)
      textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, topLogo, 0)
      textView.setTextAppearance(context, textAppearance)
      setTitle(view)
      // Must come after setTitle, which sets topLogo back to 0.
      this.topLogo = topLogo
    }
  }

  fun setMenu(menu: View?) {
    if (menu == null) {
      clearMenu()
      return
    }

    // Passing the menu that is already shown only makes it visible again, with no re-adding.
    if (menu == menuContainer.getChildAt(0)) {
      menuContainer.visibility = View.VISIBLE
      return
    }

    // Detaching first is needed because addView throws for a view that already has a parent.
    menu.parent?.let {
      (it as ViewGroup).removeView(menu)
    }

    clearMenu()

    TransitionManager.beginDelayedTransition(this, transition)
    menuContainer.visibility = View.VISIBLE
    menuContainer.addView(menu)
  }

  fun setOnBackButtonClickListener(listener: View.OnClickListener?) {
    backButton.setOnClickListener(listener)
  }

  fun setTitle(title: String) {
    // Inflates a fresh title layout unless the current title view has the label id; otherwise only
    // the text is updated.
    if (titleView == null || titleView!!.id != R.id.ottoToolbarLabel) {
      val view = LayoutInflater.from(context).inflate(R.layout.otto_toolbar_title, titleContainer, false)
      view.findViewById<TextView>(R.id.ottoToolbarLabel).setTextAppearance(context, textAppearance)
      setTitle(view)
      titleTextView = view.findViewById(R.id.ottoToolbarLabel)
    }

    titleTextView?.text = title
  }

  fun setDetailTitle(title: String?) {
    // The detail text view is inflated once and reused on later calls.
    val view = detailTextView ?: let {
      val textView = LayoutInflater.from(context).inflate(R.layout.otto_toolbar_detail_title, titleContainer, false) as TextView
      detailTextView = textView
      textView.setTextAppearance(context, textAppearance)
      textView
    }
    view.text = title

    // Matches the height of the current title view so the toolbar does not shrink on the swap; a
    // detail view 0px high facing a 48px title becomes 48px.
    if (titleView != null && view.height < titleView!!.height) {
      val layoutParams = view.layoutParams
      layoutParams.height = titleView!!.height
      view.layoutParams = layoutParams
    }

    setTitle(view)
  }

  fun setTitle(view: View) {
    // Setting the view already shown skips the transition and leaves topLogo as it is.
    if (view == titleView) {
      return
    }

    TransitionManager.beginDelayedTransition(this, transition)

    view.parent?.let {
      (it as ViewGroup).removeView(view)
    }

    titleView?.let { titleContainer.removeView(it) }
    titleContainer.addView(view)
    titleView = view
    // Clears the logo marker so setLogoIcon treats the next logo as new.
    topLogo = 0
  }
}
