package de.quaneza.mobile.widget

/**
 * Data class which represents [Chip] instances.
 * The _id_ field is used for the adapter's stable item ids.
 */
data class ChipItem(
    val id: String,
    val text: String,
    val isCloseEnabled: Boolean = false
) {

    /**
     * Gives the same text a data class would generate for these three properties.
     */
    override fun toString(): String {
        return "ChipItem(id=" + id + ", text=" + text + ", isCloseEnabled=" + isCloseEnabled + ")"
    }
}
