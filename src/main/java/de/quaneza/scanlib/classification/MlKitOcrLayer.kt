/*
 * Runs ML Kit Latin text recognition on an image loaded from a URI and returns it as an RxJava
 * Single of the recognized text and the time it took. The image is loaded on the io scheduler, and
 * the recognizer's Task is bridged into the Single through its success, failure and cancel
 * listeners. pendingTask holds the latest Task until one of those listeners fires, and
 * hasPendingTask reports exactly that.
 */
package de.quaneza.scanlib.classification

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import app.config.model.OcrResult
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleSource
import io.reactivex.schedulers.Schedulers

/**
 * A OCR layer implementation using the Google MLKit.
 */
class MlKitOcrLayer(private val context: Context) : OcrLayer {
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * Set when a recognition starts and cleared in each of the three listener callbacks.
     */
    private var pendingTask: Task<Text>? = null

    override val hasPendingTask: Boolean
        get() = pendingTask != null

    override fun recognize(uri: Uri): Single<OcrResult> {
        // Loading and the call to process run on io threads, but the Single completes on whichever
        // thread the Task listener is called on.
        return Single.just(uri)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map { uri -> this@MlKitOcrLayer.loadImage(uri) }
            .flatMap { image -> this@MlKitOcrLayer.createRecognitionStream(image) }
    }

    private fun loadImage(uri: Uri): InputImage {
        return InputImage.fromFilePath(context, uri)
    }

    private fun createRecognitionStream(image: InputImage): SingleSource<OcrResult> {
        return Single.create<OcrResult> { emitter -> this@MlKitOcrLayer.runRecognition(image, emitter) }
    }

    private fun runRecognition(image: InputImage, emitter: SingleEmitter<OcrResult>) {
        val startTime = System.nanoTime()

        val task = recognizer.process(image)
        pendingTask = task

        task
            ?.addOnSuccessListener { result -> onRecognitionSuccess(emitter, startTime, result) }
            ?.addOnFailureListener { exception -> onRecognitionFailure(emitter, exception) }
            ?.addOnCanceledListener { onRecognitionCancelled(emitter) }

        // A null task is turned into an error so that the Single is not left without any result.
        if (task == null) {
            emitter.onError(NullPointerException())
        }
    }

    private fun onRecognitionSuccess(emitter: SingleEmitter<OcrResult>, startTime: Long, result: Text) {
        pendingTask = null

        val text = result.text
        // Nanoseconds from just before process was called until the success callback ran.
        val duration = System.nanoTime() - startTime

        emitter.onSuccess(OcrResult(text, duration))
    }

    private fun onRecognitionFailure(emitter: SingleEmitter<OcrResult>, exception: Exception) {
        pendingTask = null

        emitter.onError(exception)
    }

    private fun onRecognitionCancelled(emitter: SingleEmitter<OcrResult>) {
        pendingTask = null

        // Cancellation reaches subscribers through their error path as an InterruptedException.
        emitter.onError(InterruptedException())
    }
}
