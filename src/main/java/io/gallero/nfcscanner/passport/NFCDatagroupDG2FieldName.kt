package io.gallero.nfcscanner.passport

/**
 * Fields of a passport chip's data group 2 (the facial image record).
 */
enum class NFCDatagroupDG2FieldName {
    Unknown, NumberOfImages, Version, LengthOfRecord, NumberOfFacialImages, FacialRecordDataLength,
    NumberOfFeaturePoints, Gender, EyeColor, HairColor, FeatureMask, Expression, PoseAngle, PoseAngleUncertainty,
    FaceImageType, ImageDataType, ImageWidth, ImageHeight, ImageColorspace, SourceType, DeviceType, Quality
}
