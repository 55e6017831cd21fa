/*
 * Turns a query into every phrase variant made by pairing tokens with known synonyms. expand trims
 * and lowercases the query, splits it on single spaces, and uses a queue to grow a trie one token
 * per level. collectWords then joins each root-to-leaf path into a space-separated phrase. For "10
 * euro" the root gets the child "10", which gets the children "euro" and "€", giving "10 euro" and
 * "10 €".
 */
package de.quaneza.mobile.search

import java.util.LinkedList
import java.util.Queue

class SynonymExpander {
    private companion object {
        /**
         * Counts synonym children added across all nodes in one expand call, not distinct tokens.
         */
        const val MAX_EXPANSIONS = 5
    }

    private val synonyms = lazy {
        mapOf(
            "euro" to "€",
            "€" to "euro",
        )
    }

    private class TrieNode(
        val word: String,
        val children: MutableMap<String, TrieNode> = mutableMapOf()
    )

    // Adds every phrase from this node down to a leaf to the list.
    private fun collectWords(node: TrieNode, builder: StringBuilder, list: MutableList<String>) {
        builder.append(node.word)
        if (node.children.isEmpty()) {
            val str = builder.toString()
            list.add(str)
        } else {
            if (builder.isNotEmpty()) {
                builder.append(" ")
            }
            node.children.values.forEach {
                collectWords(it, StringBuilder(builder), list)
            }
        }
    }

    private fun getSynonyms(): Map<String, String> {
        return synonyms.value
    }

    // Builds a trie of the tokens, branching on known synonyms, and returns all phrase variants.
    fun expand(term: String): List<String> {
        val terms = term.trim().lowercase()
        if (terms.isEmpty()) {
            return emptyList()
        }

        val tokens = terms.split(" ")

        val words = TrieNode("")
        val queue: Queue<TrieNode> = LinkedList()
        queue.add(words)

        var count = 0

        (tokens).forEach { token ->
            for (i in queue.size downTo 1) {
                // queue.size is read once per token, so only the previous level's nodes are
                // removed; the children queued below wait for the next token.
                val head = queue.remove()
                if (token !in head.children) {
                    head.children[token] = TrieNode(token)
                }

                if (token in getSynonyms() && (count < MAX_EXPANSIONS)) {
                    val synonym = getSynonyms()[token]!!
                    head.children[synonym] = TrieNode(synonym)
                    count++
                }

                head.children.values.forEach {
                    queue.add(it)
                }
            }
        }

        val list = mutableListOf<String>()
        collectWords(words, StringBuilder(), list)

        return list
    }
}
