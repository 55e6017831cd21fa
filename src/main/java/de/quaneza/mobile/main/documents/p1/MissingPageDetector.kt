/*
 * Flags OCR text that looks like one page of a multi-page document. The text is lowercased and
 * split on whitespace. For each word containing the page keyword, a window is cut with up to three
 * words before it and three after it. The label is MISSING_PAGE_TYPE when some window has a
 * revision word up to its first keyword word, or page numbers that imply more than one page;
 * otherwise it is null.
 */
package de.quaneza.mobile.main.documents.p1

import app.config.model.DocumentClassifier
import app.config.model.DocumentProcessingResult
import app.config.model.OcrResult
import kotlin.math.max
import kotlin.math.min

class MissingPageDetector : DocumentClassifier {
    override fun classify(ocrResult: OcrResult): DocumentProcessingResult {
        val normalizedText = ocrResult.detectedText.lowercase().trim()
        // Windows overlap when keyword words are close together, so a word can be checked in
        // several windows.
        val pageWindows = getPageWindows(normalizedText.split("\\s+".toRegex()), BEFORE_CONTEXT, AFTER_CONTEXT)
        val hasPageMarkers = pageWindows.isNotEmpty()
        val containsPageNumbers = hasPageMarkers && (hasRevisionMarker(pageWindows) || hasPageWindowLine(pageWindows))
        return if (containsPageNumbers) DocumentProcessingResult(MISSING_PAGE_TYPE)
        else DocumentProcessingResult(null)
    }

    /** Cuts a window of words around each word containing the page keyword. */
    private fun getPageWindows(words: List<String>, before: Int, after: Int): List<List<String>> =
        indicesOf(words, PAGE_KEYWORD).map { safeSubList(words, it - before, it + after) }.toList()

    /**
     * Matches any word that contains the keyword as a substring, not only exact matches, and keeps
     * their order.
     */
    private fun indicesOf(words: List<String>, keyword: String): List<Int> =
        words.mapIndexed { index, word -> if (word.contains(keyword)) index else -1 }
            .filter { it != -1 }

    private fun hasRevisionMarker(pageWindows: List<List<String>>) =
        pageWindows.map { window ->
            // Keeps the words up to and including the first one containing the page keyword
            var beforePageKeyword = true
            // Only this prefix is searched, so a revision word that follows the keyword does not
            // count.
            window.takeWhile {
                val include = beforePageKeyword
                beforePageKeyword = !it.contains(PAGE_KEYWORD)
                include
            }
        }
            .map { pageWindowPrefix -> pageWindowPrefix.any { REVISION_PATTERN.containsMatchIn(it) } }
            .any { it }

    private fun hasPageWindowLine(pageWindows: List<List<String>>) =
        pageWindows.any { hasPageNumberLine(it) }

    private fun hasPageNumberLine(pageWindow: List<String>): Boolean {
        // Splits each word again on "/" and the separator word. For example, the window
        // ["seite","1/3"] becomes ["seite","1","3"].
        val words = pageWindow.flatMap { it.split(SEPARATOR_PATTERN).filter { part -> !part.isBlank() } }
        val pageNumberIdx = words.indexOfFirst { it.contains(PAGE_KEYWORD) }
        // Growth in size shows that some token was split. In the example above, 3 parts come from
        // 2 words, so this is true.
        val inferredMultipleFromWindow = pageWindow.size < words.size
        var hasTotalPageCount = false
        var hasSinglePageIndicator = false

        for (i in pageNumberIdx until words.size) {
            val word = words[i]
            if (DIGIT_PATTERN.containsMatchIn(word)) {
                // Tokens that contain a digit but are not plain integers, such as "2." or "s.2",
                // parse to -1 and are ignored.
                val value = try {
                    word.toInt()
                } catch (e: NumberFormatException) {
                    -1
                }
                // Any number above one after the keyword counts as a page count. For example,
                // "seite 2 von 5" stops at "2".
                if (value > 1) {
                    hasTotalPageCount = true
                    break
                }

                if (value == 1) {
                    // Ones toggle the flag, so they cancel in pairs. "seite 1 von 1" splits to
                    // ["seite","1","1"], and the flag ends false.
                    hasSinglePageIndicator = !hasSinglePageIndicator
                }
            }
        }
        // A lone "1" counts only when no token was split. ["seite","1"] yields true, while "seite
        // 1/1" yields false.
        val hasMultiplePages = hasTotalPageCount || (hasSinglePageIndicator && !inferredMultipleFromWindow)
        return hasMultiplePages
    }

    /**
     * Clamps both ends, so windows near the start or end of the text are shorter instead of
     * throwing.
     */
    private fun <E> safeSubList(list: List<E>, fromIndex: Int, toIndex: Int): List<E> =
        list.subList(max(0, fromIndex), min(toIndex, list.size))

    companion object {
        const val MISSING_PAGE_TYPE = "missing_page"
        private const val PAGE_KEYWORD = "seite"
        private const val BEFORE_CONTEXT = 3
        private const val AFTER_CONTEXT = 4
        // Matches the "rück", "ruck" and "rueck" spellings.
        private val REVISION_PATTERN = "(r(ü|u|ue)ck)".toRegex()
        private val SEPARATOR_PATTERN = "(/|von)".toRegex()
        private val DIGIT_PATTERN = "[0-9]".toRegex()
    }
}
