package de.quaneza.mobile.widget

/**
 * Rules for allowed and selectable positions.
 */
interface PositionRules {

    /**
     * Can be used to disable certain positions completely.
     */
    fun isAllowedAt(position: Int): Boolean

    /**
     * Can be used to disable certain positions for selection.
     */
    fun isSelectableAt(position: Int): Boolean
}
