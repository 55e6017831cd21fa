package io.gallero.sdk.camera

/**
 * Handlers are looked up by class, and lookup returns null when none of that type is registered.
 */
interface FrameHandlerRegistry {

    /**
     * Registry adds a frame handler.
     */
    fun addFrameHandler(frameHandler: PreviewFrameHandler)

    /**
     * Registry removes a frame handler.
     */
    fun removeFrameHandler(frameHandler: PreviewFrameHandler)

    /**
     * Find a previously registered frame handler.
     */
    fun <T : PreviewFrameHandler> findFrameHandler(clazz: Class<T>): T?
}
