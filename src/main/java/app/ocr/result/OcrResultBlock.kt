/*
 * Describes one recognized paragraph, line or word with its text, two bounding boxes and a
 * confidence value.
 */
package app.ocr.result

import android.graphics.Rect
import android.graphics.RectF

data class OcrResultBlock(
    val text: String,
    val boundingBox: RectF,
    val boundingBoxWithImageSize: Rect,
    val confidenceValue: Float,
    val blockType: BlockType
) {
    enum class BlockType {
        PARAGRAPH,
        LINE,
        WORD
    }
}
