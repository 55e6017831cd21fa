package de.quaneza.mobile.data.chat;

import de.quaneza.mobile.data.auth.AuthInteractor;
import de.quaneza.mobile.data.util.FeatureState;

import io.reactivex.Single;

/**
 * Whether documents can be attached to chat messages: not without a signed-in account (device
 * login), which has no documents. The state is read when this is called, not per subscription.
 */
public class ChatSupportStateProvider {
    private final AuthInteractor authInteractor;

    public ChatSupportStateProvider(AuthInteractor authInteractor) {
        this.authInteractor = authInteractor;
    }

    public Single<FeatureState> getChatSupportState() {
        return Single.just(authInteractor.needsDeviceLogin() ? FeatureState.HIDDEN : FeatureState.ENABLED);
    }
}
