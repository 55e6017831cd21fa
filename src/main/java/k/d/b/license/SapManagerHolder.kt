/*
 * Keeps one process-wide SapManager, which initialize builds and getInstance returns. The license
 * key comes from default shared preferences when that key is stored there, and from manifest
 * meta-data otherwise. It is passed to SapManager.install and may be null. Both public methods
 * lock the holder object, and getInstance throws until initialize has run.
 */
package k.d.b.license

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import io.gallero.sap.SapManager
import app.device.logging.LoggerFactory

/**
 * Holds and provides [SapManager] instance for the application
 */
object SapManagerHolder {

    /**
     * Stays null until initialize runs; each later initialize replaces it with a freshly installed
     * manager.
     */
    private var instance: SapManager? = null

    private fun createSapManager(context: Context): SapManager {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val sapManager = SapManager()

        var license: String? = null
        if (sharedPreferences.contains("GALLERO_SDK_LICENSE_KEY")) {
            // A stored key takes priority even if its value is empty, and the manifest is then not
            // read.
            license = sharedPreferences.getString("GALLERO_SDK_LICENSE_KEY", "")

        } else {
            var applicationInfo: ApplicationInfo? = null
            try {
                // A missing package is ignored, which leaves license null.
                applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            } catch (ignored: PackageManager.NameNotFoundException) {
            }

            val bundle = applicationInfo?.metaData

            if (bundle != null && bundle.containsKey("GALLERO_SDK_LICENSE_KEY")) {
                license = bundle.getString("GALLERO_SDK_LICENSE_KEY")
            }
        }
        LoggerFactory.getLogger().let { logger->
            logger.log("Gallero licensing", "Application ID: ${context.packageName}")
            // The license key itself is not written to the log
            logger.log("Gallero licensing", "License: ${if (license.isNullOrEmpty()) "not set" else "set"}")
        }

        sapManager.install(context, license)
        return sapManager
    }

    @JvmStatic
    @Synchronized
    @Throws(IllegalStateException::class)
    fun getInstance(): SapManager {
        return instance ?: throw IllegalStateException("Gallero SDK is not initialized. Please use GalleroSDKInitializer.class for the first SDK initialization.".toString())
    }

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        // Only the application context reaches createSapManager, even when an Activity is passed
        // in.
        val applicationContext = context.applicationContext
        instance = createSapManager(applicationContext)
    }
}
