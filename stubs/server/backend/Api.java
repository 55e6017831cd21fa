// Backend stand-in (stubs/server): the REST endpoints of the app's Retrofit interfaces, each answer computed from the
// Store and the request. Paths without a leading slash in the app sit under the base path of their endpoint setting
// (appointments/, health-prompts/, health-x/, killswitch/, notifications/).
package backend;

import static backend.BackendServer.badRequest;
import static backend.BackendServer.forbidden;
import static backend.BackendServer.notFound;

import backend.BackendServer.ApiError;
import backend.BackendServer.Raw;
import backend.BackendServer.Req;
import backend.Store.Account;
import backend.Store.Address;
import backend.Store.CheckupDef;
import backend.Store.Doc;
import backend.Store.PerformedCheckup;
import backend.Store.Profile;
import backend.Store.Specialty;
import backend.Store.StoredFile;
import backend.Store.Tariff;
import backend.Store.TimelineEvent;
import backend.Store.ToDo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api {
    private static final String P = "/api/user/customer/profiles/{profile}";

    private final Store s;
    private final Chat chat;
    private final List<Object[]> routes = new ArrayList<>();

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    Api(Store store, Chat chat) {
        this.s = store;
        this.chat = chat;
        auth();
        profiles();
        documents();
        care();
        contract();
        chatAndDevice();
    }

    /**
     * First route whose pattern and method fit; 404 for an unknown path, 405 for a known path with another method; 503
     * for every request while down for maintenance (setting backend.maintenance).
     */
    Object handle(Req r) throws Exception {
        if (s.maintenance) throw new ApiError(503, 50301, "Down for maintenance");
        boolean pathKnown = false;
        for (Object[] route : routes) {
            Matcher matcher = ((Pattern) route[1]).matcher(r.path);
            if (!matcher.matches()) continue;
            pathKnown = true;
            if (!route[0].equals(r.method)) continue;
            @SuppressWarnings("unchecked") List<String> names = (List<String>) route[2];
            for (int i = 0; i < names.size(); i++) r.params.put(names.get(i), matcher.group(i + 1));
            return ((Handler) route[3]).handle(r);
        }
        if (pathKnown) throw new ApiError(405, 40501, "Method not allowed");
        throw notFound("Path " + r.path);
    }

    private void on(String method, String path, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\{(\\w+)}").matcher(path);
        StringBuffer regex = new StringBuffer();
        while (matcher.find()) {
            names.add(matcher.group(1));
            matcher.appendReplacement(regex, "([^/]+)");
        }
        matcher.appendTail(regex);
        routes.add(new Object[] {method, Pattern.compile(regex.toString()), names, handler});
    }

    // ---- sign-in: password, then the code sent to the customer (X-ON-VERIFICATION-CODE), then tokens

    private void auth() {
        on("POST", "/api/auth/otto/accounts/api-credentials", r -> {
            JsonObject body = r.json();
            Account account = s.accountByEmail(str(body, "email"));
            if (account == null || !s.checkPassword(account, str(body, "password"))) {
                throw new ApiError(401, 40101, "Wrong email or password");
            }
            Store.PendingLogin login = new Store.PendingLogin();
            login.accountId = account.id;
            login.code = String.format(Locale.ROOT, "%06d", s.random.nextInt(1_000_000));
            login.expiresAt = System.currentTimeMillis() + 10 * 60_000;
            String token = Store.id();
            s.pendingLogins.put(token, login);
            s.send(account.email, "Your verification code: " + login.code);
            return map("api_credentials_token", token);
        });
        on("GET", "/api/auth/otto/accounts/api-credentials/{token}", r -> {
            Store.PendingLogin login = s.pendingLogins.get(r.p("token"));
            if (login == null || login.expiresAt < System.currentTimeMillis()) {
                s.pendingLogins.remove(r.p("token"));
                throw notFound("Sign-in");
            }
            if (!login.code.equals(r.header("X-ON-VERIFICATION-CODE"))) {
                if (++login.attempts >= 5) s.pendingLogins.remove(r.p("token"));
                throw new ApiError(401, 40102, "Wrong verification code");
            }
            s.pendingLogins.remove(r.p("token"));
            return s.issueTokens(s.accounts.get(login.accountId));
        });
        on("POST", "/api/auth/otto/accounts/refreshed-api-credentials", r -> {
            Store.Session session = s.sessions.remove(str(r.json(), "refresh_token"));
            if (session == null) throw new ApiError(401, Jwt.REVOKED, "Refresh token not valid");
            s.liveAccessTokens.remove(session.accessId);
            return s.issueTokens(s.accounts.get(session.accountId));
        });
        on("POST", "/api/auth/otto/password-reset/send-reset-mail", r -> {
            String email = required(r.json(), "email");
            Account account = s.accountByEmail(email);
            if (account != null) s.send(account.email, "Reset your password: https://example.org/password-reset/" + Store.id());
            return null;
        });
        on("POST", "/api/auth/customer/update-password", r -> {
            Account account = me(r);
            JsonObject body = r.json();
            if (!s.checkPassword(account, str(body, "current_password"))) throw badRequest("The current password is wrong");
            String password = str(body, "new_password");
            if (password == null || password.length() < 8) throw badRequest("The new password needs 8 characters or more");
            s.setPassword(account, password);
            return null;
        });
    }

    private Account me(Req r) {
        String header = r.header("Authorization");
        if (header == null || !header.startsWith("Bearer")) throw new ApiError(401, Jwt.INVALID, "Access token missing");
        if (header.substring(6).trim().isEmpty()) return s.accounts.get(Store.GUEST_ID); // the app without a login (freemium)
        return s.authenticate(header.substring(6).trim());
    }

    /** A profile of the signed-in account; any other id is answered 403, on which the app drops its stored id. */
    private Profile own(Account account, String profileId) {
        Profile profile = s.profiles.get(profileId);
        if (profile == null || !profile.accountId.equals(account.id)) throw forbidden("No access to profile " + profileId);
        return profile;
    }

    private Profile own(Req r) {
        return own(me(r), r.p("profile"));
    }

    // ---- profiles and family members

    private void profiles() {
        on("GET", "/api/user/customer/profiles", r -> s.profilesOf(me(r)));
        on("POST", P + "/child-coinsurance-application", r -> {
            Profile parent = own(r);
            if ("not_supported".equals(parent.attribute("child_coinsurance_application_available"))) {
                throw forbidden("Child applications are not available for this profile");
            }
            Map<String, String> form = new HashMap<>();
            List<Object[]> attachments = new ArrayList<>();
            r.multipart(form, attachments);
            for (String field : new String[] {"gender", "first_name", "last_name", "date_of_birth", "start_date"}) {
                if (form.get(field) == null || form.get(field).trim().isEmpty()) throw badRequest(field + " is required");
            }
            if (!form.get("gender").matches("male|female")) throw badRequest("gender must be male or female");
            Date birth = Store.day(form.get("date_of_birth"));
            Store.day(form.get("start_date"));
            if (birth.after(new Date())) throw badRequest("date_of_birth lies in the future");
            if (attachments.isEmpty()) throw badRequest("a birth certificate is required");
            Profile child = new Profile();
            child.profile_id = "p-" + Store.id().substring(0, 8);
            child.accountId = parent.accountId;
            child.first_name = form.get("first_name").trim();
            child.last_name = form.get("last_name").trim();
            child.display_name = child.first_name + " " + child.last_name;
            child.gender = form.get("gender");
            child.date_of_birth = birth;
            child.contact = parent.contact;
            child.address = parent.address;
            child.consents = parent.consents;
            child.tariffs.addAll(parent.tariffs);
            child.product_groups.addAll(parent.product_groups);
            child.application_date = new Date();
            for (Object[] attachment : attachments) child.attachmentIds.add(storeFile(child, (byte[]) attachment[1], (String) attachment[2]).uuid);
            s.profiles.put(child.profile_id, child);
            s.event(parent, "child_application", "protection", "Application for " + child.display_name + " received",
                    attachments.size() + " attachment(s), start " + form.get("start_date"), new Date());
            return null;
        });
        on("PUT", P + "/address", r -> {
            Profile profile = own(r);
            JsonObject body = r.json();
            Address address = new Address(required(body, "street"), required(body, "street_number"), required(body, "zip"),
                    required(body, "city"), str(body, "additional"));
            if (!address.zip.matches("\\d{5}")) throw badRequest("zip must have five digits");
            profile.address = address;
            return address;
        });
        on("PUT", P + "/bank-account", r -> {
            Profile profile = own(r);
            String iban = String.valueOf(str(r.json(), "iban")).replace(" ", "").toUpperCase(Locale.ROOT);
            if (iban.isEmpty() || iban.equals("NULL")) {
                profile.bank_account = null;
                return new Store.BankAccount("");
            }
            if (!validIban(iban)) throw badRequest("Invalid IBAN");
            profile.bank_account = new Store.BankAccount(iban);
            return profile.bank_account;
        });
        on("PUT", P + "/consents", r -> {
            Profile profile = own(r);
            JsonObject body = r.json();
            String type = required(body, "type");
            if (!body.has("consented") || !body.get("consented").isJsonPrimitive()) throw badRequest("consented is required");
            profile.consents.removeIf(consent -> consent.type.equals(type));
            profile.consents.add(new Store.Consent(type, body.get("consented").getAsBoolean()));
            return null;
        });
        on("GET", "/api/address/otto/addresses", r -> {
            me(r);
            List<Address> found = new ArrayList<>();
            String[] words = r.requireQ("q").toLowerCase(Locale.ROOT).split("[\\s,]+");
            for (Address address : s.addressDirectory) {
                String text = (address.street + " " + address.street_number + " " + address.zip + " " + address.city)
                        .toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) all &= text.contains(word);
                if (all && found.size() < 10) found.add(address);
            }
            return found;
        });
    }

    static boolean validIban(String iban) {
        if (!iban.matches("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}")) return false;
        StringBuilder digits = new StringBuilder();
        for (char c : (iban.substring(4) + iban.substring(0, 4)).toCharArray()) digits.append(Character.getNumericValue(c));
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }

    // ---- documents, uploaded files, claims

    private void documents() {
        on("POST", P + "/files", r -> {
            Profile profile = own(r);
            if (r.body.length == 0) throw badRequest("The file is empty");
            String type = r.header("Content-Type");
            return map("uuid", storeFile(profile, r.body, type == null ? "application/octet-stream" : type).uuid);
        });
        on("GET", P + "/documents/unread-count", r -> {
            Profile profile = own(r);
            int unread = 0;
            for (Doc doc : s.documents.values()) if (doc.profileId.equals(profile.profile_id) && !Boolean.TRUE.equals(doc.read)) unread++;
            return map("unread_documents_count", unread);
        });
        on("GET", P + "/documents", r -> {
            Profile profile = own(r);
            List<String> ids = BackendServer.split(r.q("document_ids"));
            List<String> types = BackendServer.split(r.q("type_lists"));
            Date from = r.q("from") == null ? null : Store.day(r.q("from"));
            Date to = r.q("to") == null ? null : plus(Store.day(r.q("to")), Calendar.DAY_OF_YEAR, 1);
            List<Doc> result = new ArrayList<>();
            for (Doc doc : s.documents.values()) {
                if (doc.profileId.equals(profile.profile_id)
                        && (ids.isEmpty() || ids.contains(doc.uuid))
                        && (types.isEmpty() || types.contains(doc.type) || types.contains(doc.category) || types.contains(Store.typeList(doc)))
                        && (from == null || !doc.created.before(from))
                        && (to == null || doc.created.before(to))) {
                    result.add(doc);
                }
            }
            result.sort(Comparator.comparing((Doc doc) -> doc.created).reversed());
            return result;
        });
        on("POST", P + "/documents", r -> {
            Profile profile = own(r);
            JsonObject body = r.json();
            List<StoredFile> pages = new ArrayList<>();
            if (!body.has("uploaded_file_ids") || !body.get("uploaded_file_ids").isJsonArray()
                    || body.getAsJsonArray("uploaded_file_ids").size() == 0) {
                throw badRequest("uploaded_file_ids is required");
            }
            for (JsonElement id : body.getAsJsonArray("uploaded_file_ids")) {
                StoredFile file = s.files.get(id.getAsString());
                if (file == null || !file.profileId.equals(profile.profile_id)) throw notFound("File " + id.getAsString());
                if (file.used) throw badRequest("File " + file.uuid + " belongs to a document already");
                pages.add(file);
            }
            ToDo todo = null;
            JsonObject links = body.has("mapping_links") ? body.getAsJsonObject("mapping_links") : null;
            if (links != null && links.has("customer_todo_id")) {
                todo = todo(profile, links.get("customer_todo_id").getAsString());
            }
            Doc doc = s.document(profile, "Upload of " + new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date())
                    + " (" + pages.size() + (pages.size() == 1 ? " page)" : " pages)"), "from_customer", "invoice", new Date(), true);
            doc.description = "Sent in for refund";
            doc.metadata = body.getAsJsonObject("metadata");
            for (StoredFile file : pages) {
                file.used = true;
                doc.fileIds.add(file.uuid);
            }
            Store.Claim claim = new Store.Claim();
            claim.id = Store.id();
            claim.profileId = profile.profile_id;
            claim.initiating_document_id = doc.uuid;
            claim.status = "Submitted";
            s.claims.add(claim);
            if (todo != null) todo.state = "completed";
            Map<String, Object> created = map("uuid", doc.uuid);
            created.put("name", doc.name);
            return created;
        });
        on("PUT", P + "/documents/{doc}/paid", r -> {
            doc(own(r), r.p("doc")).marked_as_paid = true;
            return null;
        });
        on("DELETE", P + "/documents/{doc}/paid", r -> {
            doc(own(r), r.p("doc")).marked_as_paid = false;
            return null;
        });
        on("PUT", P + "/documents/{doc}/read", r -> {
            doc(own(r), r.p("doc")).read = true;
            return null;
        });
        on("GET", P + "/documents/{doc}/aggregate-pdf", r -> {
            Doc doc = doc(own(r), r.p("doc"));
            List<byte[]> pages = new ArrayList<>();
            for (String id : doc.fileIds) pages.add(s.files.get(id).bytes);
            // Each page by its bytes: the app labels every page PDF, whatever it is (PageUploadAction).
            if (pages.size() == 1 && Pdf.isPdf(pages.get(0))) return new Raw(pages.get(0), "application/pdf");
            return new Raw(Pdf.write(pages, doc.name + " - " + new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(doc.created)),
                    "application/pdf");
        });
        on("GET", P + "/documents/{doc}/thumbnail", r -> {
            for (String id : doc(own(r), r.p("doc")).fileIds) {
                StoredFile file = s.files.get(id);
                if (file.contentType.startsWith("image/")) return new Raw(file.bytes, file.contentType);
            }
            throw notFound("Thumbnail");
        });
        on("GET", P + "/document-categories", r -> {
            own(r);
            String accepted = r.header("Accept-Language");
            String language = accepted != null && accepted.toLowerCase(Locale.ROOT).startsWith("en") ? "en" : "de";
            List<Store.Category> result = new ArrayList<>();
            for (Store.Category category : s.categories) if (category.language.equals(language)) result.add(category);
            return result;
        });
        on("GET", "/api/claim/customer/profiles/{profile}/claims", r -> {
            Profile profile = own(r);
            List<Store.Claim> result = new ArrayList<>();
            for (Store.Claim claim : s.claims) if (claim.profileId.equals(profile.profile_id)) result.add(claim);
            return result;
        });
        on("GET", P + "/gini/client-token", r -> {
            own(r);
            String token = Store.id();
            s.paymentTokens.put(token, System.currentTimeMillis() + 3_600_000);
            Map<String, Object> answer = map("token", token);
            answer.put("ttl", 3600);
            return answer;
        });
    }

    private StoredFile storeFile(Profile owner, byte[] bytes, String type) {
        StoredFile file = new StoredFile();
        file.uuid = Store.id();
        file.profileId = owner.profile_id;
        file.contentType = type;
        file.bytes = bytes;
        s.files.put(file.uuid, file);
        return file;
    }

    private Doc doc(Profile profile, String id) {
        Doc doc = s.documents.get(id);
        if (doc == null || !doc.profileId.equals(profile.profile_id)) throw notFound("Document " + id);
        return doc;
    }

    // ---- timeline, to-dos, check-ups, appointments, prompts

    private void care() {
        on("GET", P + "/timeline-events/unread-count", r -> {
            int unread = 0;
            for (TimelineEvent event : events(own(r))) if (!event.read) unread++;
            return map("unread_timeline_events_count", unread);
        });
        on("GET", P + "/timeline-events", r -> events(own(r)));
        on("GET", P + "/timeline-events/{event}", r -> event(own(r), r.p("event")));
        on("PUT", P + "/timeline-events/{event}/read", r -> {
            event(own(r), r.p("event")).read = true;
            return null;
        });
        on("GET", P + "/customer-todos/open-todos-count", r -> map("count", openTodos(own(r))));
        on("GET", P + "/customer-todos", r -> {
            Profile profile = own(r);
            List<ToDo> result = new ArrayList<>();
            for (ToDo todo : s.todos) if (todo.profile_id.equals(profile.profile_id)) result.add(todo);
            result.sort(Comparator.comparing((ToDo todo) -> todo.due_date));
            return result;
        });
        on("GET", P + "/health-checkups/available-checkups-count", r -> {
            Profile profile = own(r);
            int count = 0;
            for (CheckupDef checkup : s.checkups) if ((Boolean) checkup(profile, checkup).get("is_ready")) count++;
            return map("count", count);
        });
        on("GET", P + "/health-checkups", r -> {
            Profile profile = own(r);
            List<Map<String, Object>> result = new ArrayList<>();
            for (CheckupDef checkup : s.checkups) result.add(checkup(profile, checkup));
            return result;
        });
        on("GET", P + "/health-checkups/{checkup}", r -> {
            Profile profile = own(r);
            return checkup(profile, checkupDef(r.p("checkup")));
        });
        on("GET", P + "/health-checkups/{checkup}/regulated-checkup-fees", r -> {
            own(r);
            Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
            for (String[] fee : checkupDef(r.p("checkup")).fees) {
                Map<String, Object> info = map("cypher", fee[1]);
                info.put("description", fee[2]);
                groups.computeIfAbsent(fee[0], title -> new ArrayList<>()).add(info);
            }
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> group : groups.entrySet()) {
                Map<String, Object> entry = map("title", group.getKey());
                entry.put("fees", group.getValue());
                result.add(entry);
            }
            return result;
        });
        on("POST", P + "/health-checkups/{checkup}/performed-checkups", r -> {
            Profile profile = own(r);
            CheckupDef checkup = checkupDef(r.p("checkup"));
            Date date = Store.day(required(r.json(), "performed_date"));
            if (date.after(new Date())) throw badRequest("performed_date lies in the future");
            if (!(Boolean) checkup(profile, checkup).get("is_available")) throw badRequest("Check-up not available at this age");
            PerformedCheckup done = new PerformedCheckup();
            done.id = Store.id();
            done.profileId = profile.profile_id;
            done.checkupId = checkup.id;
            done.performed_date = date;
            s.performed.add(done);
            return null;
        });
        on("DELETE", P + "/performed-checkups/{performed}", r -> {
            Profile profile = own(r);
            if (!s.performed.removeIf(done -> done.id.equals(r.p("performed")) && done.profileId.equals(profile.profile_id))) {
                throw notFound("Performed check-up " + r.p("performed"));
            }
            return null;
        });
        on("GET", "/appointments/doctor-types", r -> offered(own(me(r), r.requireQ("profile_id"))));
        on("GET", "/appointments/appointment-reasons", r -> {
            Profile profile = own(me(r), r.requireQ("profile_id"));
            return s.reasons.get(specialty(profile, r.requireQ("doctor_type_identifier"), true).identifier);
        });
        on("POST", "/appointments/appointment", r -> {
            JsonObject body = r.json();
            Profile profile = own(me(r), required(body, "profile_id"));
            if (!"enabled".equals(profile.attribute("appointment_booking_available"))) throw forbidden("Booking is not available");
            if (!body.has("doctor") || !body.get("doctor").isJsonObject()) throw badRequest("doctor is required");
            if (!body.has("appointment") || !body.get("appointment").isJsonObject()) throw badRequest("appointment is required");
            Specialty specialty = specialty(profile, str(body.getAsJsonObject("doctor"), "type_identifier"), false);
            String reasonId = str(body, "appointment_reason_identifier");
            String reason = str(body, "appointment_reason_notes");
            for (Store.Reason known : s.reasons.get(specialty.identifier)) if (known.identifier.equals(reasonId)) reason = known.label;
            if (reason == null || reason.trim().isEmpty()) throw badRequest("a known appointment_reason_identifier or notes are required");
            String id = Store.id();
            body.addProperty("id", id);
            body.addProperty("status", "requested");
            s.appointments.add(body);
            TimelineEvent event = s.event(profile, "appointment_request", "doctor", "Appointment request: " + specialty.label,
                    reason + (str(body, "additional_freetext") == null ? "" : " - " + str(body, "additional_freetext")), new Date());
            event.uuid = id;
            return null;
        });
        on("GET", "/health-prompts/{profile}/health-prompts", r -> {
            Profile profile = own(r);
            List<Map<String, Object>> prompts = new ArrayList<>();
            int todos = openTodos(profile);
            int checkupsDue = 0;
            for (CheckupDef checkup : s.checkups) if ((Boolean) checkup(profile, checkup).get("is_ready")) checkupsDue++;
            if (profile.is_primary_profile && profile.bank_account == null) prompt(prompts, profile, "bank", "money", "Add your bank account so we can refund your invoices.");
            if (todos > 0) prompt(prompts, profile, "todos", "notification", "You have " + todos + " open to-do(s).");
            if (checkupsDue > 0) prompt(prompts, profile, "checkups", "doctor", checkupsDue + " check-up(s) are due.");
            return prompts;
        });
    }

    private List<TimelineEvent> events(Profile profile) {
        List<TimelineEvent> result = new ArrayList<>();
        for (TimelineEvent event : s.events) if (event.profileId.equals(profile.profile_id)) result.add(event);
        result.sort(Comparator.comparing((TimelineEvent event) -> event.timestamp).reversed());
        return result;
    }

    private TimelineEvent event(Profile profile, String id) {
        for (TimelineEvent event : events(profile)) if (event.uuid.equals(id)) return event;
        throw notFound("Timeline event " + id);
    }

    private ToDo todo(Profile profile, String id) {
        for (ToDo todo : s.todos) if (todo.id.equals(id) && todo.profile_id.equals(profile.profile_id)) return todo;
        throw notFound("To-do " + id);
    }

    private int openTodos(Profile profile) {
        int open = 0;
        for (ToDo todo : s.todos) if (todo.profile_id.equals(profile.profile_id) && todo.state.equals("customer_action_required")) open++;
        return open;
    }

    private CheckupDef checkupDef(String id) {
        for (CheckupDef checkup : s.checkups) if (checkup.id.equals(id)) return checkup;
        throw notFound("Check-up " + id);
    }

    /** A check-up as the profile sees it: available from its start age, ready again once its interval has passed. */
    private Map<String, Object> checkup(Profile profile, CheckupDef checkup) {
        Date now = new Date();
        List<PerformedCheckup> done = new ArrayList<>();
        for (PerformedCheckup performed : s.performed) {
            if (performed.profileId.equals(profile.profile_id) && performed.checkupId.equals(checkup.id)) done.add(performed);
        }
        done.sort(Comparator.comparing((PerformedCheckup performed) -> performed.performed_date).reversed());
        boolean available = profile.age(now) >= checkup.startAge;
        Date last = done.isEmpty() ? null : done.get(0).performed_date;
        Date next = last == null ? null : plus(last, Calendar.MONTH, checkup.months);
        Map<String, Object> json = map("id", checkup.id);
        json.put("name", checkup.name);
        json.put("description", checkup.description);
        json.put("is_available", available);
        json.put("is_ready", available && (next == null || !next.after(now)));
        json.put("start_age", checkup.startAge);
        json.put("recurrence_frequency", checkup.recurrence);
        json.put("icon_url", "https://example.org/icons/checkups/" + checkup.id + ".png");
        Map<String, Object> booking = map("doctor_type", checkup.doctorType);
        booking.put("reason", map("id", checkup.reason));
        json.put("appointment_booking", booking);
        json.put("has_regulated_checkup_fees", checkup.fees.length > 0);
        json.put("general_info", checkup.description);
        json.put("last_checkup", last);
        json.put("next_checkup", next);
        json.put("performed_dates", done);
        return json;
    }

    private List<Specialty> offered(Profile profile) {
        List<Specialty> result = new ArrayList<>();
        int age = profile.age(new Date());
        for (Specialty specialty : s.doctorTypes) {
            if (age <= specialty.maxAge && (specialty.onlyGender == null || specialty.onlyGender.equals(profile.gender))) {
                result.add(specialty);
            }
        }
        return result;
    }

    private Specialty specialty(Profile profile, String id, boolean unknownIsNotFound) {
        for (Specialty specialty : offered(profile)) if (specialty.identifier.equals(id)) return specialty;
        throw unknownIsNotFound ? notFound("Doctor type " + id) : badRequest("Doctor type " + id + " is not offered for this profile");
    }

    private void prompt(List<Map<String, Object>> prompts, Profile profile, String kind, String category, String message) {
        Map<String, Object> prompt = map("uuid", profile.profile_id + "-" + kind);
        prompt.put("message", message);
        prompt.put("displayCategory", category);
        prompt.put("isPermanent", false);
        prompts.add(prompt);
    }

    // ---- tariffs, premiums, benefits, deductibles, FAQ, HealthX, referral, feedback

    private void contract() {
        on("GET", "/api/inventory/tariffs", r -> s.tariffInventory);
        on("GET", "/api/inventory/faq/{group}", r -> {
            List<Store.FaqItem> items = s.faq.get(r.p("group"));
            if (items == null) throw notFound("FAQ group " + r.p("group"));
            return items;
        });
        on("GET", P + "/tariff-premiums", r -> {
            Account account = me(r);
            Profile asked = own(account, r.p("profile"));
            List<Map<String, Object>> result = new ArrayList<>();
            for (Profile profile : asked.is_primary_profile ? s.profilesOf(account) : List.of(asked)) {
                result.add(premium(profile));
            }
            return result;
        });
        on("GET", P + "/tariff-benefits", r -> {
            Profile profile = own(r);
            String language = r.requireQ("language").toLowerCase(Locale.ROOT).startsWith("en") ? "en" : "de";
            Map<String, List<Map<String, Object>>> categories = new LinkedHashMap<>();
            for (Tariff tariff : profile.tariffs) {
                for (String[] row : tariff.benefits) {
                    if (!row[0].equals(language)) continue;
                    Map<String, Object> item = map("title", row[2]);
                    item.put("tooltip", row[3]);
                    item.put("coverage", row[4]);
                    categories.computeIfAbsent(row[1], name -> new ArrayList<>()).add(item);
                }
            }
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> category : categories.entrySet()) {
                Map<String, Object> entry = map("name", category.getKey());
                entry.put("data", category.getValue());
                result.add(entry);
            }
            return result;
        });
        on("GET", P + "/deductibles", r -> {
            Profile profile = own(r);
            List<Map<String, Object>> result = new ArrayList<>();
            if ("not_supported".equals(profile.attribute("has_deductible"))) return result;
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int used = 0;
            for (Store.Claim claim : s.claims) {
                if (claim.profileId.equals(profile.profile_id) && claim.resolution_document_details != null
                        && Store.calendar(claim.resolved).get(Calendar.YEAR) == year) {
                    used += claim.resolution_document_details.invoice_amount - claim.resolution_document_details.refund_amount;
                }
            }
            for (Tariff tariff : profile.tariffs) {
                Map<String, Object> deductible = map("total", tariff.deductible);
                deductible.put("remaining", Math.max(0, tariff.deductible - used));
                deductible.put("year", year);
                result.add(deductible);
            }
            return result;
        });
        on("GET", "/health-x/question-pro/participations/{profile}", r -> {
            Profile profile = own(r);
            if ("not_supported".equals(profile.attribute("health_x"))) throw forbidden("Not a HealthX member");
            List<Store.Survey> surveys = s.surveys.getOrDefault(profile.profile_id, new ArrayList<>());
            int total = 0;
            for (Store.Survey survey : surveys) total += survey.reward;
            Map<String, Object> overview = map("surveys", surveys);
            overview.put("totalReward", total);
            return overview;
        });
        on("GET", "/health-x/partners", r -> {
            me(r);
            return s.healthXPartners;
        });
        on("GET", "/api/affiliate/customer/tippgeber", r -> {
            Account account = me(r);
            Profile primary = s.profiles.get(account.id);
            if (primary == null || !"enabled".equals(primary.attribute("refer_friend"))) throw notFound("Referral");
            if (account.referralCode == null) account.referralCode = Store.id().substring(0, 6).toUpperCase(Locale.ROOT);
            return map("referral_url", "https://example.org/refer?code=" + account.referralCode);
        });
        on("POST", P + "/feedback", r -> {
            Profile profile = own(r);
            JsonObject body = r.json();
            required(body, "comment_type");
            if (body.has("star_value") && !body.get("star_value").isJsonNull()) {
                int stars = body.get("star_value").getAsInt();
                if (stars < 1 || stars > 5) throw badRequest("star_value must be 1 to 5");
            }
            body.addProperty("profile_id", profile.profile_id);
            s.feedback.add(body);
            return null;
        });
    }

    /** Monthly premium: the tariff's base (40 % of it below 21), plus the statutory 10 % surcharge from 21 to 60. */
    private Map<String, Object> premium(Profile profile) {
        int age = profile.age(new Date());
        int amount = 0;
        List<Map<String, Object>> tariffs = new ArrayList<>();
        for (Tariff tariff : profile.tariffs) {
            int base = age < 21 ? tariff.basePremium * 40 / 100 : tariff.basePremium;
            int percent = age >= 21 && age <= 60 ? 10 : 0;
            List<Map<String, Object>> surcharges = new ArrayList<>();
            if (percent > 0) {
                Map<String, Object> surcharge = map("type", "statutory_surcharge");
                surcharge.put("amount", base * percent / 100);
                surcharge.put("percent", percent);
                surcharges.add(surcharge);
            }
            Map<String, Object> data = map("id", tariff.id);
            data.put("name", tariff.label);
            data.put("premium", base + base * percent / 100);
            data.put("base_premium", base);
            data.put("surcharges", surcharges);
            tariffs.add(data);
            amount += base + base * percent / 100;
        }
        Map<String, Object> premium = map("id", "premium-" + profile.profile_id);
        premium.put("type", "monthly");
        premium.put("name", "Monthly premium");
        premium.put("icon_url", profile.tariffs.isEmpty() ? "" : profile.tariffs.get(0).icon.url);
        premium.put("amount", amount);
        premium.put("tariffs", tariffs);
        Map<String, Object> result = map("profile_id", profile.profile_id);
        result.put("person", map("display_name", profile.display_name));
        result.put("premium", premium);
        return result;
    }

    // ---- chat REST, push subscriptions, kill switch

    private void chatAndDevice() {
        on("GET", "/chat/api/agents-availability", r -> {
            me(r);
            return map("available", chat.agentsOnline() > 0);
        });
        on("GET", "/chat/api/conversations/unread-count", r -> chat.unreadCount(me(r), archived(r)));
        on("GET", "/chat/api/conversations", r -> chat.conversations(me(r), archived(r)));
        on("GET", "/chat/api/conversations/{conversation}", r -> chat.open(Chat.who(me(r)), r.p("conversation")).messages);
        on("POST", "/chat/api/conversations/{conversation}/reopen", r -> {
            chat.reopen(me(r), r.p("conversation"));
            return null;
        });
        on("POST", "/notifications/subscriptions/{user}", r -> {
            Account account = me(r);
            if (!account.id.equals(r.p("user"))) throw forbidden("Not your subscription");
            account.pushTokens.add(required(r.json(), "token"));
            return null;
        });
        on("DELETE", "/notifications/subscriptions/{user}/{token}", r -> {
            Account account = me(r);
            if (!account.id.equals(r.p("user"))) throw forbidden("Not your subscription");
            if (!account.pushTokens.remove(r.p("token"))) throw notFound("Subscription");
            return null;
        });
        on("HEAD", "/killswitch/version-management/ks/android/{version}", r -> {
            String version = r.p("version");
            if (!version.matches("\\d+(\\.\\d+)*.*")) throw badRequest("Not a version name: " + version);
            // the kill list holds a resource for each killed version: found (2xx) means killed, as VersionChecker reads it
            if (compareVersions(version, s.minVersion) >= 0) throw notFound("Killed version " + version);
            return null;
        });
    }

    private static boolean archived(Req r) {
        return Boolean.parseBoolean(r.q("archived"));
    }

    static int compareVersions(String a, String b) {
        String[] left = a.replaceAll("[^0-9.].*", "").split("\\.");
        String[] right = b.replaceAll("[^0-9.].*", "").split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length && !left[i].isEmpty() ? Integer.parseInt(left[i]) : 0;
            int rr = i < right.length && !right[i].isEmpty() ? Integer.parseInt(right[i]) : 0;
            if (l != rr) return Integer.compare(l, rr);
        }
        return 0;
    }

    // ---- helpers

    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    static String str(JsonObject body, String key) {
        return body.has(key) && body.get(key).isJsonPrimitive() ? body.get(key).getAsString() : null;
    }

    static String required(JsonObject body, String key) {
        String value = str(body, key);
        if (value == null || value.trim().isEmpty()) throw badRequest(key + " is required");
        return value.trim();
    }

    private static Date plus(Date date, int field, int amount) {
        Calendar calendar = Store.calendar(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
