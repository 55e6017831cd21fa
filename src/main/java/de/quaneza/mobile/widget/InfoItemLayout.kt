/*
 * A ConstraintLayout that shows a title, an expandable description and an optional action button,
 * all inflated from one layout. A tap anywhere on the layout toggles the ExpandableLayout and
 * animates the more icon. When state is saved, the children write into a private SparseArray held
 * by SavedState instead of the window's shared container. The two top-level helpers at the end
 * fill that array and restore from it.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import de.quaneza.mobile.R
import de.quaneza.mobile.animation.setImageResourceAnimated
import de.quaneza.mobile.deeplinks.util.show
import net.cachapa.expandablelayout.ExpandableLayout

class InfoItemLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val titleView: TextView
    private val moreButton: ImageView
    private val expandableLayout: ExpandableLayout
    private val descriptionView: TextView

    private val actionButton: Button

    /**
     * The lookups below rely on inflate having first added the layout's views under this view.
     */
    init {
        inflate(context, R.layout.info_item_layout, this)

        titleView = findViewById(R.id.infoTitle)
        moreButton = findViewById(R.id.infoMoreButton)
        expandableLayout = findViewById(R.id.infoExpandable)
        descriptionView = findViewById(R.id.infoDescription)
        actionButton = findViewById(R.id.infoButton)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfoItemLayout)
        // Index 1 is read as the title and index 0 as the description, following the attribute
        // order in R.styleable.InfoItemLayout.
        val title = typedArray.getString(1)
        val description = typedArray.getString(0)
        // Recycling comes after both reads, because a TypedArray must not be used once it is
        // recycled.
        typedArray.recycle()

        titleView.text = title
        descriptionView.text = description

        // The listener is set on the whole layout, not on moreButton, so a tap anywhere toggles
        // the description.
        setOnClickListener(::onMoreButtonClick)
    }

    /**
     * Reads the expansion state once and uses it for both the icon animation and the direction of
     * the toggle: an expanded layout collapses, and a collapsed one expands.
     */
    private fun onMoreButtonClick(view: View) {
        val collapsed = expandableLayout.isExpanded
        moreButton.setImageResourceAnimated(
            R.drawable.avd_show_less,
            R.drawable.avd_show_more,
            collapsed
        )

        if (collapsed) {
            expandableLayout.collapse()
        } else {
            expandableLayout.expand()
        }
    }

    /**
     * Only this view's own state goes into the window's container. The children are skipped here
     * because their ids repeat in every InfoItemLayout and would overwrite each other; their state
     * travels inside SavedState instead.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    /**
     * A state that is not a SavedState goes to the parent unchanged, and a null childStates skips
     * restoring the children.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            state.childStates?.let { childStates ->
                restoreChildStates(this, childStates)
            }
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Children save into a fresh array for each instance, so two InfoItemLayouts with the same
     * child ids keep separate states.
     */
    override fun onSaveInstanceState(): Parcelable {
        val savedState = SavedState(super.onSaveInstanceState())
        savedState.childStates = saveChildStates(this)
        return savedState
    }

    fun setButton(@StringRes strRes: Int, action: OnClickListener) {
        actionButton.setText(strRes)
        actionButton.setOnClickListener(action)
        actionButton.show()
    }

    fun setDescription(description: String?) {
        descriptionView.text = description
    }

    fun setTitle(@StringRes strRes: Int) {
        titleView.setText(strRes)
    }

    private class SavedState : BaseSavedState {

        var childStates: SparseArray<Parcelable>? = null

        constructor(superState: Parcelable?) : super(superState)

        /**
         * Reads in the same order that writeToParcel writes: the parent's fields first, then the
         * child array.
         */
        constructor(source: Parcel) : super(source) {
            @Suppress("DEPRECATION")
            childStates = source.readSparseArray(SavedState::class.java.classLoader)
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeSparseArray(childStates)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState = SavedState(source)

                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)

            }
        }
    }
}

/**
 * Each child restores its whole subtree by view id from the array that saveChildStates filled;
 * views without an id are not restored.
 */
private fun restoreChildStates(parent: ViewGroup, childStates: SparseArray<Parcelable>) {
    for (child in parent.children) {
        child.restoreHierarchyState(childStates)
    }
}

private fun saveChildStates(parent: ViewGroup): SparseArray<Parcelable> {
    val childStates = SparseArray<Parcelable>()
    for (child in parent.children) {
        child.saveHierarchyState(childStates)
    }
    return childStates
}
