/*
 * Listener with a single hook, onComplete, signalling that work finished.
 */
package app.listener

interface Callback {

    fun onComplete()

}
