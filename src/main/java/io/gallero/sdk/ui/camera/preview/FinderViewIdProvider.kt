/*
 * Exposes the id of the view that a preview treats as its finder.
 */
package io.gallero.sdk.ui.camera.preview

interface FinderViewIdProvider {
    val finderViewId: Int
}
