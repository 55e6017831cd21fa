/*
 * Loads a profile's documents and claims through DocumentsGateway, merges claims into documents
 * with DocumentClaimLinker and stamps each document with its profile id. Document and claim lists
 * are cached per profile id and categories in one unkeyed value. A null profile id resolves to the
 * primary profile from ProfileProvider. Failed claim loads become empty lists, so documents still
 * arrive. Paid and read updates go to the server and are announced on a PublishSubject exposed by
 * observeChanges; a successful paid update clears all caches.
 */
package de.quaneza.mobile.data.documents;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.quaneza.mobile.core.Schedulers;
import de.quaneza.mobile.cache.CacheFetchKt;
import de.quaneza.mobile.cache.CachedValue;
import de.quaneza.mobile.cache.ExpiringCacheMap;
import de.quaneza.mobile.data.auth.AuthGatewayFactory;
import de.quaneza.mobile.data.documents.claim.Claim;
import de.quaneza.mobile.data.documents.claim.DocumentClaimLinker;
import de.quaneza.mobile.data.profile.ProfileProvider;
import de.quaneza.mobile.data.util.logging.ListExtensionsKt;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import kotlin.Pair;

public class DocumentsInteractor {

    /**
     * Not keyed by profile, unlike the two maps below; clearCaches empties it.
     */
    private CachedValue<List<Category>> categoriesCache;

    /**
     * Keyed by profile id and constructed with a lifetime of 3 minutes, that is 180000 ms.
     */
    private ExpiringCacheMap<List<Document>> documentsCache;
    private ExpiringCacheMap<List<Claim>> claimsCache;

    private ProfileProvider profileIdInteractor;
    private DocumentsGateway gateway;

    private final Schedulers schedulers;
    /**
     * The three scheduler sets split the work: cached document fetches use documentSchedulers,
     * claim fetches use claimSchedulers, and everything else uses the default set.
     */
    private final Schedulers documentSchedulers;
    private final Schedulers claimSchedulers;

    private final PdfDownloader documentsRefresher;

    private final Subject<DocumentTitled> documentChanges;

    /**
     * Fixed to Locale.US so the formatted dates use the same digits and pattern whatever the
     * device locale; used only for the from and to filters.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Ids of documents with a paid-status request in flight; updatePaidStatus refuses a second
     * request while an id is listed.
     */
    private final List<String> pendingDocumentIds = new CopyOnWriteArrayList<>();

    @Keep
    public static class UnreadDocumentData {

        /**
         * No-argument constructor for deserializing the unread-count response.
         */
        public UnreadDocumentData() {

        }

        @com.google.gson.annotations.SerializedName("unread_documents_count")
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
        documentsCache = new ExpiringCacheMap<>(TimeUnit.MINUTES.toMillis(3));
        categoriesCache = new CachedValue<>();
        claimsCache = new ExpiringCacheMap<>(TimeUnit.MINUTES.toMillis(3));

        this.gateway = authGatewayFactory.create(DocumentsGateway.class);
        this.profileIdInteractor = profileIdInteractor;
        this.schedulers = defaultSchedulers;

        this.documentSchedulers = documentSchedulers;
        this.claimSchedulers = claimSchedulers;

        // Built after gateway is assigned, since it needs the created gateway instance.
        documentsRefresher = new PdfDownloader(gateway, schedulers);

        documentChanges = PublishSubject.create();
    }

    private Observable<List<Document>> fetchDocuments(String profileId) {
        return gateway.getDocuments(profileId);
    }

    private ObservableSource<Pair<String, List<Document>>> loadDocumentsAndClaims(boolean force, String profileId) throws Exception {
        // Zip pairs the first document emission with the single claim list. A claim failure is
        // replaced by an empty list, while a document failure still ends the stream with an error.
        return Observable.zip(
                getCachedDocuments(profileId, force),
                fetchClaims(profileId, force)
                        .onErrorReturnItem(Collections.emptyList())
                        .toObservable(),
                (documents, claims) -> {
                    return new Pair<>(profileId, new DocumentClaimLinker()
                            .apply(documents, claims));
                }
        );
    }

    private Observable<List<Document>> fetchRemoteDocuments(String profileId) {
        return gateway.getDocuments(profileId);
    }

    /**
     * Sets the profile id of the pair on each of its documents.
     */
    private Observable<List<Document>> toDocumentList(Pair<String, List<Document>> profileDocumentsList) {
        // Mutates the documents in place rather than copying them, then collects them into one
        // list.
        return Observable.fromIterable(profileDocumentsList.getSecond())
                .map(document -> {
                    document.setProfileId(profileDocumentsList.getFirst());
                    return document;
                })
                .toList()
                .toObservable();
    }

    private Observable<List<Document>> getCachedDocuments(String profileId, boolean force) {
        // force is handed to fetchWithCacheKey along with the profile id as cache key, and the
        // result is moved onto documentSchedulers.
        return CacheFetchKt.fetchWithCacheKey(
                documentsCache,
                profileId,
                () -> fetchRemoteDocuments(profileId),
                force
        ).compose(documentSchedulers.singleScheduler());
    }

    private Single<List<Claim>> fetchClaims(String profileId, boolean force) {
        return CacheFetchKt.fetchSingleWithCacheKey(
                claimsCache,
                profileId,
                () -> fetchClaimsRemote(profileId),
                force
        ).compose(claimSchedulers.applySingle());
    }

    private Single<List<Claim>> fetchClaimsRemote(String profileId) {
        return gateway.getClaims(profileId)
                .compose(claimSchedulers.applySingle());
    }


    private Single<List<Category>> fetchCategories(String profileId) {
        return gateway.getDocumentCategories(profileId)
                .compose(schedulers.applySingle());
    }

    public Observable<FileTransferProgress> getDocumentStatus(String profileId,  String documentId) {
        return documentsRefresher.getAggregatePdf(profileId, documentId);
    }

    public Single<List<Category>> getCategories(@NonNull final String profileId) {
        // profileId only reaches the fetch lambda; the cache lookup does not use it.
        return CacheFetchKt.fetchSingleWithCache(
                categoriesCache,
                () -> fetchCategories(profileId));
    }

    public Completable updatePaidStatus(String documentId, String profileId, boolean markAsPaid) {

        // a request for this document is still running
        if (pendingDocumentIds.contains(documentId)) {
            // The error is raised on subscribe without a request or a published change; callers
            // only see a plain Exception with no message.
            return Completable.create(e -> {
                e.onError(new Exception());
            });
        } else {
            // The id is listed and the first change published when this method is called, not on
            // subscribe. Only doFinally removes the id, so the returned Completable must be
            // subscribed, or later calls for this document keep failing.
            pendingDocumentIds.add(documentId);
            // Published before the request, with the inverted flag and false as its last argument;
            // completion publishes markAsPaid with true, and an error publishes the inverted flag
            // with true.
            publishChange(new MarkAsPaidChange(documentId, !markAsPaid, false));

            // A null profileId falls back to the first primary profile id. doOnError only
            // observes, so the error still reaches the subscriber, and doFinally releases the id
            // after completion, error or disposal.
            return (profileId == null
                    ? profileIdInteractor.getPrimaryProfileId().take(1)
                    : Observable.just(profileId))
                    .flatMapCompletable(pId -> sendPaidStatus(markAsPaid, documentId, pId))
                    .doOnError(e -> onMarkPaidError(documentId, markAsPaid, e))
                    .doOnComplete(() -> onMarkPaidDone(documentId, markAsPaid))
                    .doFinally(() -> releasePending(documentId));
        }
    }

    public Single<Document> getDocument(final String documentId) {
        // distinctUntilChanged drops a repeated equal list. take(1) then singleOrError yield the
        // first matching document, or a NoSuchElementException when the primary profile has none
        // with that id.
        return fetchAllDocuments(false)
                .distinctUntilChanged()
                .flatMap(Observable::fromIterable)
                .filter(document -> document.getId().equals(documentId))

                .take(1)
                .singleOrError()
                .compose(schedulers.applySingle());
    }

    public Completable markAsRead(String documentId) {
        // Already read documents make the Maybe empty, so the Completable finishes without a
        // request. loadProfileId ignores the document and returns the primary profile id stream,
        // and take(1) keeps one id from it; success publishes a ReadStatusChange.
        return getDocument(documentId)
                .filter(document -> !document.isRead())
                .flatMapObservable(document -> loadProfileId(document))
                .take(1)
                .flatMapCompletable(pId -> markReadRemote(documentId, pId));
    }

    public Single<Document> getDocumentForProfile(@Nullable String profileId, String documentId) {
        return profileId == null
                ? getDocument(documentId)
                : getDocumentInProfile(profileId, documentId);
    }

    public Single<Document> getDocumentInProfile(@NonNull String profileId, String documentId) {
        return fetchDocumentsForProfile(profileId, false)
                .distinctUntilChanged()
                .flatMap(Observable::fromIterable)
                .filter(d -> d.getId().equals(documentId))
                .take(1)
                .singleOrError()
                .compose(schedulers.applySingle());
    }

    public Observable<List<Document>> getCachedDocumentList(String profileId) {
        // Only reads the cache entry's stream for the profile; no fetch is started here.
        return documentsCache.get(profileId)
                .getStream();
    }

    /**
     *  Fetches the documents of the given profile, or of the primary profile if none is given.
     *
     * @return an observable of a document list
     */
    public Observable<List<Document>> getDocuments(@Nullable String profileId, boolean force) {
        // With a non-null profileId, queryDocuments takes its filtered branch with every filter
        // null, so this bypasses the documents cache for explicit profiles.
        return getFilteredDocuments(profileId, null, null, null, null, force);
    }

    public Observable<List<Document>> getAllDocuments(boolean force) {
        return fetchAllDocuments(force);
    }

    /**
     *  Fetches the documents of the given profile, or of the primary profile if none is given,
     *  and filters them by the given criteria. Without any criteria the cached documents are used.
     *
     * @return an observable of a document list
     */
    public Observable<List<Document>> getFilteredDocuments(
            @Nullable String profileId,
            @Nullable List<String> documentIds,
            @Nullable List<String> typeLists,
            @Nullable Date from,
            @Nullable Date to,
            boolean force
    ) {
        // concat emits the given profileId first when there is one, and take(1) stops there, so
        // the value named primaryProfileId is that id; only a null profileId reaches the
        // ProfileProvider.
        return Observable.concat(profileId == null ? Observable.empty() : Observable.just(profileId),
                        profileIdInteractor.getPrimaryProfileId())
                .take(1)
                .flatMap(primaryProfileId ->

                        queryDocuments(from, to, profileId, documentIds, typeLists, force, primaryProfileId)
                );
    }

    private ObservableSource<List<Document>> queryDocuments(
            @Nullable Date from,
            @Nullable Date to,
            @Nullable String profileId,
            @Nullable List<String> documentIds,
            @Nullable List<String> typeLists,
            boolean force,
            String primaryProfileId
    ) throws Exception {
        String fromDate = from != null ? dateFormat.format(from) : null;
        String toDate = to != null ? dateFormat.format(to) : null;

        // The cached branch needs all five values null. force then reaches both caches, while in
        // the filtered branch it only affects claims.
        if (profileId == null
                && documentIds == null
                && typeLists == null
                && from == null && to == null) {
            // Zip with the one-item claim stream yields a single pair, so toList below emits one
            // list once upstream completes, with each document stamped with primaryProfileId.
            return Observable.zip(
                    CacheFetchKt.fetchWithCacheKey(
                            documentsCache,
                            primaryProfileId,
                            () -> fetchDocuments(primaryProfileId),
                            force
                    ),
                    fetchClaims(primaryProfileId, force)
                            .onErrorReturnItem(Collections.emptyList())
                            .toObservable(),
                    (documents, claims) -> {
                        return new DocumentClaimLinker()
                                .apply(documents, claims);
                    }
            ).flatMap(Observable::fromIterable)
                    .map(document -> {
                        document.setProfileId(primaryProfileId);
                        return document;
                    })
                    .toList()
                    .toObservable()
                    .compose(schedulers.singleScheduler());
        }

        // The filtered request goes straight to the gateway and is not cached; Retrofit omits the
        // null query values.
        return Observable.zip(
                gateway.getFilteredDocuments(
                        primaryProfileId,
                        ListExtensionsKt.joinOrNull(documentIds),
                        ListExtensionsKt.joinOrNull(typeLists),
                        fromDate,
                        toDate
                ),
                fetchClaims(primaryProfileId, force)
                        .onErrorReturnItem(Collections.emptyList())
                        .toObservable(),
                (documents, claims) ->
                        new DocumentClaimLinker()
                                .apply(documents, claims)
        ).flatMap(Observable::fromIterable)
                .map(document -> {
                    document.setProfileId(primaryProfileId);
                    return document;
                })
                .toList()
                .toObservable()
                .compose(schedulers.singleScheduler());
    }

    public Observable<DocumentTitled> observeChanges() {
        // A PublishSubject, so subscribers only get changes published after they subscribe.
        return documentChanges;
    }

    public Observable<List<Document>> fetchAllDocuments(boolean force) {
        // take(1) fixes the primary profile id for this call, and concatMap keeps the resulting
        // lists in emission order.
        return profileIdInteractor.getPrimaryProfileId()
                .take(1)
                .concatMap(primaryProfileId -> loadDocumentsAndClaims(force, primaryProfileId))
                .concatMap(ttt -> toDocumentList(ttt))
                .compose(schedulers.singleScheduler());
    }

    public Observable<List<Document>> fetchDocumentsForProfile(@NonNull String profileId, boolean force) {
        // Same pipeline as loadDocumentsAndClaims, but for an explicit profile without a
        // primary-profile lookup.
        return Observable.zip(
                getCachedDocuments(profileId, force),
                fetchClaims(profileId, force)
                        .onErrorReturnItem(Collections.emptyList())
                        .toObservable(),
                (documents, claims) -> {
                    return new Pair<>(profileId, new DocumentClaimLinker()
                            .apply(documents, claims));
                }
        ).concatMap(ttt -> toDocumentList(ttt))
                .compose(schedulers.singleScheduler());
    }

    private Completable sendPaidStatus (boolean paid,
                                String documentId,
                                String profileId) throws Exception {
        // true sends PUT to set the flag, false sends DELETE to clear it.
        if (paid) {
            return gateway.markAsPaid(profileId, documentId)
                    .compose(schedulers.completableScheduler());
        } else {
            return gateway.deleteMarkedPaid(profileId, documentId)
                    .compose(schedulers.completableScheduler());
        }
    }

    private void onMarkPaidDone(String documentId, boolean markAsPaid) throws Exception {
        // Clears every cache before the change is published, so a reload triggered by the event
        // does not reuse lists cached before the update.
        clearCaches();
        publishChange(new MarkAsPaidChange(documentId, markAsPaid, true));
    }

    private void onMarkPaidError(String documentId, boolean markAsPaid, Throwable e) throws Exception {
        // Publishes the same inverted flag as before the request, now with true; the throwable is
        // not used.
        publishChange(new MarkAsPaidChange(documentId, !markAsPaid, true));
    }

    public Single<UnreadDocumentData> getUnreadDocumentCount() {
        // take(1) and singleOrError turn the profile stream into one id; an empty stream fails
        // with NoSuchElementException.
        return profileIdInteractor.getPrimaryProfileId()
                .take(1)
                .singleOrError()
                .flatMap(primaryProfileId -> fetchUnreadCount(primaryProfileId));
    }

    private Single<UnreadDocumentData> fetchUnreadCount(String primaryProfileId)
            throws Exception {
        return gateway.getUnreadCount(primaryProfileId)
                .compose(schedulers.applySingle());
    }

    private Completable markReadRemote(String documentId, String primaryProfileId) throws Exception {
        return gateway.markAsRead(primaryProfileId, documentId)
                .compose(schedulers.completableScheduler())
                .doOnComplete(() -> onDocumentRead(documentId));
    }

    private void onDocumentRead(String documentId) throws Exception {
        publishChange(new ReadStatusChange(documentId));
    }

    private void releasePending(String documentId) throws Exception {
        pendingDocumentIds.remove(documentId);
    }

    private ObservableSource<String> loadProfileId(Document document) throws Exception {
        return profileIdInteractor.getPrimaryProfileId();
    }

    private void publishChange(DocumentTitled documentTitled) {
        documentChanges.onNext(documentTitled);
    }

    public void clearCaches() {
        // Clears the PDF downloader cache as well as the document, category and claim caches.
        documentsCache.clear();
        documentsRefresher.clearCache();

        categoriesCache.clear();
        claimsCache.clear();
    }
}
