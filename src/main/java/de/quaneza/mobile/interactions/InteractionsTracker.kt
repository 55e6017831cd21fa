/*
 * Holds the count and time that InteractionsInteractor reads and writes through.
 */
package de.quaneza.mobile.interactions

interface InteractionsTracker {
    var count: Int
    var time: Long
}
