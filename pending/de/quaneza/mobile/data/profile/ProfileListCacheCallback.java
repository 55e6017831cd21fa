package de.quaneza.mobile.data.profile;

import java.util.List;

import k.c.x0.o_2;

/**
 * Passes a profile list through validateNonEmpty, so an empty list clears the cache and fails with
 * NoProfilesException.
 */
public final class ProfileListCacheCallback implements o_2 {

    public final ProfileRepository repository;

    public ProfileListCacheCallback(ProfileRepository repository) {
        this.repository = repository;
    }

    @Override
    public final Object b(Object p1) {
        ProfileRepository repository = this.repository;
        List profiles = (List) p1;
        repository.validateNonEmpty(profiles);
        return profiles;
    }

}
