/*
 * Acts as a ProcessingView that queues OCR work per image URI, runs the recognitions one at a time
 * through the OcrLayer and publishes the classified results as recommendations. showResult queues
 * a task, and each completion, success or error, marks that task finished and starts the next
 * unfinished task in map order. Each stored result or removal reruns the analyzer over all results
 * and replaces the recommendations. onStart drops everything, while saveState and restoreState
 * keep only the results.
 */
package de.quaneza.scanlib.classification

import android.net.Uri
import android.os.Bundle
import de.quaneza.data.common.RecommendationRepository
import de.quaneza.scanlib.imaging.logMessage
import app.config.model.DocumentClassifier
import app.config.model.DocumentProcessingResult
import app.config.model.OcrResult
import app.config.model.ProcessingView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ClassificationRepository(
    private val ocrLayer: OcrLayer,
    private val classificationAnalyzerAccessor: ClassificationAnalyzerAccessor,
    private val recommendationRepository: RecommendationRepository
) : ProcessingView {
    private val ocrTasks: MutableMap<Uri, OcrTask> = mutableMapOf()
    /**
     * Insertion-ordered, so the analyzer receives the URIs in the order their results were first
     * stored.
     */
    private val ocrResults: LinkedHashMap<Uri, List<DocumentProcessingResult>> = linkedMapOf()

    private var ocrSubscription: Disposable? = null

    private fun notifyClassified() {
        val classified = classificationAnalyzerAccessor.classificationAnalyzer.classify(ocrResults.toMap())

        recommendationRepository.setRecommendations(classified)
    }

    private fun processNextTask() {
        // One awaited recognition at a time; the next unfinished task is taken in map order. One
        // that onStart dropped holds up the queue no longer, though the layer may still run it.
        if (!ocrLayer.hasPendingTask || ocrSubscription?.isDisposed != false) {
            ocrTasks.values.firstOrNull { !it.finished }?.let(::startOcrTask)
        }
    }

    private fun startOcrTask(task: OcrTask) {
        // Only one subscription is kept, and a replaced one delivers no further callbacks.
        ocrSubscription?.dispose()

        ocrSubscription = ocrLayer.recognize(task.uri)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ ocrResult ->  this@ClassificationRepository.onOcrTaskResult(task, ocrResult) },
                { e -> this@ClassificationRepository.onOcrTaskError(task, e) })
    }

    private fun onOcrTaskResult(task: OcrTask, ocrResult: OcrResult) {
        // Every classifier of the task runs on the same OCR result, giving one result per
        // classifier in list order.
        val processed = task.textProcessors.map { it.classify(ocrResult) }

        // Don't update if removed.
        if (ocrTasks.containsKey(task.uri)) {
            ocrResults[task.uri] = processed

            notifyClassified()
        }

        task.finished = true
        processNextTask()
    }

    private fun onOcrTaskError(task: OcrTask, e: Throwable) {
        // An error still counts as finished, so a failing URI is not retried and the queue moves
        // on.
        task.finished = true

        logMessage(throwable = e)


        processNextTask()
    }

    override fun onStart() {
        ocrSubscription?.dispose()

        ocrTasks.clear()
        ocrResults.clear()
    }

    override fun showResult(uri: Uri, textProcessor: List<DocumentClassifier>) {
        // A URI that is already queued keeps its first classifier list, and a repeated call only
        // nudges the queue.
        if (ocrTasks[uri] == null) {
            ocrTasks[uri] = OcrTask(finished = false, uri = uri, textProcessors = textProcessor)
        }

        processNextTask()
    }

    override fun showImage(uri: Uri) {
        // A recognition still running for this URI finishes, but the containsKey check in
        // onOcrTaskResult discards its result.
        ocrTasks.remove(uri)
        ocrResults.remove(uri)

        notifyClassified()
    }

    override fun restoreState(saveInstanceState: Bundle) {
        if (saveInstanceState.containsKey(MAP_KEY)) {
            // Keys were saved as URI strings and are parsed back. No tasks are restored, and the
            // analyzer is not rerun here.
            val processResultMap =
                (saveInstanceState.getSerializable(MAP_KEY) as HashMap<String, List<DocumentProcessingResult>>).mapKeys { Uri.parse(it.key) }
            ocrResults.putAll(processResultMap)
        }
    }

    override fun saveState(outState: Bundle) {
        if (ocrResults.isNotEmpty()) {
            // Nothing is written when there are no results, so restoreState then finds no key.
            outState.putSerializable(MAP_KEY, HashMap(ocrResults.mapKeys { it.key.toString() }))
        }
    }

    private class OcrTask(var finished: Boolean, val uri: Uri, val textProcessors: List<DocumentClassifier>)
    private companion object {
        private const val MAP_KEY = "ClassificationRepository_map"
    }
}
