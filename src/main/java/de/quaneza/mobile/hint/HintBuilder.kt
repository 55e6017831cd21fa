/*
 * Holds placement settings for a hint: an icon resource, four offsets, a highlight radius, gravity
 * and margin. Every field defaults to zero except margin, which starts at 20. Each with-method
 * sets one field and returns the same builder for chaining; no code here builds a hint from these
 * values.
 */
package de.quaneza.mobile.hint

import androidx.annotation.DimenRes
import com.bluelinelabs.conductor.Controller

class HintBuilder(val controller: Controller) {

    var iconResource: Int = 0

    var topOffset: Int = 0
    var bottomOffset: Int = 0
    var leftOffset: Int = 0
    var rightOffset: Int = 0

    var highlightRadius: Int = 0
    var gravity: Int = 0

    var margin: Int = 20

    fun withMargin(margin: Int): HintBuilder {
        this.margin = margin
        return this
    }

    fun withRightOffset(rightOffset: Int): HintBuilder {
        this.rightOffset = rightOffset
        return this
    }

    fun withGravity(gravity: Int): HintBuilder {
        this.gravity = gravity
        return this
    }

    /**
     * The id is stored as given, and the annotation only lets lint check it.
     */
    fun withIconResource(@DimenRes iconResource: Int): HintBuilder {
        this.iconResource = iconResource
        return this
    }

    fun withBottomOffset(bottomOffset: Int): HintBuilder {
        this.bottomOffset = bottomOffset
        return this
    }

    fun withLeftOffset(leftOffset: Int): HintBuilder {
        this.leftOffset = leftOffset
        return this
    }

    fun withTopOffset(topOffset: Int): HintBuilder {
        this.topOffset = topOffset
        return this
    }

    fun withHighlightRadius(highlightRadius: Int): HintBuilder {
        this.highlightRadius = highlightRadius
        return this
    }
}
