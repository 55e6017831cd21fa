/*
 * Keeps bitmaps by string key in an LRU cache capped at a quarter of the app's memory class, e.g.
 * a 128 MB class gives 32 MiB, weighing each entry by its pixel bytes.
 */
package app.bitmap

import android.app.ActivityManager
import android.graphics.Bitmap
import android.util.LruCache

class BitmapCache(activityManager: ActivityManager) : LruCache<String, Bitmap>(activityManager.memoryClass * 1024 * 1024 / cacheFraction) {

    public override fun sizeOf(key: String?, bitmap: Bitmap): Int {
        return bitmap.rowBytes * bitmap.height
    }

    companion object {
        private const val cacheFraction = 4
    }
}
