/*
 * Declares the Retrofit profile endpoints together with the request bodies they take. Plain
 * updates send small body objects. The child co-insurance application is sent as multipart:
 * ProfileFormData supplies named text fields and AttachmentParts supplies the files. All paths
 * start with a slash, so Retrofit resolves them from the host root rather than below the base URL
 * path.
 */
package de.quaneza.mobile.data.profile;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import de.quaneza.mobile.data.common.Address;
import de.quaneza.mobile.data.common.UriProvider;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

interface ProfileGateway {

    class ProfileFormData extends HashMap<String, RequestBody> {

        public ProfileFormData(boolean isFemale, String firstName, String lastName,
                               Date dob, Date startDate) {

            super();

            // A fixed pattern and the US locale keep the digits and order the same on every
            // device. SimpleDateFormat still formats in the device time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Gender is derived from a single flag, as female or male.
            this.put("gender", createTextPart(isFemale ? "female" : "male"));
            this.put("first_name", createTextPart(firstName));
            this.put("last_name", createTextPart(lastName));
            // Both dates are required; formatting a null date fails.
            this.put("date_of_birth", createTextPart(formatter.format(dob)));
            this.put("start_date", createTextPart(formatter.format(startDate)));
        }

        @NonNull
        private RequestBody createTextPart(String text) {
            return RequestBody.create(text, MultipartBody.FORM);
        }
    }

    /**
     * File parts that all share the attachments[] form name and are told apart only by their file
     * names.
     */
    class AttachmentParts extends ArrayList<MultipartBody.Part> {

        private static final String ATTACHMENTS_KEY = "attachments[]";
        private static final String BIRTH_CERTIFICATE_PREFIX = "birth_certificate_";
        private static final String EXAMINATION_CERTIFICATE_PREFIX = "examination_certificate_";

        public AttachmentParts(final List<? extends UriProvider> birthDocs,
                               final List<? extends UriProvider> examinationDocs) {
            super();

            // A null list adds no parts, so either kind of attachment may be left out.
            if (birthDocs != null) {
                for (int idx = 0; idx < birthDocs.size(); idx++) {
                    UriProvider doc = birthDocs.get(idx);
                    // Indexes restart for each kind. Two birth documents and one examination
                    // document give birth_certificate_0, birth_certificate_1 and
                    // examination_certificate_0.
                    this.add(toFilePart(doc, BIRTH_CERTIFICATE_PREFIX + idx));
                }
            }

            if (examinationDocs != null) {
                for (int idx = 0; idx < examinationDocs.size(); idx++) {
                    UriProvider doc = examinationDocs.get(idx);
                    this.add(toFilePart(doc, EXAMINATION_CERTIFICATE_PREFIX + idx));
                }
            }
        }

        /**
         * Builds the body from the file at the URI's path, so that path must name a file on the
         * device. The part body carries no media type.
         */
        private MultipartBody.Part toFilePart(UriProvider doc, String fileName) {
            return MultipartBody.Part.createFormData(
                    ATTACHMENTS_KEY,
                    fileName,
                    RequestBody.create(new File(doc.getUri().getPath()), null));
        }

    }

    @Keep
    class UpdateAddressBody {
        private String street;
        private String street_number;
        private String additional;
        private String zip;
        private String city;

        public UpdateAddressBody(String street, String streetNumber, String additional, String zip,
                                 String city) {
            this.street = street;
            this.street_number = streetNumber;
            this.additional = additional;
            this.zip = zip;
            this.city = city;
        }
    }

    /**
     * Carries one consent type and whether the user agreed, so each call changes a single consent.
     */
    @Keep
    class UpdateConsentBody {
        private String type;
        private boolean consented;

        public UpdateConsentBody(String consentType, boolean consented) {
            this.type = consentType;
            this.consented = consented;
        }
    }

    /**
     * The IBAN is sent exactly as given; no check happens here.
     */
    @Keep
    class UpdateBankAccountBody {
        private String iban;

        public UpdateBankAccountBody(String iban) {
            this.iban = iban;
        }
    }

    /**
     * Sends the current and the new password together in one body.
     */
    @Keep
    class UpdatePasswordBody {
        private String current_password;
        private String new_password;

        public UpdatePasswordBody(String currentPassword, String newPassword) {
            this.current_password = currentPassword;
            this.new_password = newPassword;
        }
    }

    /**
     * Returns every profile of the customer in one list.
     */
    @GET("/api/user/customer/profiles")
    Observable<List<Profile>> getProfiles ();

    /**
     * The form map and the attachment list are sent as parts of one multipart body.
     */
    @Multipart
    @POST("/api/user/customer/profiles/{profileId}/child-coinsurance-application")
    Completable createChildCoinsuranceApplication(@Path("profileId") String profileId,
                                          @PartMap ProfileFormData formData,
                                          @Part List<MultipartBody.Part> attachments);

    /**
     * Replaces the whole address and answers with the stored Address.
     */
    @PUT("/api/user/customer/profiles/{profileId}/address")
    Single<Address> updateAddress(@Path("profileId") String profileId,
                                @Body UpdateAddressBody updateAddressCommand);

    /**
     * Answers with the bank account as the server reports it.
     */
    @PUT("/api/user/customer/profiles/{profileId}/bank-account")
    Single<Profile.BankAccount> updateBankAccount(@Path("profileId") String profileId,
                                              @Body UpdateBankAccountBody updateBankAccountCommand);

    @PUT("/api/user/customer/profiles/{profileId}/consents")
    Completable updateConsents(@Path("profileId") String profileId,
                                 @Body UpdateConsentBody updateConsentCommand);

    /**
     * Not scoped to a profile; the path has no profile id.
     */
    @POST("/api/auth/customer/update-password")
    Completable updatePassword(@Body UpdatePasswordBody updatePasswordBody);
}
