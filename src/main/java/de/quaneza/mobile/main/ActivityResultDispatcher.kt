/*
 * Routes activity results to one listener per request code, wrapped as an ActivityResult; results
 * with unregistered codes are dropped.
 */
package de.quaneza.mobile.main

import android.content.Intent
import androidx.activity.result.ActivityResult

class ActivityResultDispatcher {

    private val listeners = mutableMapOf<Int, ActivityResultListener>()

    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        listeners[requestCode]?.onActivityResult(
            ActivityResult(resultCode, data)
        )
    }

    fun registerListener(requestCode: Int, activityResult: ActivityResultListener) {
        // Registering the same code again replaces the earlier listener.
        listeners[requestCode] = activityResult
    }
}
