package de.quaneza.mobile.data.notifications;

import androidx.annotation.Keep;

import k.c.c_2;

import r.z.a_2;
import r.z.b_2;
import r.z.o_2;
import r.z.s_2;

interface NotificationsGateway {

    @Keep
    class TokenBody {
        private String token;
        public TokenBody(String token) {
            this.token = token;
        }
    }

    @o_2("subscriptions/{userId}")
    c_2 subscribe(@s_2("userId") String userId, @a_2 TokenBody token);

    /**
     * Here the token travels in the path, while subscribe sends it in the body.
     */
    @b_2("subscriptions/{userId}/{token}")
    c_2 unsubscribe(@s_2("userId") String userId, @s_2("token") String token);
}
