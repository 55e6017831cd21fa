package de.quaneza.mobile.dates

/**
 * Class to retrieve texts for today and yesterday.
 */
interface DayTexts {
    /**
     * Today string.
     */
    val today: String

    /**
     * Yesterday string.
     */
    val yesterday: String
}
