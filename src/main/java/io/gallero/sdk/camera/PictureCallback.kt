package io.gallero.sdk.camera

import android.graphics.PointF

/**
 * Both takePicture and takeSnapshot of GalleroCameraView deliver their result through this
 * interface.
 */
interface PictureCallback {
    /**
     * Will be called when a picture was taken.
     *
     * @param image                     The taken picture.
     * @param imageOrientation          The orientation of the taken picture.
     * @param finderRect                The finder area points of the taken picture.
     */
    fun onPictureTaken(
        image: ByteArray,
        imageOrientation: Int,
        finderRect: List<PointF>
    )
}
