package de.quaneza.mobile.data.notifications;

import de.quaneza.mobile.core.Schedulers;
import de.quaneza.mobile.data.auth.AuthGatewayFactory;
import de.quaneza.mobile.data.util.DebugLog;

import java.util.concurrent.atomic.AtomicReference;

import k.c.c_2;

public class NotificationsRepository {

    private Schedulers schedulers;
    private NotificationsGateway gateway;
    /**
     * Starts empty, so the first non-empty token always registers. It holds the last token sent by
     * this instance.
     */
    private AtomicReference<String> lastToken = new AtomicReference<>("");

    public NotificationsRepository(AuthGatewayFactory factory, Schedulers schedulers) {
        gateway = factory.a(NotificationsGateway.class);
        this.schedulers = schedulers;
    }

    public c_2 registerToken(String emailHash, String token) {

        String activeToken = lastToken.get();

        // Compare-and-set lets only one of two concurrent callers with the same new token
        // subscribe. emailHash is not part of the check, so a repeated token is not resent for
        // another hash.
        if (!activeToken.equals(token) && lastToken.compareAndSet(activeToken, token)) {

            return gateway.subscribe(emailHash, new NotificationsGateway.TokenBody(token))
                    .w(schedulers.completableScheduler());


        } else {
            DebugLog.debug("We already set the token on this startup ");
        }

        // Every path that skips subscribing returns this without calling the server.
        return c_2.v();
    }

    public c_2 unregisterToken(String emailHash, String token) {
        return gateway.unsubscribe(emailHash, token).w(schedulers.completableScheduler());
    }


}
