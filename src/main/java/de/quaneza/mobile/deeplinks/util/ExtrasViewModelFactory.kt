package de.quaneza.mobile.deeplinks.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Ignores the [CreationExtras] and delegates to [create] without extras.
 */
abstract class ExtrasViewModelFactory : ViewModelProvider.Factory {
    /**
     * Extras are dropped. Subclasses implement only create(modelClass).
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return create(modelClass)
    }

    abstract override fun <T : ViewModel> create(modelClass: Class<T>): T
}
