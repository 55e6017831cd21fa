/*
 * DSL marker annotation, which stops nested builder lambdas from implicitly using outer receivers.
 */
package de.quaneza.mobile.widget

@DslMarker
annotation class WidgetDslMarker
