/*
 * Holds the image processor mode chosen through the nested builder, which starts at BASE and
 * copies its current mode into the built config.
 */
package io.gallero.sdk.process

class ImageProcessorConfig {
	val type: ImageFilterProcessor.ProcessorMode

	/**
	 * Both constructors are private, so build is the only way to obtain an instance.
	 */
	private constructor(builder: ImageProcessorConfigBuilder) : this(builder.type)

	private constructor(type: ImageFilterProcessor.ProcessorMode) {
		this.type = type
	}


	class ImageProcessorConfigBuilder {
		var type: ImageFilterProcessor.ProcessorMode = ImageFilterProcessor.ProcessorMode.BASE
			private set

		fun setType(type: ImageFilterProcessor.ProcessorMode): ImageProcessorConfigBuilder {
			this.type = type
			return this
		}

		fun build(): ImageProcessorConfig {
			return ImageProcessorConfig(this)
		}
	}
}
