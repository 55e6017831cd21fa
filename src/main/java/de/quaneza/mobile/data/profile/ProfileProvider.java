/*
 * Supplies streams of the primary profile id and the current profile.
 */
package de.quaneza.mobile.data.profile;

import io.reactivex.Observable;

public interface ProfileProvider {

    Observable<String> getPrimaryProfileId();

    Observable<Profile> getProfile();

}
