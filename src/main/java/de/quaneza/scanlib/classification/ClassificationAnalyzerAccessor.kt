/*
 * Gives access to a ClassificationAnalyzer through one read-only property.
 */
package de.quaneza.scanlib.classification

interface ClassificationAnalyzerAccessor {
    val classificationAnalyzer: ClassificationAnalyzer
}
