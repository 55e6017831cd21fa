/*
 * Decides whether one timeline entry matches a list of search terms and records where. Each term
 * is checked on its own: start positions are collected from the title and the description, and
 * fields that are not displayed are checked as well. These are the formatted address, the contact
 * phone and email, and the texts of medications, treatments, documents and diagnoses. Only terms
 * that hit somewhere are kept, and an entry with no hit at all yields null. The address check
 * relies on the injected AddressFormatter to turn an Address into searchable text.
 */
package de.quaneza.mobile.data.timeline

import de.quaneza.mobile.search.SearchProvider
import de.quaneza.mobile.search.SynonymExpander
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.common.Contact
import de.quaneza.mobile.data.documents.Document
import de.quaneza.mobile.data.util.logging.indexesOf
import java.io.Serializable

class TimelineSearch(
    getItemsUseCase: TimelineLoader,
    termsMapper: SynonymExpander,
    private val addressFormatter: AddressFormatter
) : SearchProvider<TimelineEntry, TimelineSearch.SearchResult>(getItemsUseCase, termsMapper) {

    /**
     * Pairs the entry with one TermMatches per term that hit; when built by matchItem, matches is
     * never empty.
     */
    class SearchResult(
        val event: TimelineEntry,
        val matches: List<TermMatches>
    ) : Serializable

    /**
     * The two position lists give where a term starts in the visible title and description.
     * matchesHiddenFields true means a hit outside that text, so both lists may be empty and it
     * still counts as a match.
     */
    class TermMatches(
        val term: String,
        val titleMatchesStart: List<Int>,
        val descMatchesStart: List<Int>,
        val matchesHiddenFields: Boolean = false
    ) : Serializable

    override fun matchItem(searchTerms: List<String>, item: TimelineEntry): SearchResult? {
        val termMatches = mutableListOf<TermMatches>()

        // With terms ["ibu", "xyz"], where only "ibu" occurs and only at title index 0, the result
        // holds one TermMatches("ibu", [0], [], false) and "xyz" leaves no trace.
        for (term in searchTerms) {
            val titleMatchesStart: MutableList<Int> = mutableListOf()
            val descMatchesStart: MutableList<Int> = mutableListOf()
            titleMatchesStart.addAll(indexesOf(item.title, term))
            descMatchesStart.addAll(indexesOf(item.description, term))

            // Fields that are searched but not shown as title or description
            val matchesHiddenFields = matchesAddress(item.addressValue, term) ||
                    matchesContact(item.contact, term) ||
                    item.medications.anyMatches { matchesMedication(it, term) } ||
                    item.treatments.anyMatches { matchesTreatment(it, term) } ||
                    item.documents.anyMatches { matchesDocument(it, term) } ||
                    item.diagnoses.anyMatches { matchesDiagnose(it, term) }


            if (titleMatchesStart.isNotEmpty() ||
                descMatchesStart.isNotEmpty() ||
                matchesHiddenFields
            ) {

                @Suppress("RemoveRedundantQualifierName")
                val termMatch = TermMatches(
                    term = term,
                    titleMatchesStart = titleMatchesStart,
                    descMatchesStart = descMatchesStart,
                    matchesHiddenFields = matchesHiddenFields
                )

                termMatches.add(termMatch)
            }
        }

        // Null marks the entry as not matching; an empty searchTerms list also ends here.
        return if (termMatches.isNotEmpty()) {
            SearchResult(item, termMatches)
        } else {
            null
        }
    }

    /**
     * Delegates to any, so an empty medication, treatment, document or diagnosis list gives false.
     */
    private fun <T> List<T>.anyMatches(predicate: (T) -> Boolean): Boolean =
        any(predicate)

    private fun matchesMedication(medication: Medication, term: String): Boolean =
        indexesOf(medication.title, term).isNotEmpty() || indexesOf(medication.link, term).isNotEmpty()

    private fun matchesDocument(document: Document, term: String): Boolean =
        indexesOf(document.name, term).isNotEmpty() || indexesOf(document.description, term).isNotEmpty()

    private fun matchesDiagnose(diagnose: Diagnose, term: String): Boolean =
        indexesOf(diagnose.description, term).isNotEmpty()

    /**
     * The address is searched in the form produced by addressFormatter, so a change to that format
     * changes which terms hit.
     */
    private fun matchesAddress(address: Address?, term: String): Boolean =
        address != null && indexesOf(addressFormatter.formatFullAddress(address), term).isNotEmpty()

    private fun matchesTreatment(treatment: Treatment, term: String): Boolean =
        indexesOf(treatment.title, term).isNotEmpty() || indexesOf(treatment.description, term).isNotEmpty()

    /**
     * A null contact short-circuits to false before phone or email are read.
     */
    private fun matchesContact(contact: Contact?, term: String): Boolean =
        contact != null && (
                indexesOf(contact.phone, term).isNotEmpty() ||
                        indexesOf(contact.email, term).isNotEmpty()
                )
}
