/*
 * Names each bundled asset by its file or folder name in the assets. isFolder marks types whose
 * content is a directory of files. isOcrBlob is set only for PDF_FONT and MRZ_TRAINEDDATA.
 */
package app.blob

enum class BlobType(val fileName: String, val isFolder: Boolean = false, val isOcrBlob: Boolean = false) {
    OCR_BLOBS("tessdata", true),
    PDF_FONT("pdf.ttf", isOcrBlob = true),
    BANKS_DATA("banks.csv"),
    MRZ_TRAINEDDATA("ocrb.traineddata", isOcrBlob = true),
    MRZ_CASCADE("mrz.xml"),
    BLUR_ESTIMATOR_MODEL("blur_estimator_model.tflite"),
    FILTER_PREDICTION_MODEL("FilterPrediction.tflite"),
    CHEQUE_DIGIT_RECOGNITION_MODEL("ChequeDigitRecognizerModel.tflite"),
    DC_FORM_MODELS("dc_forms_models", true),
    DOC_DETECTOR_MODEL("DocumentDetectorModel.tflite"),
    IMAGE_PROCESSOR_MODELS("image_processor_models", true),
    IDCARD_SCANNER_MODELS("idcard_scanner_models", true),
    GENERIC_TEXT_RECOGNIZER_MODELS("generic_text_recognizer_models", true),
    BARCODE_DETECTION_MODEL("barcode_detector.tflite"),
    BARCODE_BINARIZATION_MODEL("barcode_binarization.tflite")
}
