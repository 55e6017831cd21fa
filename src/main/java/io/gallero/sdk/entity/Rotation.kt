package io.gallero.sdk.entity

/**
 * Types of possible rotations that can be applied on a document/image.
 */
@Suppress("EnumEntryName")
enum class Rotation (val degrees: Int){
    /**
     * Image shall not be rotated.
     */
    ROTATION_0(0),

    /**
     * Image shall be rotated 90 degrees.
     */
    ROTATION_90(90),

    /**
     * Image shall be rotated 180 degrees.
     */
    ROTATION_180(180),

    /**
     * Image shall be rotated 270 degrees.
     */
    ROTATION_270(270),

    /**
     * Image shall be rotated 360 degrees.
     */
    ROTATION_360(360);

    companion object {
        @JvmStatic
        fun fromDegrees(degrees:Int):Rotation {
            // Only the listed values are accepted; for example, 450 or -90 throws.
            return values().find { degrees == it.degrees } ?: throw IllegalStateException("no rottation type for: $degrees")
        }
        @JvmStatic
        fun nextRotation(type: Rotation):Rotation =
            when (type) {
                Rotation.ROTATION_0 -> Rotation.ROTATION_90
                Rotation.ROTATION_90 -> Rotation.ROTATION_180
                Rotation.ROTATION_180 -> Rotation.ROTATION_270
                Rotation.ROTATION_270 -> Rotation.ROTATION_360
                // A 360 state steps to 90, not to 0, so repeated calls cycle through 90, 180, 270
                // and 360.
                Rotation.ROTATION_360 -> Rotation.ROTATION_90
            }

    }
}
