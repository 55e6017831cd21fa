package app.config.model

import android.net.Uri
import android.os.Bundle

/**
 * Interface for interaction between processing view and presenter.
 */
interface ProcessingView {

    fun onStart()

    /**
     * Show the final result.
     */
    fun showResult(uri: Uri, classifiers: List<DocumentClassifier>)

    /**
     * Show the given image.
     */
    fun showImage(uri: Uri)

    /**
     * The Bundle written here is the kind that restoreState later reads back.
     */
    fun saveState(bundle: Bundle)

    fun restoreState(bundle: Bundle)
}
