package io.gallero.sdk.barcode.entity

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import io.gallero.barcodescanner.model.BarCodeFormattedResult
import kotlin.jvm.JvmOverloads
import kotlinx.android.parcel.Parcelize

/**
 * A barcode that was recognized by the Barcode scanner.
 */
class BarcodeItem : Parcelable {

  /**
   * The text representation of the barcode content.
   */
  val text: String

  /**
   * The raw bytes representation of the barcode content.
   */
  val rawBytes: ByteArray

  /**
   * The raw number of data bits in the code.
   */
  @Deprecated("Always returns the [rawBytes] * 8 for now")
  val numBits: Int

  /**
   * An array of barcode corner points.
   */
  var resultPoints: Array<ResultPoint?>?
    internal set

  /**
   * An optional image where the barcode was found or null if not available.
   */
  var image: Bitmap? = null
    internal set

  /**
   * The [BarcodeFormat] representation of the barcode.
   */
  val barcodeFormat: BarcodeFormat

  /**
   * The [BarCodeFormattedResult] representation of the barcode or null if not available.
   */
  val formattedResult: BarCodeFormattedResult?

  /**
   * The [BarcodeFormattedData] a parsed and enriched formatted representation of the barcode or null if not available.
   */
  val formattedData: BarcodeFormattedData?

  /**
   * Creates a copy of the given [BarcodeItem] with the given [BarcodeFormattedData].
   */
  constructor(item: BarcodeItem, formattedData: BarcodeFormattedData? = null) : this(item.text, item.rawBytes,
      item.numBits, item.resultPoints, item.barcodeFormat, item.formattedResult, formattedData, item.image)

  /**
   * Creates a [BarcodeItem] instance from the given barcode format [BarCodeFormattedResult].
   */
  constructor(text: String, rawBytes: ByteArray, numBits: Int, resultPoints: Array<ResultPoint?>? = null, barcodeFormat: BarcodeFormat, formattedResult: BarCodeFormattedResult? = null, formattedData: BarcodeFormattedData? = null) {
    // When built through this constructor, image stays null.
    this.text = text
    this.rawBytes = rawBytes
    this.numBits = numBits
    this.resultPoints = resultPoints
    this.barcodeFormat = barcodeFormat
    this.formattedResult = formattedResult
    this.formattedData = formattedData
  }

  /**
   * Creates a [BarcodeItem] instance with the given [Bitmap] it was found in.
   */
  constructor(text: String, rawBytes: ByteArray, numBits: Int, resultPoints: Array<ResultPoint?>? = null, barcodeFormat: BarcodeFormat, barcodeDocumentFormat: BarCodeFormattedResult? = null, formattedData: BarcodeFormattedData? = null, image: Bitmap? = null) : this(text, rawBytes, numBits, resultPoints, barcodeFormat, barcodeDocumentFormat, formattedData) {
    // The image is assigned after delegation because the delegated constructor has no image
    // parameter.
    this.image = image
  }

  /**
   * Creates a [BarcodeItem] instance from the given barcode found inside the given [Bitmap].
   * The number of data bits is derived from the raw bytes.
   */
  @JvmOverloads
  constructor(text: String, rawBytes: ByteArray, resultPoints: Array<ResultPoint?>?, format: BarcodeFormat, documentFormat: BarCodeFormattedResult? = null, formattedData: BarcodeFormattedData? = null, image: Bitmap? = null) : this(text, rawBytes, rawBytes.size * 8, resultPoints, format, documentFormat, formattedData, image)

  /**
   * Appends a given array of new result points to this barcode item.
   */
  internal fun appendResultPoints(newPoints: Array<ResultPoint?>?) {
    // With no stored points, the given array is kept as it is, even if it is null or empty.
    if (this.resultPoints == null) {
      this.resultPoints = newPoints
    } else if (newPoints != null && newPoints.isNotEmpty()) {
      // Otherwise the old points come first and the new ones follow: 4 + 3 gives 7. A null or
      // empty newPoints leaves the current array unchanged.
      val mergePoints = arrayOfNulls<ResultPoint>(this.resultPoints!!.size + newPoints.size)
      System.arraycopy(this.resultPoints!!, 0, mergePoints, 0, this.resultPoints!!.size)
      System.arraycopy(newPoints, 0, mergePoints, this.resultPoints!!.size, newPoints.size)
      this.resultPoints = mergePoints
    }

  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The layout is text, bytes, numBits, the points block, the format name, formattedResult, then
   * the formattedData block. CREATOR reads in the same order. The image is not written, so a
   * parceled item arrives without it.
   */
  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(this.text)
    out.writeByteArray(this.rawBytes)
    out.writeInt(this.numBits)
    if (this.resultPoints != null) {
      // This presence flag keeps a null array distinct from an empty one.
      out.writeInt(1)
      var n = this.resultPoints!!.size
      out.writeInt(n)
      for (i in 0 until n) {
        if (this.resultPoints!![i] != null) {
          // A per-element flag keeps null entries at their index.
          out.writeInt(1)
          this.resultPoints!![i]!!.writeToParcel(out, 0)
        } else {
          out.writeInt(0)
        }
      }
    } else {
      out.writeInt(0)
    }

    // The enum is written by name, so the reading side needs a constant with the same name.
    out.writeString(this.barcodeFormat.name)
    out.writeParcelable(this.formattedResult, flags)
    if (this.formattedData != null) {
      out.writeInt(1)
      this.formattedData!!.writeToParcel(out, 0)
    } else {
      out.writeInt(0)
    }

  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<BarcodeItem> = object : Parcelable.Creator<BarcodeItem> {
      override fun createFromParcel(inp: Parcel): BarcodeItem {
        val text = inp.readString()!!
        val raw = inp.createByteArray()!!
        val numBits = inp.readInt()
        val resultPoints: Array<ResultPoint?>?
        if (inp.readInt() != 0) {
          val n = inp.readInt()
          resultPoints = arrayOfNulls(n)

          for (i in 0 until n) {
            resultPoints[i] = if (inp.readInt() != 0)
              ResultPoint.CREATOR.createFromParcel(inp)
            else
              null
          }
        } else {
          resultPoints = null
        }

        // valueOf throws IllegalArgumentException for a name with no matching constant.
        val format = BarcodeFormat.valueOf(inp.readString()!!)
        // The class loader of BarcodeItem is passed so the type of formattedResult can be
        // resolved.
        val formattedResult: BarCodeFormattedResult? = inp.readParcelable(BarcodeItem::class.java.classLoader)
        val formattedData: BarcodeFormattedData? = if (inp.readInt() != 0) {
          BarcodeFormattedData.CREATOR.createFromParcel(inp)
        } else null
        // The numBits value read from the parcel is passed through as it is, not derived from the
        // raw bytes again.
        return BarcodeItem(text, raw, numBits, resultPoints, format, formattedResult, formattedData)
      }

      override fun newArray(size: Int): Array<BarcodeItem?> = arrayOfNulls(size)
    }
  }

}
