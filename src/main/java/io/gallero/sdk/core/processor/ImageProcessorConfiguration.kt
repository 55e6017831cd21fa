/*
 * Forwards the models folder path to native model initialization.
 */
package io.gallero.sdk.core.processor

object ImageProcessorConfiguration {

    fun initialize(modelsFolderPath: String) {
        initModel(modelsFolderPath)
    }

    private external fun initModel(modelPath: String)
}
