package de.quaneza.mobile.data.documents;

import androidx.annotation.Keep;
import androidx.annotation.m0;
import androidx.annotation.o0;

import de.quaneza.mobile.core.Schedulers;
import de.quaneza.mobile.cache.CacheFetchKt;
import de.quaneza.mobile.cache.CachedValue;
import de.quaneza.mobile.cache.ExpiringCacheMap;
import de.quaneza.mobile.data.auth.AuthGatewayFactory;
import de.quaneza.mobile.data.documents.claim.Claim;
import de.quaneza.mobile.data.documents.claim.DocumentClaimLinker;
import de.quaneza.mobile.data.profile.ProfileProvider;
import de.quaneza.mobile.data.util.text.ListJoiner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import k.c.b0;
import k.c.c_2;
import k.c.f1.e_2;
import k.c.f1.i_2;
import k.c.g0;
import k.c.k0;

import kotlin.t0;

/**
 * Loads documents, claims and categories per profile, merges claims into documents and publishes
 * paid and read changes to observeChanges.
 */
public class DocumentsInteractor {

    private CachedValue<List<Category>> categoriesCache;

    private ExpiringCacheMap<List<Document>> documentsCache;
    private ExpiringCacheMap<List<Claim>> claimsCache;

    private ProfileProvider profileIdInteractor;
    private DocumentsGateway gateway;

    private final Schedulers schedulers;
    private final Schedulers documentSchedulers;
    private final Schedulers claimSchedulers;

    private final PdfDownloader documentsRefresher;

    private final i_2<DocumentTitled> documentChanges;

    /**
     * Formats to day precision in the device's default time zone, so the time of day never reaches
     * the server.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Ids of documents whose paid status request is still running; a second request for such an id
     * is refused.
     */
    private final List<String> pendingDocumentIds = new CopyOnWriteArrayList<>();

    @Keep
    public static class UnreadDocumentData {

        public UnreadDocumentData() {

        }

        @com.google.gson.w.c_2("unread_documents_count")
        int unreadCount;

        public UnreadDocumentData(int unreadCount) {
            this.unreadCount = unreadCount;
        }

        public int getUnreadCount() {
            return unreadCount;
        }
    }

    public DocumentsInteractor(AuthGatewayFactory authGatewayFactory,
                               ProfileProvider profileIdInteractor,
                               Schedulers defaultSchedulers,
                               Schedulers documentSchedulers,
                               Schedulers claimSchedulers) {
        // Documents and claims are cached per profile id for 3 minutes, which is 180000 ms.
        documentsCache = new ExpiringCacheMap<>(TimeUnit.MINUTES.toMillis(3));
        // Not keyed by profile: the profile id in getCategories only feeds the fetch.
        categoriesCache = new CachedValue<>();
        claimsCache = new ExpiringCacheMap<>(TimeUnit.MINUTES.toMillis(3));

        this.gateway = authGatewayFactory.a(DocumentsGateway.class);
        this.profileIdInteractor = profileIdInteractor;
        this.schedulers = defaultSchedulers;

        this.documentSchedulers = documentSchedulers;
        this.claimSchedulers = claimSchedulers;

        documentsRefresher = new PdfDownloader(gateway, schedulers);

        documentChanges = e_2.q8();
    }

    private b0<List<Document>> fetchDocuments(String profileId) {
        return gateway.getDocuments(profileId);
    }

    private g0<t0<String, List<Document>>> loadDocumentsAndClaims(boolean force, String profileId) throws Exception {
        return b0.Z7(
                getCachedDocuments(profileId, force),
                fetchClaims(profileId, force)
                        .N0(Collections.emptyList())
                        .x1(),
                (documents, claims) -> {
                    return new t0<>(profileId, new DocumentClaimLinker()
                            .attachClaims(documents, claims));
                }
        );
    }

    private b0<List<Document>> fetchRemoteDocuments(String profileId) {
        return gateway.getDocuments(profileId);
    }

    /**
     * Sets the profile id of the pair on each of its documents.
     */
    private b0<List<Document>> toDocumentList(t0<String, List<Document>> profileDocumentsList) {
        return b0.R2(profileDocumentsList.f())
                .C3(document -> {
                    document.setProfileId(profileDocumentsList.e());
                    return document;
                })
                .a7()
                .x1();
    }

    private b0<List<Document>> getCachedDocuments(String profileId, boolean force) {
        return CacheFetchKt.observeCached(
                documentsCache,
                profileId,
                () -> fetchRemoteDocuments(profileId),
                force
        ).u0(documentSchedulers.singleScheduler());
    }

    private k0<List<Claim>> fetchClaims(String profileId, boolean force) {
        return CacheFetchKt.getCachedOnce(
                claimsCache,
                profileId,
                () -> fetchClaimsRemote(profileId),
                force
        ).o(claimSchedulers.maybeScheduler());
    }

    private k0<List<Claim>> fetchClaimsRemote(String profileId) {
        return gateway.getClaims(profileId)
                .o(claimSchedulers.maybeScheduler());
    }


    private k0<List<Category>> fetchCategories(String profileId) {
        return gateway.getDocumentCategories(profileId)
                .o(schedulers.maybeScheduler());
    }

    public b0<AggregatePdf> getDocumentStatus(String profileId,  String documentId) {
        return documentsRefresher.getAggregatePdf(profileId, documentId);
    }

    public k0<List<Category>> getCategories(@m0 final String profileId) {
        return CacheFetchKt.getCachedValue(
                categoriesCache,
                () -> fetchCategories(profileId));
    }

    /**
     * Publishes the change before any request is sent. The error path publishes the same paid
     * value as this start event, the success path the requested one; both set the last argument to
     * true, the start event false.
     */
    public c_2 updatePaidStatus(String documentId, String profileId, boolean markAsPaid) {

        // a request for this document is still running
        if (pendingDocumentIds.contains(documentId)) {
            // No change is published and no request is sent for an id that is already pending.
            return c_2.C(e -> {
                e.b(new Exception());
            });
        } else {
            pendingDocumentIds.add(documentId);
            publishChange(new MarkAsPaidChange(documentId, !markAsPaid, false));

            // Without a profile id, the primary profile id is used.
            return (profileId == null
                    ? profileIdInteractor.getPrimaryProfileId().c6(1)
                    : b0.o3(profileId))
                    .z2(pId -> sendPaidStatus(markAsPaid, documentId, pId))
                    .N(e -> onMarkPaidError(documentId, markAsPaid, e))
                    .L(() -> onMarkPaidDone(documentId, markAsPaid))
                    .K(() -> releasePending(documentId));
        }
    }

    /**
     * Searches only the primary profile's documents, using cached data when present.
     */
    public k0<Document> getDocument(final String documentId) {
        return fetchAllDocuments(false)
                .N1()
                .n2(b0::R2)
                .j2(document -> document.getId().equals(documentId))

                .c6(1)
                .n5()
                .o(schedulers.maybeScheduler());
    }

    /**
     * A remote call is made only for documents not yet read. A document without a read flag counts
     * as read and is skipped.
     */
    public c_2 markAsRead(String documentId) {
        return getDocument(documentId)
                .b0(document -> !document.isRead())
                .h0(document -> loadProfileId(document))
                .c6(1)
                .z2(pId -> markReadRemote(documentId, pId));
    }

    /**
     * Without a profile id, only the primary profile is searched.
     */
    public k0<Document> getDocumentForProfile(@o0 String profileId, String documentId) {
        return profileId == null
                ? getDocument(documentId)
                : getDocumentInProfile(profileId, documentId);
    }

    public k0<Document> getDocumentInProfile(@m0 String profileId, String documentId) {
        return fetchDocumentsForProfile(profileId, false)
                .N1()
                .n2(b0::R2)
                .j2(d -> d.getId().equals(documentId))
                .c6(1)
                .n5()
                .o(schedulers.maybeScheduler());
    }

    public b0<List<Document>> getCachedDocumentList(String profileId) {
        return documentsCache.getOrCreate(profileId)
                .getStream();
    }

    /**
     *  Fetches the documents of the given profile, or of the primary profile if none is given.
     *
     * @return an observable of a document list
     */
    public b0<List<Document>> getDocuments(@o0 String profileId, boolean force) {
        return getFilteredDocuments(profileId, null, null, null, null, force);
    }

    public b0<List<Document>> getAllDocuments(boolean force) {
        return fetchAllDocuments(force);
    }

    /**
     *  Fetches the documents of the given profile, or of the primary profile if none is given,
     *  and filters them by the given criteria. Without any criteria the cached documents are used.
     *
     * @return an observable of a document list
     */
    public b0<List<Document>> getFilteredDocuments(
            @o0 String profileId,
            @o0 List<String> documentIds,
            @o0 List<String> typeLists,
            @o0 Date from,
            @o0 Date to,
            boolean force
    ) {
        // The value reaching queryDocuments as primaryProfileId is the given profileId when there
        // is one, as the method comment describes.
        return b0.x0(profileId == null ? b0.g2() : b0.o3(profileId),
                        profileIdInteractor.getPrimaryProfileId())
                .c6(1)
                .n2(primaryProfileId ->

                        queryDocuments(from, to, profileId, documentIds, typeLists, force, primaryProfileId)
                );
    }

    private g0<List<Document>> queryDocuments(
            @o0 Date from,
            @o0 Date to,
            @o0 String profileId,
            @o0 List<String> documentIds,
            @o0 List<String> typeLists,
            boolean force,
            String primaryProfileId
    ) throws Exception {
        String fromDate = from != null ? dateFormat.format(from) : null;
        String toDate = to != null ? dateFormat.format(to) : null;

        // The cache is used only when no profile id and no filter are given; any profile id alone
        // already selects the remote query.
        if (profileId == null
                && documentIds == null
                && typeLists == null
                && from == null && to == null) {
            // Documents get the profile id because their thumbnail path is built from it.
            return b0.Z7(
                    CacheFetchKt.observeCached(
                            documentsCache,
                            primaryProfileId,
                            () -> fetchDocuments(primaryProfileId),
                            force
                    ),
                    fetchClaims(primaryProfileId, force)
                            .N0(Collections.emptyList())
                            .x1(),
                    (documents, claims) -> {
                        return new DocumentClaimLinker()
                                .attachClaims(documents, claims);
                    }
            ).n2(b0::R2)
                    .C3(document -> {
                        document.setProfileId(primaryProfileId);
                        return document;
                    })
                    .a7()
                    .x1()
                    .u0(schedulers.singleScheduler());
        }

        // Filtered documents always come from the server, whatever force says, while claims still
        // go through the claims cache.
        return b0.Z7(
                gateway.getFilteredDocuments(
                        primaryProfileId,
                        ListJoiner.joinOrNull(documentIds),
                        ListJoiner.joinOrNull(typeLists),
                        fromDate,
                        toDate
                ),
                fetchClaims(primaryProfileId, force)
                        .N0(Collections.emptyList())
                        .x1(),
                (documents, claims) ->
                        new DocumentClaimLinker()
                                .attachClaims(documents, claims)
        ).n2(b0::R2)
                .C3(document -> {
                    document.setProfileId(primaryProfileId);
                    return document;
                })
                .a7()
                .x1()
                .u0(schedulers.singleScheduler());
    }

    public b0<DocumentTitled> observeChanges() {
        return documentChanges;
    }

    public b0<List<Document>> fetchAllDocuments(boolean force) {
        return profileIdInteractor.getPrimaryProfileId()
                .c6(1)
                .O0(primaryProfileId -> loadDocumentsAndClaims(force, primaryProfileId))
                .O0(ttt -> toDocumentList(ttt))
                .u0(schedulers.singleScheduler());
    }

    public b0<List<Document>> fetchDocumentsForProfile(@m0 String profileId, boolean force) {
        return b0.Z7(
                getCachedDocuments(profileId, force),
                fetchClaims(profileId, force)
                        .N0(Collections.emptyList())
                        .x1(),
                (documents, claims) -> {
                    return new t0<>(profileId, new DocumentClaimLinker()
                            .attachClaims(documents, claims));
                }
        ).O0(ttt -> toDocumentList(ttt))
                .u0(schedulers.singleScheduler());
    }

    private c_2 sendPaidStatus (boolean paid,
                                String documentId,
                                String profileId) throws Exception {
        if (paid) {
            return gateway.markAsPaid(profileId, documentId)
                    .w(schedulers.completableScheduler());
        } else {
            return gateway.deleteMarkedPaid(profileId, documentId)
                    .w(schedulers.completableScheduler());
        }
    }

    /**
     * Caches are cleared before publishing, so listeners that reload on this event miss the cached
     * documents.
     */
    private void onMarkPaidDone(String documentId, boolean markAsPaid) throws Exception {
        clearCaches();
        publishChange(new MarkAsPaidChange(documentId, markAsPaid, true));
    }

    private void onMarkPaidError(String documentId, boolean markAsPaid, Throwable e) throws Exception {
        publishChange(new MarkAsPaidChange(documentId, !markAsPaid, true));
    }

    public k0<UnreadDocumentData> getUnreadDocumentCount() {
        return profileIdInteractor.getPrimaryProfileId()
                .c6(1)
                .n5()
                .c0(primaryProfileId -> fetchUnreadCount(primaryProfileId));
    }

    private k0<UnreadDocumentData> fetchUnreadCount(String primaryProfileId)
            throws Exception {
        return gateway.getUnreadCount(primaryProfileId)
                .o(schedulers.maybeScheduler());
    }

    private c_2 markReadRemote(String documentId, String primaryProfileId) throws Exception {
        return gateway.markAsRead(primaryProfileId, documentId)
                .w(schedulers.completableScheduler())
                .L(() -> onDocumentRead(documentId));
    }

    private void onDocumentRead(String documentId) throws Exception {
        publishChange(new ReadStatusChange(documentId));
    }

    private void releasePending(String documentId) throws Exception {
        pendingDocumentIds.remove(documentId);
    }

    /**
     * Ignores the document and always uses the primary profile id.
     */
    private g0<String> loadProfileId(Document document) throws Exception {
        return profileIdInteractor.getPrimaryProfileId();
    }

    private void publishChange(DocumentTitled documentTitled) {
        documentChanges.o(documentTitled);
    }

    /**
     * Clears every cache, including categories and downloaded PDFs, not only the affected profile.
     */
    public void clearCaches() {
        documentsCache.clear();
        documentsRefresher.clearCache();

        categoriesCache.clear();
        claimsCache.clear();
    }
}
