package de.quaneza.mobile.widget.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A bottom sheet that rests in three phases: collapsed (its peek height), at the checkpoint (half
 * expanded) and expanded. Views beside it (e.g. a map) follow the sheet while its top is below the
 * checkpoint, see [getCheckpointTop].
 */
class ThreePhaseBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) :
    BottomSheetBehavior<V>(context, attrs) {

    private var parentHeight = 0

    init {
        isFitToContents = false
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean {
        parentHeight = parent.height
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    /**
     * The sheet's top, in its parent, when it rests at the checkpoint.
     */
    fun getCheckpointTop(): Int = (parentHeight * (1 - halfExpandedRatio)).toInt()
}
