/*
 * View type ids used by FaqActionsAdapter: 0 for the answer row and 1 for the action rows.
 */
package de.quaneza.mobile.main.profile.faq

internal const val ITEM_VIEW_TYPE = 0

internal const val ACTION_VIEW_TYPE = 1
