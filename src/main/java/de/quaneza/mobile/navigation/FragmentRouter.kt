package de.quaneza.mobile.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import de.quaneza.mobile.util.fragments.animations.TransitionAnimations

/**
 *  Used to manage fragments stack and navigate from one fragment
 *  to another over the UI thread. (Intended for the main thread)
 */
class FragmentRouter(private val containerId: Int, private val fm: FragmentManager) {

    /**
     * Returns the number of the stack's entries..
     */
    val backStackCount: Int
        get() = fm.backStackEntryCount

    /**
     * Finds the fragment having a certain [tag] in the stack.
     */
    fun findFragmentByTag(tag: String): Fragment? {
        // Returns null when no fragment in this manager has the tag.
        return fm.findFragmentByTag(tag)
    }

    /**
     * Checks whether the router contains some fragments.
     */
    fun hasFragments(): Boolean = fm.fragments.isNotEmpty()

    /**
     * Pops the last fragment from the fragment back stack.
     */
    fun popBackStack() {
        // Asynchronous; the pop runs with the manager's next batch of pending transactions.
        fm.popBackStack()
    }

    /**
     * Clears the entire back stack.
     */
    fun clearBackStack() {
        // Runs synchronously, so the pop has finished before a caller begins its next transaction.
        if (fm.backStackEntryCount > 0) {
            fm.popBackStackImmediate(
                    fm.getBackStackEntryAt(0).id,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    /**
     * Replaces the content with the [fragment] passed, associates it
     * with the given [tag] and adds it to the back-stack.
     * The [animations] will be used for entering and exiting the fragment.
     */
    fun replaceFragment(
            fragment: Fragment,
            tag: String? = null,
            animations: TransitionAnimations? = null
    ) {
        fm.beginTransaction()
                .apply {
                    // Without animations, the manager's default transitions apply.
                    if (animations != null) {
                        setCustomAnimations(
                                animations.enter,
                                animations.exit,
                                animations.popEnter,
                                animations.popExit
                        )
                    }
                    replace(containerId, fragment, tag)
                    // Entries get no name, so they can only be popped from the top, not by name.
                    addToBackStack(null)
                    // commit is asynchronous, and it throws if called after the host's state was
                    // saved.
                    commit()
                }
    }

    /**
     * Removes a fragment.
     */
    fun removeFragment(fragment: Fragment) {
        fm.beginTransaction()
                .remove(fragment)
                .commitNowAllowingStateLoss()
    }

    /**
     * Clears the back stack and replaces the content with the [fragment] passed, associates it
     * with the given [tag] and adds it to the back-stack.
     * The [animations] will be used for entering and exiting the fragment.
     */
    @JvmOverloads
    fun replaceAsRoot(
            fragment: Fragment,
            tag: String? = null,
            animations: TransitionAnimations? = null
    ) {
        // Must come first. The immediate pop settles before the new transaction, so the replace is
        // not undone by a pending pop.
        clearBackStack()
        fm.beginTransaction()
                .apply {
                    if (animations != null) {
                        setCustomAnimations(
                                animations.enter,
                                animations.exit,
                                animations.popEnter,
                                animations.popExit
                        )
                    }
                    replace(containerId, fragment, tag)
                    addToBackStack(null)
                    commit()
                }
    }

    /**
     * Used to get instances of [FragmentRouter].
     */
    companion object Factory {

        fun create(containerId: Int, fm: FragmentManager): FragmentRouter {
            return FragmentRouter(containerId, fm)
        }
    }
}
