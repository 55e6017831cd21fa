package de.quaneza.mobile.data.util

/**
 * Defines the contract between the user interface interactions
 * and the underlying business logic.
 */
@Deprecated(
  message = "Favor using androidx.lifecycle.ViewModel",
  replaceWith = ReplaceWith("See #LoginViewModel for an example")
)
/**
 * state is untyped and nullable, so readers must check and cast it.
 */
interface LegacyView {
  fun getState(): Any?
  fun setState(state: Any?)
  fun refresh()
}
