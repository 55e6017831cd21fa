/*
 * Allows every position and lets every position be selected; subclasses can override either rule.
 */
package de.quaneza.mobile.widget

open class PermissiveRules : PositionRules {

    override fun isAllowedAt(position: Int) = true

    override fun isSelectableAt(position: Int) = true

}
