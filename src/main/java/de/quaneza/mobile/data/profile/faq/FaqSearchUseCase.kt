/*
 * Plugs FAQ entries into the generic search. For each entry it records where every search term
 * starts in the question and in the answer, and it yields a result only when at least one term
 * occurs.
 */
package de.quaneza.mobile.data.profile.faq

import de.quaneza.mobile.search.SearchProvider
import de.quaneza.mobile.search.SynonymExpander
import de.quaneza.mobile.data.profile.faq.FaqGateway.FaqItem
import de.quaneza.mobile.data.util.logging.indexesOf
import java.io.Serializable

class FaqSearchUseCase(
    getItemsUseCase: GetFaqItemsUseCase,
    termsMapper: SynonymExpander
) : SearchProvider<FaqItem, FaqSearchUseCase.FaqSearchResult>(getItemsUseCase, termsMapper) {

    /**
     * A term found in neither text is dropped, so the returned list holds only terms with at least
     * one start position.
     */
    private fun matchTerms(item: FaqItem, terms: List<String>): List<TermMatches> {
        val result = ArrayList<TermMatches>()
        for (term in terms) {
            val questionStarts = indexesOf(item.question, term)
            val answerStarts = indexesOf(item.answer, term)

            if (questionStarts.isNotEmpty() || answerStarts.isNotEmpty()) {
                result.add(TermMatches(term, questionStarts, answerStarts))
            }
        }

        return result
    }

    /**
     * Example: for terms [a, b] where only b occurs, and only in the answer, the result holds one
     * TermMatches for b. If no term occurs, the result is null and the entry is left out.
     */
    override fun matchItem(searchTerms: List<String>, item: FaqItem): FaqSearchResult? {
        val matches = matchTerms(item, searchTerms)
        return if (matches.isNotEmpty()) FaqSearchResult(item, matches) else null
    }

    class FaqSearchResult(val item: FaqItem, val result: List<TermMatches>) : Serializable

    class TermMatches(
        val term: String,
        val questionMatchesStart: List<Int>,
        val answerMatchesStart: List<Int>
    ) : Serializable
}
