package de.quaneza.mobile.data.profile;

import k.c.x0.o_2;

/**
 * Stores the resolved primary id in the session store when it differs, then passes the id on.
 */
public final class PrimaryIdCacheCallback implements o_2 {

    public final ProfileRepository repository;

    public PrimaryIdCacheCallback(ProfileRepository repository) {
        this.repository = repository;
    }

    @Override
   public final Object b(Object p1) {
       ProfileRepository repository = this.repository;
       String id = (String) p1;
       repository.saveProfileId(id);
       return id;
   }

}
