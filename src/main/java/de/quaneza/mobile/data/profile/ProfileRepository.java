/*
 * Resolves which profile is active and serves the profile list, keeping the active id in the
 * session store and in primaryIdSubject. getPrimaryProfileId turns each stored id into a usable
 * one and fetches the list to find the primary profile when the store is empty. observeProfiles
 * then matches that id against the list, publishes the chosen profile on profileSubject and falls
 * back to the primary profile. Address updates act on the selected profile, while bank account,
 * consent and child co-insurance requests go to the primary profile found by
 * derivePrimaryProfileId.
 */
package de.quaneza.mobile.data.profile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.quaneza.mobile.cache.CacheFetchKt;
import de.quaneza.mobile.cache.CachedValue;
import de.quaneza.mobile.core.Schedulers;
import de.quaneza.mobile.data.auth.AuthGatewayFactory;
import de.quaneza.mobile.data.auth.ProfileIdStore;
import de.quaneza.mobile.data.common.Address;
import de.quaneza.mobile.data.common.UriProvider;

import java.util.Date;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.ObservableSource;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import org.jetbrains.annotations.NotNull;

/**
 * Caches and holds information about the users profile(s), most importantly the selected profile.
 * Makes sure that the primary profile is selected unless {@link #setPrimaryProfileId} is called to
 * change that. Further all profiles are cached, which saves a call in most cases
 * if the consumers call {@link #getProfiles(boolean)} with false.
 * Address and consent updates clear the cache.
 */
public class ProfileRepository implements ProfileProvider {

    /**
     * A checked exception for an empty profile list; it reaches Rx streams through
     * rethrowUnchecked.
     */
    public static class NoProfilesException extends Exception { }

    private ProfileGateway gateway;
    private Schedulers schedulers;
    /**
     * Seeded with the id held in sessionStore at construction. setPrimaryProfileId pushes later
     * changes.
     */
    private BehaviorSubject<String> primaryIdSubject;
    /**
     * The last profile chosen by selectProfile, replayed to new observers of
     * observeSelectedProfile.
     */
    private BehaviorSubject<Profile> profileSubject;
    private ProfileIdStore sessionStore;
    /**
     * One list cache shared by loadProfiles and getProfiles through fetchWithCache.
     */
    private CachedValue<List<Profile>> profilesCache = new CachedValue<>();

    public ProfileRepository(AuthGatewayFactory factory, Schedulers schedulers,
                             ProfileIdStore sessionStore) {

        this.gateway = factory.create(ProfileGateway.class);
        this.schedulers = schedulers;
        this.sessionStore = sessionStore;
        this.primaryIdSubject = BehaviorSubject.createDefault(sessionStore.getProfileId());
        this.profileSubject = BehaviorSubject.create();

    }

    /**
     * Lets a non-empty list through unchanged and turns an empty one into NoProfilesException.
     */
    private List requireNonEmptyProfiles(List profiles) throws Exception {
        if (profiles.isEmpty()) {
            // clear the cache before failing
            profilesCache.clear();
            throw new NoProfilesException();
        }

        return profiles;
    }

    /**
     * Only clears profilesCache; the returned Address is not used.
     */
    private void refreshAfterAddressUpdate(Address address) throws Exception {
        invalidateCache();
    }

    /**
     * Sends all five address fields for the given profile. doOnSuccess clears the cache before the
     * result reaches the subscriber.
     */
    private SingleSource sendAddress(
            String street, String streetNumber, String additional, String zip, String city,
                           Profile byProfile) throws Exception {

        ProfileGateway.UpdateAddressBody body = new ProfileGateway.UpdateAddressBody(
                street, streetNumber, additional, zip, city);

        return gateway.updateAddress(byProfile.getId(), body)
                .doOnSuccess(this::refreshAfterAddressUpdate)
                .compose(schedulers.applySingle());
    }

    private void refreshAfterAddressChange(Address address) throws Exception {
        invalidateCache();
    }

    /**
     * The PUT carries a full address, so street, number, zip and city are copied from the
     * profile's current address and only the additional line changes. The profile must have an
     * address.
     */
    private SingleSource sendAdditionalAddressLine(String additionalLine,
                                                   Profile byProfile) throws Exception {

        Address currentAddress = byProfile.getAddress();
        ProfileGateway.UpdateAddressBody body = new ProfileGateway.UpdateAddressBody(
                currentAddress.getStreet(),
                currentAddress.getStreetNumber(),
                additionalLine,
                currentAddress.getZip(),
                currentAddress.getCity()
        );

        return gateway.updateAddress(byProfile.getId(), body)
                .doOnSuccess(this::refreshAfterAddressChange)
                .compose(schedulers.applySingle());
    }

    /**
     * Returns the BankAccount the server reports and, unlike address updates, leaves the cache as
     * it is.
     */
    private SingleSource sendBankAccount(ProfileGateway.UpdateBankAccountBody body,
                                                       String profileId) throws Exception {
        return gateway.updateBankAccount(profileId, body)
                .compose(schedulers.applySingle());
    }

    private CompletableSource sendConsent(String consentType, boolean consent,
                                                 String profileId) throws Exception {
        return gateway.updateConsents(profileId, new ProfileGateway.UpdateConsentBody(
                consentType, consent)).compose(schedulers.completableScheduler());

    }

    /**
     * Builds the form fields and attachment parts, then posts them as one multipart request for
     * the given profile id.
     */
    private CompletableSource sendChildCoinsurance(boolean isFemale, String firstName, String lastName,
                                                  Date dob, Date startDate,
                                                  List birthCerts,
                                                  List examinationDocs, String profileId) throws Exception {
        return gateway.createChildCoinsuranceApplication(
                profileId,
                new ProfileGateway.ProfileFormData(isFemale, firstName, lastName, dob, startDate),
                new ProfileGateway.AttachmentParts(birthCerts, examinationDocs))
                .compose(schedulers.completableScheduler());
    }

    private Observable fetchProfiles() {
        return gateway.getProfiles();
    }

    /**
     * Picks the profile to publish and return. A profile whose id matches the request wins at
     * once. With no match, the last primary profile in the list is used. Example: request p2 over
     * [p1 primary, p3] stores and emits p1.
     */
    private Profile selectProfile(String requestedProfileId, List profiles) throws Exception {

        if (profiles.isEmpty()) {
            // no profiles: emit an empty profile
            Profile profile = new Profile();
            profileSubject.onNext(profile);
            return new Profile();
        }

        Profile primary = null;
        for (Object item : profiles) {

            Profile profile = (Profile) item;
            if (profile.getId().equals(requestedProfileId)) {
                profileSubject.onNext(profile);
                return profile;
            } else if (profile.isPrimary()) {
                primary = profile;
            }
        }

        // With neither a match nor a primary profile, the stored id is cleared and an empty
        // Profile is published before the error.
        if (primary == null) {
            setPrimaryProfileId("");
            profileSubject.onNext(new Profile());
            throw new IllegalStateException("Profile not found");
        }

        // Storing the fallback id pushes it to primaryIdSubject when it differs, so
        // getPrimaryProfileId emits it and observeProfiles runs again for it.
        setPrimaryProfileId(primary.getId());
        profileSubject.onNext(primary);
        return primary;
    }

    /**
     * Reads the list through the cache and maps it to the selected profile; ignoreCache goes to
     * fetchWithCache unchanged.
     */
    private ObservableSource loadProfiles(boolean ignoreCache, String primaryId) throws Exception {

        Observable<List<Profile>> fresher =
                CacheFetchKt.fetchWithCache(profilesCache, this::fetchProfiles, ignoreCache);

        return fresher
                .map(profiles -> selectProfile(primaryId, profiles))
                .compose(schedulers.singleScheduler());

    }

    /**
     * Writes to the session store only when the id changed. Unlike setPrimaryProfileId, it does
     * not notify primaryIdSubject.
     */
    private String storePrimaryId(String id) throws Exception {
        if (!sessionStore.getProfileId().equals(id)) {
            sessionStore.setProfileId(id);
        }

        return id;
    }

    /**
     * An empty stored id means no choice yet, so the primary profile is looked up and saved. Any
     * other id passes through as it is, even if no profile has it, and selectProfile handles that
     * case.
     */
    private ObservableSource resolvePrimaryId(String sessionProfileId) throws Exception {

        if (sessionProfileId.isEmpty()) {

            // fetch the profiles to find the primary id, then store it
            return getProfiles()
                    .map(profiles -> {

                        for (Profile profile : profiles) {
                            if (profile.isPrimary()) {
                                return profile.getId();
                            }
                        }
                        // Thrown inside map, so it arrives as an error on getPrimaryProfileId.
                        throw new IllegalStateException("Primary profile not found");
                    })
                    .map(new PrimaryIdCacheCallback(this));

        } else {
            return Observable.just(sessionProfileId);
        }
    }

    private Observable fetchProfilesFromNetwork() {
        return gateway.getProfiles();
    }

    /**
     * Synchronized compare-and-store; returns true only when the id changed and observers were
     * notified.
     */
    public synchronized boolean setPrimaryProfileId(@NonNull String id) {
        if (!sessionStore.getProfileId().equals(id)) {
            // switched to another profile: store the new id and notify observers
            sessionStore.setProfileId(id);
            primaryIdSubject.onNext(id);
            return true;
        }

        return false;
    }

    /**
     * Reorders the Address fields to match updateAddressFields, which takes street, number, zip,
     * city and then the additional line.
     */
    public Single<Address> updateAddress(Address address) {
        return updateAddressFields(
                address.getStreet(),
                address.getStreetNumber(),
                address.getZip(),
                address.getCity(),
                address.getAdditional() );
    }

    public Single<Address> updateAddressFields(String street, String streetNumber,
                                                String zip, String city,
                                                String additional) {

        // firstOrError takes the currently selected profile once, so the address is written to
        // that profile, which need not be the primary one.
        return getProfile().firstOrError().flatMap(profile -> sendAddress(
                street,
                streetNumber,
                additional,
                zip,
                city,
                profile));
    }

    /**
     * @param additional should replace the additional address part.
     */
    public Single<Address> updateAdditionalAddressLine(String additional) {
        // Targets the selected profile, like updateAddressFields.
        return getProfile().firstOrError()
                .flatMap(profile -> sendAdditionalAddressLine(additional, profile));
    }

    /**
     * @param iban must be proper iban, validation should be done before.
     * @return Bank account reflecting update result
     */
    public Single<Profile.BankAccount> updateBankAccount(String iban) {

        ProfileGateway.UpdateBankAccountBody body =
                new ProfileGateway.UpdateBankAccountBody(iban);
        // The IBAN always goes to the primary profile, whatever profile is selected.
        return derivePrimaryProfileId()
                .flatMap(profileId -> sendBankAccount(body, profileId));
    }

    public Completable updateConsent(String consentType, boolean consent) {
        // The cache is cleared only after the request completes; a failed request leaves it as it
        // is.
        return derivePrimaryProfileId().flatMapCompletable(profileId -> sendConsent(consentType, consent, profileId))
                .doOnComplete(this::invalidateCache);
    }

    public Completable updateHealthXParticipation(boolean participate) {
        // Sends the consent type health_x_participation with the given flag.
        return updateConsent("health_x_participation", participate);
    }

    /**
     * password goes into current_password and passwordConfirmation into new_password; no profile
     * id is needed.
     */
    public Completable changePassword(String password, String passwordConfirmation) {

        ProfileGateway.UpdatePasswordBody body =
                new ProfileGateway.UpdatePasswordBody(password, passwordConfirmation);

        return gateway.updatePassword(body).compose(schedulers.completableScheduler());

    }

    @Override
    public Observable<String> getPrimaryProfileId() {

        // maxConcurrency 1 resolves pushed ids in order, so a lookup for an empty id finishes
        // before the next id is handled.
        return primaryIdSubject.flatMap(this::resolvePrimaryId, 1).compose(schedulers.singleScheduler());
    }

    @Override
    public Observable<Profile> getProfile() {
        // Reads through the cache: observeProfiles with ignoreCache false.
        return observeProfiles(false);
    }

    public Completable submitChildCoinsurance(boolean isFemale,
                                                   @NotNull String firstName,
                                                   @NotNull String lastName,
                                                   @NotNull Date dob, @NotNull Date starDate,
                                                   @Nullable List<? extends UriProvider> birthCerts,
                                                   @Nullable List<? extends UriProvider> examinationDocs) {

        // Targets the primary profile id. A missing primary profile fails the Completable before
        // any request is sent.
        return derivePrimaryProfileId().flatMapCompletable(id -> sendChildCoinsurance(isFemale, firstName, lastName,
                dob, starDate, birthCerts, examinationDocs, id))
                .compose(schedulers.completableScheduler());
    }

    public Observable<Profile> observeProfiles(boolean ignoreCache) {
        // Every id from getPrimaryProfileId triggers a new load, one at a time, so a fallback in
        // selectProfile leads to a second emission for the new id.
        return getPrimaryProfileId()
                .flatMap( id -> loadProfiles(ignoreCache, id), 1);
    }

    public Observable<Profile> observeSelectedProfile() {
        // Exposes what selectProfile last published, including the empty Profile it sends for an
        // empty list or a missing primary profile.
        return profileSubject.compose(schedulers.singleScheduler());
    }

    public Single<String> derivePrimaryProfileId() {

        // singleOrError fails unless getProfiles emits exactly one list. The first primary profile
        // in that list supplies the id.
        return getProfiles().singleOrError().map(profiles -> {

            for (Profile profile : profiles) {
                if (profile.isPrimary()) {
                    return profile.getId();
                }
            }

            throw new IllegalStateException("No primary id.");

        }).compose(schedulers.applySingle());

    }

    /**
     * Looks the id up in the list; an unknown id ends the stream with IllegalStateException.
     */
    public Observable<Profile> getProfile(@NonNull String profileId, boolean ignoreCache) {
        return getProfiles(ignoreCache).map(profiles -> {
            for (Profile profile1 : profiles) {
                if (profile1.getId().equals(profileId)) {
                    return profile1;
                }
            }

            throw new IllegalStateException("Profile id not found");
        });
    }

    public Observable<List<Profile>> getProfiles() {
        return getProfiles(false);
    }

    public Observable<List<Profile>> getProfiles(boolean ignoreCache) {

        Observable<List<Profile>> fresher =
                CacheFetchKt.fetchWithCache(profilesCache, this::fetchProfilesFromNetwork, ignoreCache);

        // Every list from fetchWithCache is checked for emptiness by ProfileListCacheCallback
        // before it is emitted.
        return fresher.map(new ProfileListCacheCallback(this))
                .compose(schedulers.singleScheduler());

    }

    public void invalidateCache() {
        profilesCache.clear();
    }

    /**
     * Public bridge for ProfileListCacheCallback. rethrowUnchecked passes the checked
     * NoProfilesException on as it is.
     */
    public List validateNonEmpty(List profiles) {

        try {
            return requireNonEmptyProfiles(profiles);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Public bridge for PrimaryIdCacheCallback; returns the id unchanged after storing it.
     */
    public String saveProfileId(String id) {

        try {
            return storePrimaryId(id);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }

    }

    // rethrows checked exceptions without wrapping them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // Erasure makes this cast unchecked, so the original Throwable is thrown as it is. The
        // method never returns normally, and callers write throw only so the compiler accepts the
        // flow.
        throw (T) throwable;
    }

}
