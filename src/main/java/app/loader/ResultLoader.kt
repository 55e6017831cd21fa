/*
 * Loads data off the main thread for the framework Loader lifecycle. forceLoad submits loadData to
 * one executor shared by every instance, so loads run one at a time. Each result is posted back
 * through a Handler and cached in result, then delivered only while the loader is started and not
 * abandoned. A new load or a reset cancels the pending one.
 */
package app.loader

import android.content.Context
import android.content.Loader
import android.os.Handler
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

abstract class ResultLoader<D>(context: Context?) : Loader<D>(context) {

    // Actual data
    private var result: D? = null

    // Background thread computing data
    private var future: Future<*>? = null

    // Used to dispatch results to UI thread
    private val handler = Handler()

    private val logger: Logger = LoggerFactory.getLogger()

    /**
     * cancel(true) interrupts this thread, and the check below drops a result whose load was
     * cancelled during loadData.
     */
    private val loadRunnable = Runnable {
        val asyncResult = loadData()
        // Called in the background thread, need to switch to UI thread before posting the results
        if (!Thread.currentThread().isInterrupted) {
            handler.post { setResult(asyncResult) }
        }
    }

    /**
     * The executor is static and created lazily under the class lock, so only the first instance
     * creates it.
     */
    init {
        synchronized(ResultLoader::class.java) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor()
            }
        }
    }

    protected abstract fun loadData(): D

    private fun setResult(data: D) {
        // Clearing future marks that no load is running, which onStartLoading uses to decide
        // whether to start one.
        future = null
        result = data

        if (isAbandoned) {
            logger.log("Loader", "Loader was abandoned, not delivering")
        } else if (isStarted) {
            logger.log("Loader", "Delivering new result=" + data)
            deliverResult(data)
        } else {
            logger.log("Loader", "Loader was stopped, not delivering")
        }
    }

    override fun onForceLoad() {
        super.onForceLoad()

        try {
            if (future != null) {
                // Any previous load is cancelled first, so the newest request is the one whose
                // result is kept.
                future!!.cancel(true)
            }

            future = executor?.submit(loadRunnable)
        } catch (re: RejectedExecutionException) {
            // If the executor refuses the task, null is delivered at once in place of a result.
            deliverResult(null)
        }
    }

    override fun onReset() {
        super.onReset()

        if (future != null) {
            future!!.cancel(true)
        }

        result = null
        future = null
    }

    override fun onStartLoading() {
        super.onStartLoading()

        // A cached result is redelivered straight away and reloaded only if the content changed.
        // Without a cached result, a load starts if the content changed or none is running;
        // otherwise the load already in flight will deliver.
        if (result != null) {
            deliverResult(result)
            if (takeContentChanged()) {
                forceLoad()
            }
        } else if (takeContentChanged() || future == null) {
            forceLoad()
        } else {
            logger.log("OCR", "Doing nothing")
        }
    }

    companion object {
        private var executor: ExecutorService? = null
    }
}
