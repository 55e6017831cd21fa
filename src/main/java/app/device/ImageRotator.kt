/*
 * Rotates an image buffer holding one byte per pixel, row by row, by 90, 180 or 270 degrees; any
 * other rotation returns the input array unchanged. Only the first imageWidth*imageHeight bytes
 * are read, and after 90 or 270 the output rows are imageHeight bytes long.
 */
package app.device

object ImageRotator {
    private fun rotateBytes180(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val out = ByteArray(imageWidth * imageHeight)
        val length = imageWidth * imageHeight
        var i = 0
        var j = length - 1
        while (i < length) {
            out[j] = data[i]
            ++i
            --j
        }
        return out
    }

    /**
     * Same read order as rotateBytes90 but filling from the end, so the rows [a b][c d] become [b
     * d][a c].
     */
    private fun rotateBytes270(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val out = ByteArray(imageWidth * imageHeight)
        var count = imageWidth * imageHeight - 1
        for (i in 0 until imageWidth) {
            for (j in imageHeight - 1 downTo 0) {
                out[count--] = data[j * imageWidth + i]
            }
        }
        return out
    }

    /**
     * Reads each source column from bottom to top and writes sequentially, a clockwise turn: the
     * 2x2 rows [a b][c d] become [c a][d b].
     */
    private fun rotateBytes90(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val out = ByteArray(imageWidth * imageHeight)
        var count = 0
        for (i in 0 until imageWidth) {
            for (j in imageHeight - 1 downTo 0) {
                out[count++] = data[j * imageWidth + i]
            }
        }
        return out
    }


    fun rotate(cameraRotation: Int, data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        var data = data
        when (cameraRotation) {
            90 -> data = rotateBytes90(data, imageWidth, imageHeight)
            180 -> data = rotateBytes180(data, imageWidth, imageHeight)
            270 -> data = rotateBytes270(data, imageWidth, imageHeight)
            else -> {
            }
        }
        return data
    }
}
