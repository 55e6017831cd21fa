package de.quaneza.mobile.data.profile;

import androidx.annotation.Keep;
import androidx.annotation.m0;

import de.quaneza.mobile.data.common.Address;
import de.quaneza.mobile.data.common.UriProvider;

import http.e0;
import http.y;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import k.c.b0;
import k.c.c_2;
import k.c.k0;

import r.z.a_2;
import r.z.f_2;
import r.z.l_2;
import r.z.o_2;
import r.z.p_2;
import r.z.q_2;
import r.z.r_2;
import r.z.s_2;

/**
 * Server endpoints for customer profiles. Paths start with a slash, so they are absolute.
 */
interface ProfileGateway {

    /**
     * Text fields for a child coinsurance application, keyed by the field names sent to the
     * server.
     */
    class ProfileFormData extends HashMap<String, e0> {

        public ProfileFormData(boolean isFemale, String firstName, String lastName,
                               Date dob, Date startDate) {

            super();

            // Dates are sent as year-month-day in the device's default time zone. A null date
            // throws.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            this.put("gender", createTextPart(isFemale ? "female" : "male"));
            this.put("first_name", createTextPart(firstName));
            this.put("last_name", createTextPart(lastName));
            this.put("date_of_birth", createTextPart(formatter.format(dob)));
            this.put("start_date", createTextPart(formatter.format(startDate)));
        }

        @m0
        private e0 createTextPart(String text) {
            return e0.d(text, y.f);
        }
    }

    /**
     * Each file part is sent under attachments[] with a file name made of a prefix plus the index
     * in its own list. For example, the second birth document becomes birth_certificate_1. A null
     * list adds no parts.
     */
    class AttachmentParts extends ArrayList<y.c_2> {

        private static final String ATTACHMENTS_KEY = "attachments[]";
        private static final String BIRTH_CERTIFICATE_PREFIX = "birth_certificate_";
        private static final String EXAMINATION_CERTIFICATE_PREFIX = "examination_certificate_";

        public AttachmentParts(final List<? extends UriProvider> birthDocs,
                               final List<? extends UriProvider> examinationDocs) {
            super();

            if (birthDocs != null) {
                for (int idx = 0; idx < birthDocs.size(); idx++) {
                    UriProvider doc = birthDocs.get(idx);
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
         * The file is read from the URI's path. The part's file name is the generated one, not the
         * file's own name.
         */
        private y.c_2 toFilePart(UriProvider doc, String fileName) {
            return y.c_2.g(
                    ATTACHMENTS_KEY,
                    fileName,
                    e0.c(new File(doc.getUri().getPath()), null));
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

    @Keep
    class UpdateConsentBody {
        private String type;
        private boolean consented;

        public UpdateConsentBody(String consentType, boolean consented) {
            this.type = consentType;
            this.consented = consented;
        }
    }

    @Keep
    class UpdateBankAccountBody {
        private String iban;

        public UpdateBankAccountBody(String iban) {
            this.iban = iban;
        }
    }

    /**
     * The first constructor argument fills current_password and the second fills new_password.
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

    @f_2("/api/user/customer/profiles")
    b0<List<Profile>> getProfiles ();

    /**
     * Sends the ProfileFormData fields together with the attachment parts in one request.
     */
    @l_2
    @o_2("/api/user/customer/profiles/{profileId}/child-coinsurance-application")
    c_2 createChildCoinsuranceApplication(@s_2("profileId") String profileId,
                                          @r_2 ProfileFormData formData,
                                          @q_2 List<y.c_2> attachments);

    /**
     * The body always carries all five address fields, so unchanged parts must be supplied too.
     */
    @p_2("/api/user/customer/profiles/{profileId}/address")
    k0<Address> updateAddress(@s_2("profileId") String profileId,
                                @a_2 UpdateAddressBody updateAddressCommand);

    @p_2("/api/user/customer/profiles/{profileId}/bank-account")
    k0<Profile.BankAccount> updateBankAccount(@s_2("profileId") String profileId,
                                              @a_2 UpdateBankAccountBody updateBankAccountCommand);

    @p_2("/api/user/customer/profiles/{profileId}/consents")
    c_2 updateConsents(@s_2("profileId") String profileId,
                                 @a_2 UpdateConsentBody updateConsentCommand);

    /**
     * Not scoped to a profile, and this path is under auth rather than the profiles path.
     */
    @o_2("/api/auth/customer/update-password")
    c_2 updatePassword(@a_2 UpdatePasswordBody updatePasswordBody);
}
