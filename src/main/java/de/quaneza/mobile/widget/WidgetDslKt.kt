/*
 * Runs an init lambda on a new PopupMenuBuilder, and build also calls that builder's build.
 */
package de.quaneza.mobile.widget

inline fun build(init: PopupMenuBuilder.() -> Unit): ChatPopupMenu = create(init).build()

inline fun create(init: PopupMenuBuilder.() -> Unit): PopupMenuBuilder {
    val builder = PopupMenuBuilder()
    builder.init()
    return builder
}
