/*
 * Shows a Conductor controller inside a bottom sheet dialog. onCreate sets the layout and attaches
 * a router to the sheet's container, then makes the weakly held controller the root only when the
 * router has no root yet.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import java.lang.ref.WeakReference

class BottomSheetController(
    context: Context,
    private val controllerRef: WeakReference<Controller>
) : TrackedBottomSheetDialog(context) {

    private lateinit var mainRouter: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.controller_bottom_sheet)

        super.onCreate(savedInstanceState)

        val sheetContainer: FrameLayout = findViewById<FrameLayout>(R.id.bottomSheetContainer)!!

        // The dialog's owner activity must be set before onCreate runs, or the !! throws.
        mainRouter = Conductor.attachRouter(
            ownerActivity!!,
            sheetContainer,
            savedInstanceState
        )
        // After a state restore the router already holds a root taken from savedInstanceState, so
        // the reference is left unused. Once set as root, the reference is cleared.
        if (!mainRouter.hasRootController()) {
            mainRouter.setRoot(RouterTransaction.with(controllerRef.get() as Controller))
            controllerRef.clear()
        }
    }

}
