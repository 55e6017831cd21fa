/*
 * A callback that receives one wrapped activity result and can be written as a lambda.
 */
package de.quaneza.mobile.main

import androidx.activity.result.ActivityResult

fun interface ActivityResultListener {

    fun onActivityResult(result: ActivityResult)
}
