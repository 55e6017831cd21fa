package de.quaneza.mobile.data.profile;

import k.c.b0;

/**
 * Gives the primary profile id and the currently selected profile.
 */
public interface ProfileProvider {

    b0<String> getPrimaryProfileId();

    b0<Profile> getProfile();

}
