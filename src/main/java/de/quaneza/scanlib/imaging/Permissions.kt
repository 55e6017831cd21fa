package de.quaneza.scanlib.imaging

import android.content.Context
import android.content.pm.PackageManager
import com.bluelinelabs.conductor.Controller

object Permissions {
    fun hasPermission(context: Context, permission: String): Boolean {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it hands the permission
     * and requestCode to controller.requestPermissions and returns false.
     */
    fun requestPermission(context: Context, controller: Controller, permission: String, requestCode: Int): Boolean {
        if (!hasPermission(context, permission)) {
            controller.requestPermissions(arrayOf(permission), requestCode)
            return false
        }

        return true
    }

    /**
     * Only the first result is checked. An empty array counts as denied.
     */
    fun isGranted(grantResults: IntArray) = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
}
