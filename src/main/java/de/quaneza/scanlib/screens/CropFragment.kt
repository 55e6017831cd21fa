/*
 * Shows the in-memory page's preview image with an editable polygon so the user can adjust the
 * crop corners. onViewReady reads the page from ScanHandler, falls back to
 * CornerPoints.getCorners() when the page has no polygon, and keeps that polygon for Reset. It
 * also wires the top and bottom bars. Done passes the edited polygon to
 * presenter.onPolygonSelected, while Cancel and the back button pop this controller. On API 30 and
 * later, onAttach pads the image horizontally by the left system-gesture inset.
 */
package de.quaneza.scanlib.screens

import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import de.quaneza.scanlib.R
import de.quaneza.scanlib.ScanHandler
import de.quaneza.scanlib.ScanSource
import de.quaneza.scanlib.imaging.BaseLayoutController
import de.quaneza.scanlib.imaging.CornerPoints
import de.quaneza.scanlib.imaging.requireContext
import de.quaneza.scanlib.util.widget.bottombar.BottomBar
import de.quaneza.scanlib.util.widget.topbar.TopBar
import io.gallero.sdk.ui.EditPolygonImageView
import io.gallero.sdk.ui.MagnifierView

internal class CropFragment(args: Bundle? = null) : BaseLayoutController(args, R.layout.cropScreen), BottomBar.OnMenuItemClickListener {

    /**
     * The polygon the screen opened with, or the default corners when the page had none; Reset
     * puts it back into the editor. It is assigned only in onViewReady, after both a page and a
     * preview URI were found.
     */
    private lateinit var originalPolygonF: List<PointF>

    override fun onViewReady(view: View) {
        // If there is no in-memory page or no preview URI, nothing is configured: no polygon,
        // image, magnifier or bar listeners are set.
        val page = ScanHandler.get(requireContext())
            .getInMemoryPage() ?: return
        val previewUri = page.previewUri ?: return
        val polygon = page.polygon
        val rotation = page.rotation

        originalPolygonF = polygon
        if (originalPolygonF.isEmpty())
            originalPolygonF = CornerPoints.getCorners()

        val imagePreview = view.findViewById<EditPolygonImageView>(R.id.imagePreview)
        imagePreview.setPolygon(originalPolygonF)
        imagePreview.setImageURI(previewUri)
        // The rotation runs in a posted runnable, so it is applied later from the view's message
        // queue rather than during onViewReady.
        imagePreview.post { applyRotation(rotation) }

        val magnifierView = view.findViewById<MagnifierView>(R.id.magnifier)
        magnifierView.setupMagnifier(imagePreview)

        val topBar = view.findViewById<TopBar>(R.id.topBar)
        topBar.backButton.setOnClickListener { view -> onBackClick(view) }
        topBar.actionButton.setOnClickListener { view -> onActionClick(view) }

        val bottomBar = view.findViewById<BottomBar>(R.id.bottomBar)
        bottomBar.setOnMenuItemClickListener(this)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        presenter?.setScreenName(ScanSource.CROP)
        view.findViewById<ConstraintLayout>(R.id.cropLayout).requestLayout()

        // Reading insets by type with WindowInsets.getInsets needs API 30, so older versions keep
        // the layout's own padding.
        if (
            Build.VERSION.SDK_INT < 30
        ) {
            return
        }
        // Horizontal padding: left system gesture inset plus half of the handle dimension
        val imagePreview = view.findViewById<EditPolygonImageView>(R.id.imagePreview)
        val insets = imagePreview.rootWindowInsets.getInsets(WindowInsetsCompat.Type.systemGestures())
        // Example: a left gesture inset of 40 px and a handle size of 48 px give 40 + 24 = 64 px
        // on both sides. Integer division rounds down, so a 49 px handle also adds 24.
        val padding = insets.left + resources!!.getDimensionPixelOffset(R.dimen.cropHandleSize) / 2
        imagePreview.setPadding(padding, 0, padding, 0)
    }

    private fun onBackClick(view: View?) {
        router.popCurrentController()
    }

    private fun onActionClick(view: View?) {
        presenter?.navigateBack()
    }

    override fun onMenuItemClick(item: MenuItem) {
        when (item.itemId) {
            R.id.menuCancel ->
                router.popCurrentController()
            R.id.menuReset ->
                view!!.findViewById<EditPolygonImageView>(R.id.imagePreview).setPolygon(originalPolygonF)
            R.id.menuDone ->
                presenter?.onPolygonSelected(view!!.findViewById<EditPolygonImageView>(
                    R.id.imagePreview
                ).polygon)

        }
    }

    private fun applyRotation(rotation: Float) {
        val imagePreview = view!!.findViewById<EditPolygonImageView>(R.id.imagePreview)
        imagePreview.rotation = rotation
    }
}
