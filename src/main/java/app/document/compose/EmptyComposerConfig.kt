/*
 * Config with no settings, so PdfComposer sizes pages from images.
 */
package app.document.compose

class EmptyComposerConfig : ComposerConfig {}
