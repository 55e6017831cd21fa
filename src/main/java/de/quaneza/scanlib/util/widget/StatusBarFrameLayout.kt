package de.quaneza.scanlib.util.widget

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import kotlin.jvm.JvmOverloads

/**
 * A change handler layout that pads its content below the status bar and consumes the
 * system window insets.
 */
class StatusBarFrameLayout
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : ChangeHandlerFrameLayout(context, attrs) {

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        // Only top padding is applied; left, right and bottom padding are reset to 0, which
        // overrides any padding set in layout XML.
        setPadding(0, insets.systemWindowInsetTop, 0, 0)
        // Consuming the insets stops the children from receiving and applying them again.
        return insets.consumeSystemWindowInsets()
    }
}
