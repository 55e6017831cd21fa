// Backend stand-in (stubs/server): the server's state, in memory, and the demo data it starts with. Field names of
// the classes that are sent are the JSON names the app's models read; transient fields stay on the server.
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Store {

    public static final String DEMO_EMAIL = "demo@example.org";
    public static final String DEMO_PASSWORD = "demo1234";
    public static final String AGENT_EMAIL = "agent@example.org";
    public static final String AGENT_PASSWORD = "agent1234";
    static final String GUEST_EMAIL = "guest@freemium.invalid";
    static final String GUEST_ID = "guest";

    final Jwt jwt = new Jwt();
    final long accessLifetimeSeconds = Long.getLong("backend.tokenLifetime", 900);
    final SecureRandom random = new SecureRandom();

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Profile> profiles = new LinkedHashMap<>();
    final Map<String, PendingLogin> pendingLogins = new HashMap<>();
    /** refresh token → session; access token id (jti) → account id, while the session lives. */
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> liveAccessTokens = new HashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    final Map<String, Doc> documents = new LinkedHashMap<>();
    final List<Claim> claims = new ArrayList<>();
    final List<TimelineEvent> events = new ArrayList<>();
    final List<ToDo> todos = new ArrayList<>();
    final List<CheckupDef> checkups = new ArrayList<>();
    final List<PerformedCheckup> performed = new ArrayList<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final List<JsonObject> appointments = new ArrayList<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final Map<String, Long> paymentTokens = new HashMap<>();
    /** Sent codes and mails: {recipient, text}. */
    final List<String[]> outbox = new ArrayList<>();
    final List<TariffClass> tariffInventory = new ArrayList<>();
    final Map<String, List<FaqItem>> faq = new HashMap<>();
    final List<Address> addressDirectory = new ArrayList<>();
    final List<Specialty> doctorTypes = new ArrayList<>();
    final Map<String, List<Reason>> reasons = new HashMap<>();
    final List<Partner> healthXPartners = new ArrayList<>();
    final Map<String, List<Survey>> surveys = new HashMap<>();
    /** The kill switch kills app versions below this one (setting backend.minVersion). */
    final String minVersion = System.getProperty("backend.minVersion", "1.0");
    /** Down for maintenance: every request is answered 503 (setting backend.maintenance). */
    final boolean maintenance = Boolean.getBoolean("backend.maintenance");

    Store() {
        seed();
    }

    // ---- accounts and tokens

    static final class Account {
        String id;
        String email;
        String role;
        String name;
        byte[] salt;
        byte[] hash;
        String referralCode;
        final Set<String> pushTokens = new LinkedHashSet<>();
    }

    static final class PendingLogin {
        String accountId;
        String code;
        long expiresAt;
        int attempts;
    }

    static final class Session {
        String accountId;
        String accessId;
    }

    Account account(String email, String password, String role, String name, String id) {
        Account account = new Account();
        account.id = id;
        account.email = email;
        account.role = role;
        account.name = name;
        setPassword(account, password);
        accounts.put(id, account);
        return account;
    }

    void setPassword(Account account, String password) {
        account.salt = new byte[16];
        random.nextBytes(account.salt);
        account.hash = hash(account.salt, password);
    }

    boolean checkPassword(Account account, String password) {
        return password != null && MessageDigest.isEqual(account.hash, hash(account.salt, password));
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Account accountByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email == null ? "" : email.trim())) return account;
        }
        return null;
    }

    /** A new access and refresh token pair for the account; as the app's Token model: access_token, refresh_token. */
    Map<String, String> issueTokens(Account account) {
        Session session = new Session();
        session.accountId = account.id;
        session.accessId = id();
        String refresh = id() + id();
        sessions.put(refresh, session);
        liveAccessTokens.put(session.accessId, account.id);
        Map<String, String> token = new LinkedHashMap<>();
        token.put("access_token", jwt.sign(account.id, account.role, session.accessId,
                System.currentTimeMillis() / 1000, accessLifetimeSeconds));
        token.put("refresh_token", refresh);
        return token;
    }

    /** The account an access token stands for; 401 with the expired, invalid or revoked code otherwise. */
    Account authenticate(String accessToken) {
        JsonObject claims = jwt.verify(accessToken, System.currentTimeMillis() / 1000);
        String accountId = liveAccessTokens.get(claims.get("jti").getAsString());
        if (accountId == null || !accounts.containsKey(accountId)) {
            throw new BackendServer.ApiError(401, Jwt.REVOKED, "Access token revoked");
        }
        return accounts.get(accountId);
    }

    /** The signed-in sessions (refresh tokens) that the account with this e-mail holds. */
    public synchronized int sessionCount(String email) {
        Account account = accountByEmail(email);
        int count = 0;
        for (Session session : sessions.values()) if (account != null && session.accountId.equals(account.id)) count++;
        return count;
    }

    /** The feedback the app sent (ratings, comments), oldest first. */
    public synchronized List<JsonObject> feedbackReceived() {
        return new ArrayList<>(feedback);
    }

    void send(String recipient, String text) {
        outbox.add(new String[] {recipient, text});
        System.out.println("[backend] to " + recipient + ": " + text);
    }

    // ---- profiles

    static final class Profile {
        String profile_id;
        String title;
        String first_name;
        String last_name;
        String display_name;
        String gender;
        Date date_of_birth;
        String policy_number;
        List<Tariff> tariffs = new ArrayList<>();
        String contract_number;
        Contact contact;
        Address address;
        BankAccount bank_account;
        boolean is_primary_profile;
        List<Attribute> attributes = new ArrayList<>();
        List<Consent> consents = new ArrayList<>();
        Date application_date;
        List<String> product_groups = new ArrayList<>();
        transient String accountId;
        transient List<String> attachmentIds = new ArrayList<>();

        String attribute(String name) {
            for (Attribute attribute : attributes) if (attribute.name.equals(name)) return attribute.value;
            return "not_supported";
        }

        Boolean consent(String type) {
            for (Consent consent : consents) if (consent.type.equals(type)) return consent.consented;
            return null;
        }

        int age(Date on) {
            Calendar birth = calendar(date_of_birth);
            Calendar now = calendar(on);
            int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) age--;
            return age;
        }
    }

    static final class Tariff {
        String id;
        String label;
        Icon icon;
        int excess_rate;
        transient int basePremium;
        transient int deductible;
        transient String[][] benefits;
    }

    static final class Icon {
        String url;
        String primary_color;
        String secondary_color;
    }

    static final class Contact {
        String email;
        String phone;

        Contact(String email, String phone) {
            this.email = email;
            this.phone = phone;
        }
    }

    static final class Address {
        String street;
        String street_number;
        String zip;
        String city;
        String additional;

        Address(String street, String number, String zip, String city, String additional) {
            this.street = street;
            this.street_number = number;
            this.zip = zip;
            this.city = city;
            this.additional = additional;
        }
    }

    static final class BankAccount {
        String iban;

        BankAccount(String iban) {
            this.iban = iban;
        }
    }

    static final class Attribute {
        String name;
        String value;

        Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    static final class Consent {
        String type;
        boolean consented;

        Consent(String type, boolean consented) {
            this.type = type;
            this.consented = consented;
        }
    }

    List<Profile> profilesOf(Account account) {
        List<Profile> result = new ArrayList<>();
        for (Profile profile : profiles.values()) if (profile.accountId.equals(account.id)) result.add(profile);
        return result;
    }

    /** For tests: sets a profile's consent as the consents endpoint does. */
    public void setConsent(String profileId, String type, boolean consented) {
        synchronized (this) {
            profiles.get(profileId).consents.removeIf(consent -> consent.type.equals(type));
            profiles.get(profileId).consents.add(new Consent(type, consented));
        }
    }

    /** For tests: sets a profile's attribute (e.g. appointment_booking_available: enabled, disabled). */
    public void setAttribute(String profileId, String name, String value) {
        synchronized (this) {
            profiles.get(profileId).attributes.removeIf(attribute -> attribute.name.equals(name));
            profiles.get(profileId).attributes.add(new Attribute(name, value));
        }
    }

    /** For tests: a profile's IBAN (null: no bank account), as the bank account endpoint keeps it. */
    public synchronized String ibanOf(String profileId) {
        BankAccount account = profiles.get(profileId).bank_account;
        return account == null ? null : account.iban;
    }

    /** For tests: removes a profile's bank account. */
    public synchronized void removeBankAccount(String profileId) {
        profiles.get(profileId).bank_account = null;
    }

    /** For tests: the states of a profile's to-dos of [type] (customer_action_required, completed). */
    public synchronized List<String> todoStates(String profileId, String type) {
        List<String> states = new ArrayList<>();
        for (ToDo todo : todos) if (todo.profile_id.equals(profileId) && todo.type.equals(type)) states.add(todo.state);
        return states;
    }

    /** For tests: the days (yyyy-MM-dd) on which the profile had the check-up, as the server holds them. */
    public synchronized List<String> performedDays(String profileId, String checkupId) {
        List<String> days = new ArrayList<>();
        for (PerformedCheckup done : performed) {
            if (done.profileId.equals(profileId) && done.checkupId.equals(checkupId)) days.add(new SimpleDateFormat("yyyy-MM-dd").format(done.performed_date));
        }
        return days;
    }

    /** For tests: a profile's consent (null when never given). */
    public Boolean consentOf(String profileId, String type) {
        synchronized (this) {
            return profiles.get(profileId).consent(type);
        }
    }

    /** For tests: the appointment requests received, as sent (with their id and status), oldest first. */
    public List<String> appointmentRequests() {
        synchronized (this) {
            List<String> result = new ArrayList<>();
            for (JsonObject appointment : appointments) result.add(appointment.toString());
            return result;
        }
    }

    // ---- documents, files, claims

    static final class StoredFile {
        String uuid;
        transient String profileId;
        transient String contentType;
        transient byte[] bytes;
        transient boolean used;
    }

    static final class Doc {
        String uuid;
        String name;
        String description;
        String category;
        String type;
        Date created;
        Boolean read;
        Boolean marked_as_paid;
        PaymentData payment_data;
        transient String profileId;
        transient List<String> fileIds = new ArrayList<>();
        transient JsonObject metadata;
    }

    /** A document's payment details as read from it: the payment provider's reference, whether it can be paid. */
    static final class PaymentData {
        String provider;
        String reference;
        boolean is_payable;
        boolean is_ocred;
    }

    static final class Claim {
        String id;
        String initiating_document_id;
        String status;
        Resolution resolution_document_details;
        List<String> resolution_documents = new ArrayList<>();
        transient String profileId;
        transient Date resolved;
    }

    static final class Resolution {
        int refund_amount;
        int invoice_amount;
        int settlement_amount;
        int disbursement_amount;
        List<Object> receipts = new ArrayList<>();
    }

    static final class Category {
        String category;
        String name;
        String description;
        String language;

        Category(String category, String language, String name, String description) {
            this.category = category;
            this.language = language;
            this.name = name;
            this.description = description;
        }
    }

    final List<Category> categories = new ArrayList<>();

    /** For tests: a new document of the profile (unread, no pages), dated [daysAgo] days back; its id. */
    public synchronized String addDocument(String profileId, String name, String category, String type, int daysAgo) {
        return document(profiles.get(profileId), name, category, type, daysAgo(daysAgo), false).uuid;
    }

    /** For tests: the payment details read from the document [docId] (OCRed): payable through "gini" with [reference]. */
    public synchronized void addPaymentData(String docId, String reference) {
        PaymentData data = new PaymentData();
        data.provider = "gini";
        data.reference = reference;
        data.is_payable = true;
        data.is_ocred = true;
        documents.get(docId).payment_data = data;
    }

    /** For tests: a page (an uploaded file of [contentType]) added to the document [docId]. */
    public synchronized void addPage(String docId, byte[] bytes, String contentType) {
        Doc doc = documents.get(docId);
        StoredFile file = new StoredFile();
        file.uuid = id();
        file.profileId = doc.profileId;
        file.contentType = contentType;
        file.bytes = bytes;
        file.used = true;
        files.put(file.uuid, file);
        doc.fileIds.add(file.uuid);
    }

    /** For tests: a profile's documents, newest first, each with its name, uuid, read, marked_as_paid, created, page count and upload metadata. */
    public synchronized List<Map<String, Object>> documentsOf(String profileId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Doc doc : documents.values()) {
            if (!doc.profileId.equals(profileId)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", doc.name);
            row.put("uuid", doc.uuid);
            row.put("read", doc.read);
            row.put("marked_as_paid", doc.marked_as_paid);
            row.put("created", doc.created);
            row.put("pages", doc.fileIds.size());
            row.put("metadata", doc.metadata);
            result.add(row);
        }
        result.sort((a, b) -> ((Date) b.get("created")).compareTo((Date) a.get("created")));
        return result;
    }

    // ---- timeline, to-dos, check-ups

    static final class TimelineEvent {
        String uuid;
        Date timestamp;
        String display_category;
        String title;
        String description;
        String category;
        Location map;
        Address address;
        Contact contact;
        List<Object> medications = new ArrayList<>();
        List<Object> treatments = new ArrayList<>();
        List<Doc> documents = new ArrayList<>();
        List<Object> diagnoses = new ArrayList<>();
        boolean read;
        transient String profileId;
    }

    /** For tests: a new event on the profile's timeline, dated [daysAgo] days back; its id. */
    public String addTimelineEvent(String profileId, String category, String title, String description, int daysAgo) {
        return event(profiles.get(profileId), category, "doctor", title, description, daysAgo(daysAgo)).uuid;
    }

    /** For tests: whether the event with this title has been read. */
    public boolean timelineEventRead(String title) {
        for (TimelineEvent event : events) if (event.title.equals(title)) return event.read;
        throw new IllegalArgumentException("no event " + title);
    }

    /** For tests: gives the profile a further tariff of its first one's icon and premium (e.g. "chi-expat", whose customers have to-dos). */
    public void addTariff(String profileId, String id, String label) {
        Profile profile = profiles.get(profileId);
        Tariff tariff = new Tariff();
        tariff.id = id;
        tariff.label = label;
        tariff.icon = profile.tariffs.get(0).icon;
        tariff.basePremium = profile.tariffs.get(0).basePremium;
        tariff.benefits = new String[0][];
        profile.tariffs.add(tariff);
    }

    /** For tests: the state of the to-do with this title ("customer_action_required", "completed", ...). */
    public String toDoState(String title) {
        for (ToDo todo : todos) if (todo.title.equals(title)) return todo.state;
        throw new IllegalArgumentException("no to-do " + title);
    }

    static final class Location {
        double latitude;
        double longitude;

        Location(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    static final class ToDo {
        String id;
        String profile_id;
        String type;
        String state;
        String action;
        String message;
        Date due_date;
        Date created;
        String title;
        String description;
        Map<String, Object> additional_information;
    }

    static final class CheckupDef {
        String id;
        String name;
        String description;
        int startAge;
        int months;
        String recurrence;
        String doctorType;
        String reason;
        String[][] fees;
    }

    static final class PerformedCheckup {
        String id;
        Date performed_date;
        transient String profileId;
        transient String checkupId;
    }

    // ---- chat

    static final class Person {
        String id;
        String name;

        Person(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Message {
        String messageId;
        String conversationId;
        Person author;
        Date timestamp;
        String status;
        String type;
        JsonObject data;
    }

    static final class Conversation {
        String conversationId;
        boolean isArchived;
        Person client;
        Person partner;
        String status;
        String ratingStatus;
        transient Integer rating;
        transient String profileId;
        transient List<Message> messages = new ArrayList<>();
    }

    // ---- inventory

    static final class TariffClass {
        String name;
        String summary;
        String type;
        String icon;
        String url;
        String categoryId;
    }

    static final class FaqItem {
        String question;
        String answer;
        List<Map<String, String>> actions = new ArrayList<>();
    }

    static final class Specialty {
        String identifier;
        String label;
        boolean isSpecialist;
        transient String onlyGender;
        transient int maxAge;

        Specialty(String identifier, String label, boolean specialist, String onlyGender, int maxAge) {
            this.identifier = identifier;
            this.label = label;
            this.isSpecialist = specialist;
            this.onlyGender = onlyGender;
            this.maxAge = maxAge;
        }
    }

    static final class Reason {
        String identifier;
        String label;

        Reason(String identifier, String label) {
            this.identifier = identifier;
            this.label = label;
        }
    }

    static final class Partner {
        String identifier;
        String name;
        String category;
        String icon;
        Map<String, String> deal = new LinkedHashMap<>();
    }

    static final class Survey {
        Date publicationDate;
        String title;
        int reward;

        Survey(Date publicationDate, String title, int reward) {
            this.publicationDate = publicationDate;
            this.title = title;
            this.reward = reward;
        }
    }

    // ---- helpers

    static String id() {
        return UUID.randomUUID().toString();
    }

    static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar.getTime();
    }

    static Date day(String yyyyMmDd) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            return format.parse(yyyyMmDd);
        } catch (ParseException | NullPointerException e) {
            throw BackendServer.badRequest("not a yyyy-MM-dd date: " + yyyyMmDd);
        }
    }

    // ---- demo data

    private void seed() {
        Account demo = account(DEMO_EMAIL, DEMO_PASSWORD, "customer", "Anna Beispiel", "p-anna");
        demo.referralCode = "ANNA24";
        account(AGENT_EMAIL, AGENT_PASSWORD, "agent", "Lea from Service", "agent-lea");

        Tariff comfort = new Tariff();
        comfort.id = "comfort";
        comfort.label = "Comfort";
        comfort.icon = new Icon();
        comfort.icon.url = "https://example.org/icons/comfort.png";
        comfort.icon.primary_color = "#1E5AA8";
        comfort.icon.secondary_color = "#E8F0FB";
        comfort.excess_rate = 20;
        comfort.basePremium = 41250;
        comfort.deductible = 50000;
        comfort.benefits = new String[][] {
                {"de", "Ambulant", "Arztbesuche", "Arzt- und Facharztbesuche", "100 %"},
                {"de", "Zahn", "Zahnreinigung", "Zweimal im Jahr", "100 %"},
                {"en", "Outpatient", "Doctor visits", "General and specialist visits", "100 %"},
                {"en", "Dental", "Tooth cleaning", "Twice a year", "100 %"}};

        Profile anna = profile("p-anna", demo, "Anna", "Beispiel", "female", "1988-04-12", true, comfort);
        anna.bank_account = new BankAccount("DE89370400440532013000");
        anna.consents.add(new Consent("online_doctor_appointment_3rd_party", true));
        anna.consents.add(new Consent("health_x_participation", true));
        for (String name : new String[] {"appointment_booking_available", "can_upload_documents", "health_checkups",
                "health_x", "child_coinsurance_application_available", "refer_friend", "has_deductible", "sepa_debit"}) {
            anna.attributes.add(new Attribute(name, "enabled"));
        }
        anna.attributes.add(new Attribute("video_consultation_available", "disabled"));
        Profile ben = profile("p-ben", demo, "Ben", "Beispiel", "male", "2019-06-01", false, comfort);
        ben.attributes.add(new Attribute("appointment_booking_available", "enabled"));
        ben.attributes.add(new Attribute("health_checkups", "enabled"));
        ben.attributes.add(new Attribute("video_consultation_available", "enabled"));
        ben.consents = anna.consents; // the account holder gives consents for the whole account

        categories.add(new Category("invoice", "en", "Invoices", "Invoices you sent us"));
        categories.add(new Category("statement", "en", "Statements", "Our statements on your claims"));
        categories.add(new Category("letter", "en", "Letters", "Letters about your contract"));
        categories.add(new Category("invoice", "de", "Rechnungen", "Von dir eingereichte Rechnungen"));
        categories.add(new Category("statement", "de", "Abrechnungen", "Unsere Abrechnungen deiner Rechnungen"));
        categories.add(new Category("letter", "de", "Briefe", "Briefe zu deinem Vertrag"));

        Doc invoice = document(anna, "Invoice Dr. Weber", "specialist-invoice", "invoice", daysAgo(40), true);
        Doc statement = document(anna, "Statement for your invoice", "statement", "statement", daysAgo(30), true);
        document(anna, "Your insurance certificate", "letter", "letter", daysAgo(3), false);
        Claim claim = new Claim();
        claim.id = id();
        claim.profileId = anna.profile_id;
        claim.initiating_document_id = invoice.uuid;
        claim.status = "Done";
        claim.resolved = statement.created;
        claim.resolution_document_details = new Resolution();
        claim.resolution_document_details.invoice_amount = 12000;
        claim.resolution_document_details.refund_amount = 9000;
        claim.resolution_document_details.settlement_amount = 12000;
        claim.resolution_document_details.disbursement_amount = 9000;
        claim.resolution_documents.add(statement.uuid);
        claims.add(claim);

        TimelineEvent welcome = event(anna, "welcome", "notification", "Welcome", "Nice to have you with us.", daysAgo(60));
        welcome.read = true;
        event(anna, "contract_start", "protection", "Your contract starts", "Comfort tariff", daysAgo(58)).read = true;
        TimelineEvent visit = event(anna, "doctor_visit", "doctor", "Visit at Dr. Weber", "Check of the knee", daysAgo(41));
        visit.address = new Address("Invalidenstraße", "3", "10115", "Berlin", "");
        visit.map = new Location(52.5306, 13.3830);
        visit.contact = new Contact("praxis@example.org", "+49 30 5550100");
        visit.documents.add(invoice);
        visit.documents.add(statement);
        visit.diagnoses.add(Collections.singletonMap("description", "Knee strain"));
        visit.diagnoses.add(Collections.singletonMap("description", "Meniscus irritation"));
        visit.medications.add(medication("Ibuprofen 400", "https://example.org/medications/ibuprofen"));
        visit.medications.add(medication("Diclofenac gel", "https://example.org/medications/diclofenac"));
        visit.treatments.add(medication("Physiotherapy", "Six sessions of physiotherapy"));
        visit.treatments.add(medication("Bandage", "Knee bandage for two weeks"));

        ToDo upload = todo(anna, "upload_document", "upload_document", "Invoice missing",
                "Please send us the invoice of your hospital stay.", 14);
        upload.message = "Upload the invoice as a document.";
        ToDo visa = todo(anna, "current_visa", "upload_document", "Visa expires", "Please send us your renewed visa.", 30);
        visa.additional_information = new LinkedHashMap<>();
        visa.additional_information.put("visa_expiry", daysAgo(-45));

        checkup("general_checkup", "General check-up", "Check of heart, circulation and kidneys.", 35, 36,
                "every 3 years", "general_practitioner", "checkup", new String[][] {{"GOÄ", "29", "Health examination"},
                {"GOÄ", "3", "Consultation of at least 10 minutes"}, {"EBM", "01732", "Health check-up"}});
        checkup("skin_cancer_screening", "Skin cancer screening", "Examination of the whole skin.", 35, 24,
                "every 2 years", "dermatologist", "screening", new String[0][]);
        checkup("professional_tooth_cleaning", "Professional tooth cleaning", "Removes plaque and tartar.", 18, 6,
                "every 6 months", "dentist", "tooth_cleaning", new String[][] {{"GOZ", "1040", "Professional cleaning per tooth"}});
        checkup("vaccination_check", "Vaccination check", "Review of your vaccinations.", 0, 12,
                "every year", "general_practitioner", "vaccination", new String[0][]);
        PerformedCheckup cleaning = new PerformedCheckup();
        cleaning.id = id();
        cleaning.profileId = anna.profile_id;
        cleaning.checkupId = "professional_tooth_cleaning";
        cleaning.performed_date = daysAgo(100);
        performed.add(cleaning);

        doctorTypes.add(new Specialty("general_practitioner", "General practitioner", false, null, 200));
        doctorTypes.add(new Specialty("pediatrician", "Pediatrician", true, null, 17));
        doctorTypes.add(new Specialty("gynecologist", "Gynecologist", true, "female", 200));
        doctorTypes.add(new Specialty("dermatologist", "Dermatologist", true, null, 200));
        doctorTypes.add(new Specialty("dentist", "Dentist", true, null, 200));
        reasons.put("general_practitioner", Arrays.asList(new Reason("checkup", "Check-up"),
                new Reason("vaccination", "Vaccination"), new Reason("acute", "Acute complaints")));
        reasons.put("pediatrician", Arrays.asList(new Reason("u_examination", "U examination"),
                new Reason("vaccination", "Vaccination"), new Reason("acute", "Acute complaints")));
        reasons.put("gynecologist", Arrays.asList(new Reason("screening", "Screening"), new Reason("acute", "Acute complaints")));
        reasons.put("dermatologist", Arrays.asList(new Reason("screening", "Skin screening"), new Reason("acute", "Acute complaints")));
        reasons.put("dentist", Arrays.asList(new Reason("tooth_cleaning", "Tooth cleaning"), new Reason("pain", "Tooth pain")));

        String[][] inventory = {
                {"Basic", "Statutory level at a low premium", "basic", "inpatient"},
                {"Comfort", "Single room and head physician", "comfort", "inpatient"},
                {"Dental Plus", "Tooth cleaning and implants", "dental", "dental"}};
        for (String[] row : inventory) {
            TariffClass tariff = new TariffClass();
            tariff.name = row[0];
            tariff.summary = row[1];
            tariff.type = row[2];
            tariff.icon = "https://example.org/icons/" + row[2] + ".png";
            tariff.url = "https://example.org/tariffs/" + row[2];
            tariff.categoryId = row[3];
            tariffInventory.add(tariff);
        }
        faq("private_health", "How do I submit an invoice?", "Scan it in the app and send it in the documents tab.", "upload");
        faq("private_health", "When is my invoice refunded?", "Usually within ten working days.", null);
        faq("freemium", "How do I become a customer?", "Choose a tariff and apply online.", "tariffs");

        String[][] directory = {
                {"Musterstraße", "12", "10115", "Berlin"}, {"Musterstraße", "14", "10115", "Berlin"},
                {"Invalidenstraße", "3", "10115", "Berlin"}, {"Hauptstraße", "1", "20095", "Hamburg"},
                {"Hauptstraße", "7", "80331", "München"}, {"Bahnhofstraße", "22", "50667", "Köln"},
                {"Gartenweg", "5", "60311", "Frankfurt am Main"}, {"Lindenallee", "9", "04109", "Leipzig"}};
        for (String[] row : directory) addressDirectory.add(new Address(row[0], row[1], row[2], row[3], ""));

        Partner gym = new Partner();
        gym.identifier = "fit-club";
        gym.name = "Fit Club";
        gym.category = "move";
        gym.icon = "https://example.org/partners/fit-club.png";
        gym.deal.put("type", "discount-code");
        gym.deal.put("title", "First month free");
        gym.deal.put("description", "Train a month for free in every Fit Club.");
        gym.deal.put("callToActionLabel", "Get voucher");
        gym.deal.put("callToActionUrl", "https://example.org/partners/fit-club/deal");
        healthXPartners.add(gym);
        Partner yoga = new Partner();
        yoga.identifier = "yoga-app";
        yoga.name = "Yoga App";
        yoga.category = "relax";
        yoga.icon = "https://example.org/partners/yoga-app.png";
        yoga.deal.put("type", "signup-link");
        yoga.deal.put("title", "Three months premium");
        yoga.deal.put("description", "Sign up and practise with premium lessons.");
        yoga.deal.put("callToActionLabel", "Sign up");
        yoga.deal.put("callToActionUrl", "https://example.org/partners/yoga-app/signup");
        healthXPartners.add(yoga);
        surveys.put(anna.profile_id, new ArrayList<>(Arrays.asList(
                new Survey(daysAgo(20), "How do you sleep?", 500), new Survey(daysAgo(5), "Your daily steps", 300))));

        Conversation archived = new Conversation();
        archived.conversationId = id();
        archived.profileId = anna.profile_id;
        archived.client = new Person(demo.id, demo.name);
        archived.partner = new Person("agent-lea", "Lea from Service");
        archived.status = "closed";
        archived.isArchived = true;
        archived.ratingStatus = "read";
        archived.rating = 5;
        conversations.put(archived.conversationId, archived);
        message(archived, archived.client, "Is my new address saved?", daysAgo(9));
        message(archived, archived.partner, "Yes, it is saved. Anything else?", daysAgo(9));
        for (Message message : archived.messages) message.status = "read";

        // the app used without a login ("Try the app", freemium): its requests carry no access token and act for
        // this guest, whose one profile is marked freemium and holds nothing yet
        Account guest = account(GUEST_EMAIL, id(), "customer", "Guest", GUEST_ID);
        Profile trial = profile("p-guest", guest, "Guest", "", "diverse", "1990-01-01", true, null);
        trial.tariffs.clear();
        trial.policy_number = null;
        trial.contract_number = null;
        trial.product_groups.clear();
        trial.attributes.add(new Attribute("freemium", "enabled"));
    }

    private Profile profile(String id, Account account, String first, String last, String gender, String birth,
                            boolean primary, Tariff tariff) {
        Profile profile = new Profile();
        profile.profile_id = id;
        profile.accountId = account.id;
        profile.first_name = first;
        profile.last_name = last;
        profile.display_name = first + " " + last;
        profile.gender = gender;
        profile.date_of_birth = day(birth);
        profile.policy_number = "Q-" + (100200300 + profiles.size());
        profile.contract_number = "C-4711";
        profile.contact = new Contact(account.email, "+49 30 1234567");
        profile.address = new Address("Musterstraße", "12", "10115", "Berlin", "");
        profile.is_primary_profile = primary;
        profile.tariffs.add(tariff);
        profile.product_groups.add("private_health");
        profile.application_date = daysAgo(58);
        profiles.put(id, profile);
        return profile;
    }

    /** The filter group (the app's filter categories, sent as type_lists) that a document's type and category fall in. */
    static String typeList(Doc doc) {
        if ("statement".equals(doc.type)) return "settlements";
        if (doc.category.endsWith("invoice") || doc.category.equals("from_customer") || doc.category.equals("quote-for-services")) return "invoices";
        if (doc.category.equals("medical-certificate")) return "certificates";
        if (doc.category.equals("letter") || doc.category.equals("personal-document")) return "contract";
        return doc.category.equals("health-x") ? "health-x" : "other";
    }

    Doc document(Profile owner, String name, String category, String type, Date created, boolean read) {
        Doc doc = new Doc();
        doc.uuid = id();
        doc.profileId = owner.profile_id;
        doc.name = name;
        doc.category = category;
        doc.type = type;
        doc.created = created;
        doc.read = read;
        doc.marked_as_paid = false;
        documents.put(doc.uuid, doc);
        return doc;
    }

    TimelineEvent event(Profile owner, String category, String display, String title, String description, Date when) {
        TimelineEvent event = new TimelineEvent();
        event.uuid = id();
        event.profileId = owner.profile_id;
        event.category = category;
        event.display_category = display;
        event.title = title;
        event.description = description;
        event.timestamp = when;
        events.add(event);
        return event;
    }

    /** A medication ({title, link}) or, with a description as second value, a treatment ({title, description}). */
    private static Map<String, String> medication(String title, String linkOrDescription) {
        Map<String, String> item = new LinkedHashMap<>();
        item.put("title", title);
        item.put(linkOrDescription.startsWith("https:") ? "link" : "description", linkOrDescription);
        return item;
    }

    private ToDo todo(Profile owner, String type, String action, String title, String description, int dueInDays) {
        ToDo todo = new ToDo();
        todo.id = id();
        todo.profile_id = owner.profile_id;
        todo.type = type;
        todo.action = action;
        todo.state = "customer_action_required";
        todo.title = title;
        todo.description = description;
        todo.created = daysAgo(2);
        todo.due_date = daysAgo(-dueInDays);
        todos.add(todo);
        return todo;
    }

    private void checkup(String id, String name, String description, int startAge, int months, String recurrence,
                         String doctorType, String reason, String[][] fees) {
        CheckupDef checkup = new CheckupDef();
        checkup.id = id;
        checkup.name = name;
        checkup.description = description;
        checkup.startAge = startAge;
        checkup.months = months;
        checkup.recurrence = recurrence;
        checkup.doctorType = doctorType;
        checkup.reason = reason;
        checkup.fees = fees;
        checkups.add(checkup);
    }

    private void faq(String group, String question, String answer, String action) {
        FaqItem item = new FaqItem();
        item.question = question;
        item.answer = answer;
        if (action != null) {
            Map<String, String> link = new LinkedHashMap<>();
            link.put("title", "Open");
            link.put("type", action);
            link.put("tracking_id", "faq_" + action);
            item.actions.add(link);
        }
        faq.computeIfAbsent(group, g -> new ArrayList<>()).add(item);
    }

    /** A profile's contract joins a product group (e.g. "company", a collective contract). */
    public synchronized void addProductGroup(String profileId, String group) {
        profiles.get(profileId).product_groups.add(group);
    }

    /** A chat conversation as tests read it: its status, rating status and rating, then "author: text [document title]" per message. */
    public synchronized List<String> chat(String conversationId) {
        Conversation conversation = conversations.get(conversationId);
        List<String> lines = new ArrayList<>();
        lines.add(conversation.status + " " + conversation.ratingStatus + " " + conversation.rating);
        for (Message message : conversation.messages) {
            String document = "document".equals(message.type) ? " [" + message.data.get("documentTitle").getAsString() + "]" : "";
            lines.add(message.author.id + ": " + message.data.get("content").getAsString() + document);
        }
        return lines;
    }

    /** For tests: the account's profiles as the profiles endpoint sends them (JSON), in its order. */
    public synchronized List<String> profilesJson(String email) {
        List<String> result = new ArrayList<>();
        for (Profile profile : profilesOf(accountByEmail(email))) result.add(BackendServer.GSON.toJson(profile));
        return result;
    }

    /** For tests: whether [password] is the account's password now. */
    public synchronized boolean hasPassword(String email, String password) {
        return checkPassword(accountByEmail(email), password);
    }

    /** For tests: the feedback received, as sent (with the profile id), oldest first. */
    public synchronized List<String> feedbackJson() {
        List<String> result = new ArrayList<>();
        for (JsonObject item : feedback) result.add(item.toString());
        return result;
    }

    Message message(Conversation conversation, Person author, String text, Date when) {
        Message message = new Message();
        message.messageId = id();
        message.conversationId = conversation.conversationId;
        message.author = author;
        message.timestamp = when;
        message.status = "sent";
        message.type = "text";
        message.data = new JsonObject();
        message.data.addProperty("content", text);
        conversation.messages.add(message);
        return message;
    }
}
