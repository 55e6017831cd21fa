/*
 * Matches benefit categories against a list of search terms and keeps only categories with at
 * least one matching item. matchItem passes each item of a category to searchItem, which checks
 * every term against the item's title and coverage using indexesOf. Results nest as
 * CategoryResult, then ItemResult, then TermMatch, and all of them are Serializable.
 */
package de.quaneza.mobile.data.profile.benefits

import de.quaneza.mobile.data.tariff.BenefitCategory
import de.quaneza.mobile.data.tariff.BenefitItem
import de.quaneza.mobile.data.util.logging.indexesOf
import de.quaneza.mobile.search.SearchProvider
import de.quaneza.mobile.search.SynonymExpander
import java.io.Serializable

class BenefitSearch(
  getItemsUseCase: BenefitsFetcher,
  termsMapper: SynonymExpander
) : SearchProvider<BenefitCategory, BenefitSearch.CategoryResult>(
  getItemsUseCase, termsMapper
) {

  /**
   * Returns null instead of an empty result, so a category without hits is dropped; a category
   * with three items of which one matches yields one ItemResult.
   */
  override fun matchItem(searchTerms: List<String>, item: BenefitCategory): CategoryResult? {
    val itemResults = item.data
      .mapNotNull { benefitItem ->
        val matches = searchItem(benefitItem, searchTerms)
        if (matches.isNotEmpty()) ItemResult(benefitItem, matches) else null
      }
    return if (itemResults.isNotEmpty()) CategoryResult(item, itemResults) else null
  }

  private fun searchItem(item: BenefitItem, searchTerms: List<String>): List<TermMatch> {
    val matches = ArrayList<TermMatch>()
    for (searchTerm in searchTerms) {
      val titleMatches = indexesOf(item.title, searchTerm)
      val coverageMatches = indexesOf(item.coverage, searchTerm)
      // Terms without hits leave no TermMatch, and the kept matches follow the order of
      // searchTerms.
      if (titleMatches.isNotEmpty() || coverageMatches.isNotEmpty()) {
        matches.add(TermMatch(searchTerm, titleMatches, coverageMatches))
      }
    }
    return matches
  }

  class CategoryResult(
    val category: BenefitCategory,
    val results: List<ItemResult>
  ) : Serializable

  class ItemResult(val item: BenefitItem, val matches: List<TermMatch>) : Serializable
  class TermMatch(val term: String, val titleMatchesStart: List<Int>, val coverageMatchesStart: List<Int>) : Serializable
}
