/*
 * Runs lists of image operations on bitmaps, JPEG bytes or NV21 frames through one shared
 * ImageProcessor, passing the operations as JSON. In ML_BASED mode the constructor initializes
 * ImageProcessorConfiguration with the path of the models file from the blob downloader. Every
 * processing method funnels into processWithOperations, which holds one lock while it creates the
 * processor lazily, rejects ML-based binarization in BASE mode and decides on CPU use. onComplete
 * releases the processor under the same lock, and the next processing call creates a new one.
 */
package io.gallero.sdk.process

import android.graphics.Bitmap
import android.graphics.PointF
import app.blob.BlobDownloader
import app.device.logging.LoggerFactory
import app.listener.Callback
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.gallero.sdk.core.processor.ImageProcessor
import io.gallero.sdk.core.processor.ImageProcessorConfiguration
import io.gallero.sdk.process.adapter.ImageFilterTuneTypeAdapter
import io.gallero.sdk.process.adapter.ImageFilterTypeAdapter
import io.gallero.sdk.process.adapter.PointFAdapter

class ImageFilterProcessor constructor(
	val type: ProcessorMode,
	blobManager: BlobDownloader
) : Callback {
	/**
	 * Guards processor so that creation, use and release in onComplete never interleave across
	 * threads.
	 */
	private val lock = Any()
	/**
	 * Null until the first processing call and again after onComplete; it is also replaced once it
	 * reports it is no longer alive.
	 */
	private var processor: ImageProcessor? = null
	/**
	 * The adapters control how PointF values and the filter enums appear in the operations JSON
	 * that every processing method sends.
	 */
	private var gson: Gson = GsonBuilder()
		.registerTypeAdapter(PointF::class.java, PointFAdapter())
		.registerTypeAdapter(ImageFilterTuneType::class.java, ImageFilterTuneTypeAdapter())
		.registerTypeAdapter(ImageFilterType::class.java, ImageFilterTypeAdapter())
		.create()

	enum class ProcessorMode {
		BASE,
		ML_BASED
	}

	/**
	 * Only ML_BASED mode reads from blobManager; in BASE mode it is never used.
	 */
	init {
		if (type == ProcessorMode.ML_BASED) {
			val modelsPath: String = blobManager.getImageProcessorModelsFile().absolutePath
			ImageProcessorConfiguration.initialize(modelsPath)
		}
	}

	@Deprecated(
		"Deprecated in favor of explicitly named method",
		ReplaceWith("processBitmap(image, operations, forceCpu)")
	)
	fun filterBitmap(image: Bitmap, operations: List<Operation>, forceCpu: Boolean = false): Bitmap? {
		return processBitmap(image, operations, forceCpu)
	}

	fun processBitmapWithOperation(
		image: Bitmap,
		operation: Operation,
		forceCpu: Boolean = false
	): Bitmap? {
		return processBitmap(image, listOf(operation), forceCpu)
	}

	/**
	 * Forwards completion to the current processor, then drops it.
	 */
	override fun onComplete() {
		synchronized(lock) {
			processor?.onComplete()
			processor = null
		}
	}

	fun processBitmap(
		image: Bitmap,
		operations: List<Operation>,
		forceCpu: Boolean = false
	): Bitmap? {
		// The single-operation variants wrap their operation in listOf and land here, so all
		// inputs share one lock and one set of checks.
		return processWithOperations(operations, forceCpu) { processor, ops, cpu ->
			processor.processBitmap(image, gson.toJson(ops), cpu)
		}
	}

	fun processJpegWithOperation(
		jpeg: ByteArray,
		operation: Operation,
		forceCpu: Boolean = false
	): Bitmap? {
		return processJpeg(jpeg, listOf(operation), forceCpu)
	}

	fun processJpeg(jpeg: ByteArray, operations: List<Operation>, forceCpu: Boolean = false): Bitmap? {
		return processWithOperations(operations, forceCpu) { processor, list, cpu ->
			processor.processJpegBytes(
				jpeg,
				gson.toJson(list),
				cpu
			)
		}
	}

	fun processNv21WithOperation(
		nv21: ByteArray,
		width: Int,
		height: Int,
		operation: Operation,
		forceCpu: Boolean = false
	): Bitmap? {
		return processNv21(nv21, width, height, listOf(operation), forceCpu)
	}

	fun processNv21(
		nv21: ByteArray,
		width: Int,
		height: Int,
		operations: List<Operation>,
		forceCpu: Boolean = false
	): Bitmap? {
		return processWithOperations(operations, forceCpu) { processor, list, cpu ->
			processor.processNv21Frame(
				nv21,
				width,
				height,
				gson.toJson(list),
				cpu
			)
		}
	}

	private fun processWithOperations(
		operations: List<Operation>,
		forceCpu: Boolean,
		delegate: (ImageProcessor, List<Operation>, Boolean) -> Bitmap?
	): Bitmap? {
		synchronized(lock) {
			// A missing processor and a processor whose isAlive is false are both replaced with a
			// new instance.
			if (processor == null || processor?.isAlive == false) {
				processor = ImageProcessor()
			}
			// This check runs after the processor is created, so a rejected call still leaves a
			// processor in place; the message is logged and then thrown.
			if (hasMlBinarization(operations)) {
				LoggerFactory.getLogger().log("ImageProcessor",
					"ML_BASED_BINARIZATION filter available only with ML_BASED " +
						"image processor. Set the GalleroSDK " +
						"GalleroSDKInitializer.imageProcessorType to ML_BASED " +
						"to enable it")
				throw UnsupportedOperationException("ML_BASED_BINARIZATION filter available only with ML_BASED " +
					"image processor. Set the GalleroSDK " +
					"GalleroSDKInitializer.imageProcessorType to ML_BASED " +
					"to enable it")
			}
			// CPU is used when the caller forces it or every operation is CPU-only, for example
			// CROP plus a NONE filter gives true, while CROP plus a GRAYSCALE filter gives false
			// unless forceCpu is set.
			return delegate(processor!!, operations, forceCpu || isCpuOnly(operations))
		}
	}

	/**
	 * An empty list counts as CPU-only because all returns true on no elements.
	 */
	private fun isCpuOnly(operations: List<Operation>): Boolean = operations.all { op ->
		listOf(OperationType.CROP, OperationType.ROTATE, OperationType.RESIZE).contains(op.operationType) ||
				(op is FilterOperation && op.filterType == ImageFilterType.NONE)
	}

	/**
	 * Always false in ML_BASED mode; in BASE mode it is true if any filter operation asks for
	 * ML_BASED_BINARIZATION.
	 */
	private fun hasMlBinarization(list: List<Operation>): Boolean {
		return if (type != ProcessorMode.ML_BASED) list.any { op ->
			op is FilterOperation && op.filterType == ImageFilterType.ML_BASED_BINARIZATION
		} else false
	}

	/**
	 * Abstract with a private constructor, so it serves only as a holder for these constants.
	 */
	abstract class ImageProcessorCodes private constructor() {
		companion object {
			const val CODE_0 = 0
			const val CODE_1 = 1
			const val CODE_2 = 2
			const val CODE_3 = 3
			const val CODE_4 = 4
			const val CODE_5 = 5
			const val CODE_6 = 6
			const val CODE_7 = 7
			const val CODE_8 = 8
			const val CODE_9 = 9
			const val CODE_10 = 10
			const val CODE_11 = 11
			const val CODE_12 = 12
			const val CODE_13 = 13
			const val CODE_14 = 14
			const val CODE_15 = 15
			const val CODE_16 = 16
			const val CODE_17 = 17
		}
	}
}
