/*
 * Holds a scan's full text, overall confidence, validation outcome, and boxes for each character
 * and word.
 */
package io.gallero.generictext

data class NativeTextRecognitionResult(
    val rawString: String,
    val confidenceValue: Double,
    val validationSuccessful: Boolean,
    val listOfCharacters: List<NativeTextCharacterBox>,
    val listOfWords: List<NativeTextWordBox>
)
