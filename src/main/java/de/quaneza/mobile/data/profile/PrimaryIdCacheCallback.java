/*
 * Mapping step that stores a resolved primary profile id through ProfileRepository.saveProfileId
 * and then passes the same id downstream.
 */
package de.quaneza.mobile.data.profile;

import io.reactivex.functions.Function;

public final class PrimaryIdCacheCallback implements Function {

    public final ProfileRepository repository;

    public PrimaryIdCacheCallback(ProfileRepository repository) {
        this.repository = repository;
    }

    @Override
   public final Object apply(Object p1) {
       String id = (String) p1;
       repository.saveProfileId(id);
       return id;
   }

}
