/*
 * Exposes the chat interactor's connection-state stream, taken once at construction, to its
 * observers.
 */
package de.quaneza.mobile.data.chat

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.Scoped
import io.reactivex.Observable

@Scoped
class ConnectionStateViewModel(
    chatInteractor: ChatInteractor
) : ViewModel() {

    val connectionState: Observable<Boolean> = chatInteractor.connectionState
}
