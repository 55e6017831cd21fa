package de.quaneza.mobile.data.healthprompt;

import k.c.k0;

import r.z.f_2;
import r.z.s_2;

interface HealthPromptGateway {

    /**
     * Fetches the health prompts of one profile, with the id filling the path placeholder.
     */
    @f_2("{profileId}/health-prompts")
    k0<HealthPromptList> fetchHealthPrompts(@s_2("profileId") String profileId);
}
