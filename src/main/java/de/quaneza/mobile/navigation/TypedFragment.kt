package de.quaneza.mobile.navigation

import androidx.annotation.LayoutRes

/**
 * A fragment associated with an instance of [T].
 */
abstract class TypedFragment<T> : BaseFragment {
    /**
     * The instance associated with this fragment.
     */
    val value: T? by lazy { controller as T }

    /**
     * Creates the fragment with the passed content layout id.
     *
     * @param contentLayoutId the layout resource ID to be inflated.
     */
    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)
}
