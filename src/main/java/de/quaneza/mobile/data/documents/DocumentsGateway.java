/*
 * Declares the Retrofit HTTP endpoints for a profile's documents, claims, categories, read and
 * paid flags, and file downloads. Paths are server-relative and take profile and document ids as
 * segments. Most calls return RxJava types, while createDocument and downloadFile return plain
 * Retrofit Calls the caller must execute or enqueue.
 */
package de.quaneza.mobile.data.documents;

import androidx.annotation.Keep;

import de.quaneza.mobile.data.documents.claim.Claim;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DocumentsGateway {

    /**
     * The plain list request. getFilteredDocuments hits the same path, and since Retrofit leaves
     * out null query values, passing null for all four filters sends the same request.
     */
    @GET("/api/user/customer/profiles/{profileId}/documents")
    Observable<List<Document>> getDocuments(
            @Path("profileId") String profileId
    );

    /**
     * Same path as getDocuments; the four extra values narrow the result. DocumentsInteractor
     * sends the dates as yyyy-MM-dd and the lists joined by joinOrNull.
     */
    @GET("/api/user/customer/profiles/{profileId}/documents")
    Observable<List<Document>> getFilteredDocuments(@Path("profileId") String profileId,
                                                  @Query("document_ids") String documentIds,
                                                  @Query("type_lists") String types,
                                                  @Query("from") String from,
                                                  @Query("to") String to
    );

    @GET("/api/claim/customer/profiles/{profileId}/claims")
    Single<List<Claim>> getClaims(@Path("profileId") String profileId);

    /**
     * Response of createDocument read from the body; getId returns the uuid field.
     */
    @Keep
    class CreatedDocument {
        private String uuid;
        private String name;

        public String getId() {
            return uuid;
        }

        public String getName() {
            return name;
        }
    }

    @POST("/api/user/customer/profiles/{profileId}/documents")
    retrofit2.Call<CreatedDocument> createDocument(
            @Path("profileId") String profileId,
            @Body NewDocument document
    );

    /**
     * Setting the paid flag uses PUT and clearing it uses DELETE on the same path.
     */
    @PUT("/api/user/customer/profiles/{profileId}/documents/{documentId}/paid")
    Completable markAsPaid(@Path("profileId") String profileId, @Path("documentId") String documentId);

    @DELETE("/api/user/customer/profiles/{profileId}/documents/{documentId}/paid")
    Completable deleteMarkedPaid(@Path("profileId") String profileId, @Path("documentId") String documentId);

    @PUT("/api/user/customer/profiles/{profileId}/documents/{documentId}/read")
    Completable markAsRead(@Path("profileId") String profileId, @Path("documentId") String documentId);

    /**
     * The body is read into UnreadDocumentData, whose count comes from unread_documents_count.
     */
    @GET("/api/user/customer/profiles/{profileId}/documents/unread-count")
    Single<DocumentsInteractor.UnreadDocumentData> getUnreadCount(@Path("profileId") String profileId);


    /**
     * Takes an absolute URL instead of a path; the Streaming annotation makes Retrofit hand the
     * body over as a stream rather than reading it fully into memory.
     */
    @GET
    @Streaming
    retrofit2.Call<ResponseBody> downloadFile(@Url String url);

    @GET("/api/user/customer/profiles/{profileId}/document-categories")
    Single<List<Category>> getDocumentCategories(@Path("profileId") String profileId);
}
