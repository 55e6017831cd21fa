/*
 * Marker type for settings handed to a document composer.
 */
package app.document.compose

interface ComposerConfig {}
