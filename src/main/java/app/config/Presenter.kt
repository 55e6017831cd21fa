package app.config

/**
 * Basic interface for presenter classes as implemented in a MVP (Model View Presenter) pattern.
 */
interface Presenter {
    /** This method will be called when the presenter shall be disposed. */
    fun dispose()

    /** Return the payload that should be handed over to the presenter to be created
     * from information of the view. */
    fun getPayload(): Any?
    /** Update the payload and thus the internal state of the presenter. */
    fun setPayload(payload: Any?)
}
