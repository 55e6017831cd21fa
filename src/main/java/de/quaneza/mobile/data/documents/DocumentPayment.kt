/*
 * Checks that a document's payment data is OCR-read and payable.
 */
package de.quaneza.mobile.data.documents

fun DocumentItem.isOcrPayable(): Boolean {
  val paymentData = this.paymentData ?: return false
  return paymentData.isOCRed && paymentData.isPayable == true
}
