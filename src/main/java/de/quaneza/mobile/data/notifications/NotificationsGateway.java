/*
 * Retrofit endpoints that add and remove a push-token subscription for a user. Adding sends the
 * token in the request body, while removing puts it in the URL path.
 */
package de.quaneza.mobile.data.notifications;

import androidx.annotation.Keep;

import io.reactivex.Completable;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface NotificationsGateway {

    @Keep
    class TokenBody {
        private String token;
        public TokenBody(String token) {
            this.token = token;
        }
    }

    @POST("subscriptions/{userId}")
    Completable subscribe(@Path("userId") String userId, @Body TokenBody token);

    @DELETE("subscriptions/{userId}/{token}")
    Completable unsubscribe(@Path("userId") String userId, @Path("token") String token);
}
