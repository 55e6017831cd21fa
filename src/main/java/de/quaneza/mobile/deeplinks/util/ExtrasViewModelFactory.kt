package de.quaneza.mobile.deeplinks.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Ignores the [CreationExtras] and delegates to [create] without extras.
 */
abstract class ExtrasViewModelFactory : ViewModelProvider.Factory {
    /**
     * Extras are dropped. Subclasses implement only createViewModel(modelClass).
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return create(modelClass)
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T = createViewModel(modelClass)

    /**
     * Builds the view model of [modelClass]; all creation paths end here.
     */
    abstract fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T
}
