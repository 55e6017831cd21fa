/*
 * Image formats for page files, each with its dot-prefixed extension.
 */
package io.gallero.sdk.persistence

enum class PageImageFormat(val formatExtension: String) {
    JPG(".jpg"),
    PNG(".png");
}
