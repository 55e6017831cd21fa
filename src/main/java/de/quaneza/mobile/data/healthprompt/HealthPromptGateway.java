/*
 * Retrofit endpoint that fetches the health prompts of one profile as a single HealthPromptList
 * response.
 */
package de.quaneza.mobile.data.healthprompt;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;

interface HealthPromptGateway {

    @GET("{profileId}/health-prompts")
    Single<HealthPromptList> fetchHealthPrompts(@Path("profileId") String profileId);
}
