package de.quaneza.mobile.data.util.logging

/**
 * Replaces every "/" by a "_"
 */
fun String.toUrlSafe(): String {
    return replace("/", "_")
}

/**
 * Returns all the indexes of [term] inside [text], ignoring case
 */
fun indexesOf(text: String?, term: String): List<Int> {
    // An empty term would match without advancing the index.
    if (text == null || term.isEmpty()) return emptyList()
    val indexes = mutableListOf<Int>()
    var index = 0
    while (index >= 0 && index < text.length) {
        index = text.indexOf(term, startIndex = index, ignoreCase = true)
        if (index != -1) {
            indexes.add(index)
            // Resuming after the match skips overlaps: "aaaa" with "aa" gives [0, 2].
            index += term.length
        }
    }
    return indexes
}

fun String.removeNewlines(): String {
    return replace("\n", "")
}
