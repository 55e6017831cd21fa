/*
 * Reads the finder view id from an XML attribute and falls back to R.id.finder_overlay. Without
 * attributes the field stays -1, and the getter maps -1 to the same default, so callers never
 * receive -1.
 */
package io.gallero.sdk.ui.camera.preview

import android.content.Context
import android.util.AttributeSet
import io.gallero.sdk.ui.R

class FinderViewIdAttributes(context: Context, attrs: AttributeSet?) : FinderViewIdProvider {
    override var finderViewId: Int = -1
        get() = if (field == -1) R.id.finder_overlay else field
        private set


    init {
        attrs?.let {
            context.obtainStyledAttributes(attrs, R.styleable.FinderViewIdAttributes, 0, 0).apply {
                try {
                    finderViewId = getResourceId(
                        R.styleable.FinderViewIdAttributes_finderViewId,
                        R.id.finder_overlay
                    )
                } finally {
                    recycle()
                }
            }
        }
    }
}
