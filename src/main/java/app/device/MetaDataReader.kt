/*
 * Reads a string value for the given key from this app's manifest meta-data.
 */
package app.device

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import app.device.logging.LoggerFactory

object MetaDataReader {
    fun getMetaDataString(context: Context, key: String): String? {
        var ai: ApplicationInfo? = null
        try {
            ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            LoggerFactory.getLogger().logException(e)
        }

        // Falls back to an empty string when the package lookup fails (logged), there is no
        // meta-data bundle, or the key is absent or not a string, so null is never returned.
        var keyString = ""
        if (ai != null && ai.metaData != null && ai.metaData.getString(key) != null) {
            keyString = ai.metaData.getString(key) ?: ""
        }
        return keyString
    }
}
