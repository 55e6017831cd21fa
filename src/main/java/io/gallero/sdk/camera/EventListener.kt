/*
 * A no-argument event callback, plus a shared EMPTY instance that ignores every event.
 */
package io.gallero.sdk.camera

import kotlin.jvm.JvmField

/**
 * Base EventListener interface
 */
interface EventListener {

    fun onEvent()

    companion object {

        @JvmField
        val EMPTY: EventListener = object : EventListener {
            override fun onEvent() {}
        }
    }

}
