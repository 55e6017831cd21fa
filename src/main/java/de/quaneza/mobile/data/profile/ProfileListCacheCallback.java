/*
 * Mapping step that checks a fetched profile list through ProfileRepository.validateNonEmpty,
 * which fails on an empty list, and otherwise passes the list on unchanged.
 */
package de.quaneza.mobile.data.profile;

import java.util.List;

import io.reactivex.functions.Function;

public final class ProfileListCacheCallback implements Function {

    public final ProfileRepository repository;

    public ProfileListCacheCallback(ProfileRepository repository) {
        this.repository = repository;
    }

    @Override
    public final Object apply(Object p1) {
        List profiles = (List) p1;
        repository.validateNonEmpty(profiles);
        return profiles;
    }

}
