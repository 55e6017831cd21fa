package app.tiffwriter.options

/**
 * The constructor is private so that only the factories build fields. Each factory sets exactly
 * the value slot that matches type and leaves the other two null.
 */
class TiffUserField private constructor(
        val name: String,
        val tag: Int,
        val type: UserFieldType,
        val intValue: Int?,
        val doubleValue: Double?,
        val stringValue: String?) {

    /**
     * In every factory the value comes first, before name and tag, unlike the constructor order.
     */
    companion object {

        /**
         * Creates a user-defined field from an string field.
         *
         * @param value an string value of this field
         * @param fieldName an user-defined name of this field
         * @param fieldTag an user-defined tag of this field
         *
         * @return created user-defined TIFF field object
         */
        @JvmStatic
        fun ofString(value: String, fieldName: String, fieldTag: Int) = TiffUserField(fieldName, fieldTag, UserFieldType.String, null, null, value)

        /**
         * Creates a user-defined field from an integer field.
         *
         * @param value an integer value of this field
         * @param fieldName an user-defined name of this field
         * @param fieldTag an user-defined tag of this field
         *
         * @return created user-defined TIFF field object
         */
        @JvmStatic
        fun ofInt(value: Int, fieldName: String, fieldTag: Int) = TiffUserField(fieldName, fieldTag, UserFieldType.NumericInteger, value, null, null)

        /**
         * Creates a user-defined field from an double field.
         *
         * @param value an double value of this field
         * @param fieldName an user-defined name of this field
         * @param fieldTag an user-defined tag of this field
         *
         * @return created user-defined TIFF field object
         */
        @JvmStatic
        fun ofDouble(value: Double, fieldName: String, fieldTag: Int) = TiffUserField(fieldName, fieldTag, UserFieldType.NumericDouble, null, value, null)
    }
}
