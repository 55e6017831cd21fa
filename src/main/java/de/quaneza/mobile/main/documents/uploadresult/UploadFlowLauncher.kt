/*
 * Shows an upload-success bottom sheet with a fixed title, message and icon for a controller and
 * returns the shown dialog. It returns null without showing anything when the controller has no
 * context.
 */
package de.quaneza.mobile.main.documents.uploadresult

import android.app.Dialog
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.widget.AlertBottomSheet

class UploadFlowLauncher {

    fun showUploadSuccess(controller: Controller): Dialog? {
        val context = controller.controllerContext ?: return null

        return AlertBottomSheet.Builder(context)
            .setTitleRes(R.string.Documents_Upload_Success_Title)
            .setMessageRes(R.string.Documents_Upload_Success_Message)
            .setIconRes(R.drawable.ic_appointment_success)
            .build()
            .also { it.show() }
    }
}
