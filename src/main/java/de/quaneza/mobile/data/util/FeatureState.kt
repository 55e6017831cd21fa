/*
 * Names three feature states: ENABLED, DISABLED and HIDDEN.
 */
package de.quaneza.mobile.data.util

enum class FeatureState {
  ENABLED,
  DISABLED,
  HIDDEN
}
