/*
 * Public entry point for auto-snap. trySnap takes a parameter, a Condition can hold snaps back,
 * and a Timer is told when a stability wait starts or stops. NEVER and NOOP are the do-nothing
 * defaults.
 */
package io.gallero.sdk.camera.autosnap

interface SnapTrigger <T> {
    fun interface Condition {
        fun isMet () : Boolean

        companion object {
            val NEVER = object: Condition {
                override fun isMet() = false
            }
        }
    }

    interface Timer {
        fun start (ms : Long)
        fun stop ()

        companion object {
            val NOOP = object: Timer {
                override fun start(ms: Long) {}
                override fun stop() {}
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun trySnap (parameter: T = Unit as T)
}
