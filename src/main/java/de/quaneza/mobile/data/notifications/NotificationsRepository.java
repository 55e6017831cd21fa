/*
 * Registers and unregisters push tokens through NotificationsGateway. It remembers the last
 * registered token, so repeating a registration with the same token skips the network.
 */
package de.quaneza.mobile.data.notifications;

import de.quaneza.mobile.core.Schedulers;
import de.quaneza.mobile.data.auth.AuthGatewayFactory;
import de.quaneza.mobile.data.util.DebugLog;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;

public class NotificationsRepository {

    private Schedulers schedulers;
    private NotificationsGateway gateway;
    private AtomicReference<String> lastToken = new AtomicReference<>("");

    public NotificationsRepository(AuthGatewayFactory factory, Schedulers schedulers) {
        gateway = factory.create(NotificationsGateway.class);
        this.schedulers = schedulers;
    }

    public Completable registerToken(String emailHash, String token) {
        // Deferred so the comparison runs at subscription time, not when the Completable is built.
        return Completable.defer(() -> {

            String activeToken = lastToken.get();

            // compareAndSet claims the new token; if another registration changed it in between,
            // this call completes without a request. Example: last a, token b sends; a second call
            // with b only logs.
            if (!activeToken.equals(token) && lastToken.compareAndSet(activeToken, token)) {

                // On failure the previous token is restored, so a later call with the same token
                // tries again.
                return gateway.subscribe(emailHash, new NotificationsGateway.TokenBody(token))
                        .doOnError(e -> lastToken.compareAndSet(token, activeToken))
                        .compose(schedulers.completableScheduler());


            } else {
                DebugLog.debug("We already set the token on this startup ");
            }

            return Completable.complete();
        });
    }

    /**
     * Leaves lastToken untouched.
     */
    public Completable unregisterToken(String emailHash, String token) {
        return gateway.unsubscribe(emailHash, token).compose(schedulers.completableScheduler());
    }


}
