package app.device.logging

/**
 * Holds the logger that the SDK's classes log through; SdkInitializer sets it, and until then
 * nothing is logged.
 */
object LoggerFactory {
    @Volatile
    private var logger: Logger = NoOpLogger()

    @JvmStatic
    fun getLogger(): Logger = logger

    @JvmStatic
    fun setLogger(logger: Logger) {
        this.logger = logger
    }
}
