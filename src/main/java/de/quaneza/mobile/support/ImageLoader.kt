package de.quaneza.mobile.support

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import de.quaneza.mobile.cache.ApiClient

/**
 * Loads images from the server into views (Picasso, through the app's signed-in HTTP client once [setup] ran)
 * and draws bitmaps and backgrounds from resources.
 */
object ImageLoader {

    private var picasso: Picasso? = null

    /**
     * Image requests go through the client of [apiClient], so they carry the user's authorisation.
     */
    @JvmStatic
    fun setup(context: Context, apiClient: ApiClient) {
        picasso?.shutdown()
        picasso = Picasso.Builder(context.applicationContext)
            .downloader(OkHttp3Downloader(apiClient.buildClient()))
            .build()
    }

    private fun picasso(context: Context): Picasso =
        picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }

    /**
     * Shows the image at [url]; an empty url leaves the view empty.
     */
    @JvmStatic
    fun loadImage(imageView: ImageView, url: String?) {
        picasso(imageView.context).load(url?.takeIf { it.isNotBlank() }).into(imageView)
    }

    /**
     * Shows [placeholderResId] until the image at [url] is loaded, and in its place when there is none or it
     * fails.
     */
    @JvmStatic
    fun loadImage(imageView: ImageView, @DrawableRes placeholderResId: Int, url: String?) {
        picasso(imageView.context)
            .load(url?.takeIf { it.isNotBlank() })
            .placeholder(placeholderResId)
            .error(placeholderResId)
            .into(imageView)
    }

    @JvmStatic
    fun load(imageView: ImageView, @DrawableRes placeholderResId: Int, imageUrl: String?) =
        loadImage(imageView, placeholderResId, imageUrl)

    /**
     * Cancels a pending load into the view and clears its image.
     */
    @JvmStatic
    fun clear(imageView: ImageView) {
        picasso(imageView.context).cancelRequest(imageView)
        imageView.setImageDrawable(null)
    }

    /**
     * A diagonal gradient from [primaryColor] (top left) to [secondaryColor] (bottom right).
     */
    @JvmStatic
    fun createGradient(@ColorInt primaryColor: Int, @ColorInt secondaryColor: Int): Drawable =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(primaryColor, secondaryColor))

    /**
     * Draws the drawable (bitmap or vector) into a bitmap of [width] x [height] pixels.
     */
    @JvmStatic
    fun loadBitmap(context: Context, @DrawableRes drawableRes: Int, width: Int, height: Int): Bitmap {
        val drawable = requireNotNull(ContextCompat.getDrawable(context, drawableRes)) { "No drawable $drawableRes" }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * The bitmap scaled down to fit the width of the activity's display (keeping its aspect ratio); a
     * bitmap that fits is returned as it is.
     */
    @JvmStatic
    fun toDisplayBitmap(activity: Activity?, bitmap: Bitmap): Bitmap {
        val maxWidth = activity?.resources?.displayMetrics?.widthPixels ?: return bitmap
        if (maxWidth <= 0 || bitmap.width <= maxWidth) return bitmap
        val height = (bitmap.height.toLong() * maxWidth / bitmap.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, maxWidth, height, true)
    }
}

/**
 * Shows the image at [url] in this view.
 */
fun ImageView.load(url: String?) = ImageLoader.loadImage(this, url)
