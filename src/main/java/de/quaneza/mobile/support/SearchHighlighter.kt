/*
 * Colours query words inside a text with one colour. highlightMatches splits the query on single
 * spaces. For each word, it marks the first case-insensitive occurrence whose range has not
 * already been used, so a repeated word moves on to a later occurrence, and a word with no unused
 * match is skipped. highlightIndexes instead colours given start positions over the length of one
 * term.
 */
package de.quaneza.mobile.support

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Range
import androidx.annotation.ColorInt

class SearchHighlighter(@ColorInt val activeColor: Int) {

    private fun findMatch(full: String, term: String, startIndex: Int): Range<Int> {
        val matchIndex = full.indexOf(term, startIndex, ignoreCase = true)
        // The upper bound is exclusive; -1,-1 means no match.
        return if (matchIndex < 0) Range(-1, -1) else Range(matchIndex, matchIndex + term.length)
    }

    // Finds the first occurrence of the term that has not been highlighted yet
    private fun findUniqueMatch(full: String, term: String, seen: MutableSet<Range<Int>>): Range<Int> {
        var range = findMatch(full, term, 0)
        while (true) {
            // For example, text "a b a" with query "a a": the first term takes 0..1; the second
            // finds 0..1 already in seen, searches again from 1 and gets 4..5. An empty term, from
            // doubled spaces, yields a zero-length range.
            if (range.lower == -1 || seen.add(range)) {
                break
            }
            range = findMatch(full, term, range.lower + 1)
        }

        return range
    }

    fun <T: Comparable<in T>> getLowerBound(range: Range<T>): T =  range.lower

    fun <T: Comparable<in T>> getUpperBound(range: Range<T>): T =  range.upper

    fun highlightMatches(query: String, full: String): Spannable {
        val spannableString = SpannableString(full)
        val terms = query.split(" ")
        val seen = mutableSetOf<Range<Int>>()

        for (term in terms) {
            val range = findUniqueMatch(full, term, seen)
            val startIndex = getLowerBound(range)
            val endIndex = getUpperBound(range)
            if (startIndex >= 0 && endIndex >= 0) {
                spannableString.setSpan(ForegroundColorSpan(activeColor), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
        return spannableString
    }

    fun highlightIndexes(spannable: SpannableString, startIndexes: List<Int>, termToHighlight: String) {
        startIndexes.forEach { startIndex ->
            spannable.setSpan(ForegroundColorSpan(activeColor), startIndex,
                startIndex + termToHighlight.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }
}
