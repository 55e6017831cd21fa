package de.quaneza.mobile.widget

import android.os.Bundle

import androidx.annotation.LayoutRes

/**
 * Similar to [ViewModelController], a [LazyValueFragment] can be used when a single [T] needs
 * to be instantiated.
 * The [createValue] function will be lazily invoked when requesting [getLazyValue].
 */
abstract class LazyValueFragment<out T : Any>(
    args: Bundle?,
    @LayoutRes private val layoutRes: Int
) : ViewModelController(args, layoutRes) {
    /**
     * createValue runs once, on the first getLazyValue call; its result is cast unchecked to T?.
     */
    @Suppress("UNCHECKED_CAST")
    @get:JvmName("lazyValueOrNull")
    protected val lazyValue: T? by lazy { createValue() as T? }

    fun getLazyValue(): T? = lazyValue

    /**
     * The value is the controller that hosts this one in its child router.
     */
    protected open fun createValue(): Any? = parentController
}
