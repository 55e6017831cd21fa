package de.quaneza.mobile.data.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Marks a view model, or its companion, as scoped to the screen that owns it.
 */
annotation class Scoped {

/**
 * Kept at runtime so reflection can read it on classes.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ClassOnly
}
