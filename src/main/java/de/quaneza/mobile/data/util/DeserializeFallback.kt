/*
 * Marks the enum constant that EnumWithFallbackTypeDeserializer returns when no name matches.
 */
package de.quaneza.mobile.data.util

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DeserializeFallback
