package de.quaneza.mobile.deeplinks.util

/**
 * Takes elements while the predicate holds, including the first element that fails it.
 */
inline fun <T> List<T>.takeWhileInclusive(predicate: (T) -> Boolean): List<T> {
    val result = ArrayList<T>()
    var shouldAdd = true
    // The predicate also runs on the element after the first failing one, before the loop breaks.
    // For example, [1, 2, 5, 3] with "< 3" returns [1, 2, 5] but still evaluates 3. An empty list
    // returns an empty list.
    for (item in this) {
        val matches = predicate(item)
        if (shouldAdd) {
            result.add(item)
        } else {
            break
        }
        shouldAdd = matches
    }
    return result
}
