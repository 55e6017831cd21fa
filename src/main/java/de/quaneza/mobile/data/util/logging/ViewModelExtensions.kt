/*
 * Keys state by the class's simple name, so MainViewModel gives MainViewModel_state.
 */
package de.quaneza.mobile.data.util.logging

import androidx.lifecycle.ViewModel

fun ViewModel.stateKey(): String = "${this.javaClass.simpleName}_state"
