/*
 * Kinds of user field value, each with the numeric id the native lookup uses.
 */
package app.tiffwriter.options

enum class UserFieldType(val id: Int) {
    NumericInteger(0),
    NumericDouble(1),
    String(2)
}
