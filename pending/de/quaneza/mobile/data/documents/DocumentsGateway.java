package de.quaneza.mobile.data.documents;

import androidx.annotation.Keep;

import de.quaneza.mobile.data.documents.claim.Claim;

import java.util.List;

import k.c.b0;
import k.c.c_2;
import k.c.k0;

import http.g0;

import r.z.a_2;
import r.z.b_2;
import r.z.f_2;
import r.z.o_2;
import r.z.p_2;
import r.z.s_2;
import r.z.t;
import r.z.w;
import r.z.y;

/**
 * Every profile path embeds the profile id; DocumentsInteractor mostly passes the primary profile
 * id.
 */
public interface DocumentsGateway {

    @f_2("/api/user/customer/profiles/{profileId}/documents")
    b0<List<Document>> getDocuments(
            @s_2("profileId") String profileId
    );

    /**
     * Same path as getDocuments; the four extra values narrow the result. DocumentsInteractor
     * sends the dates as yyyy-MM-dd and the lists joined by ListJoiner.
     */
    @f_2("/api/user/customer/profiles/{profileId}/documents")
    b0<List<Document>> getFilteredDocuments(@s_2("profileId") String profileId,
                                                  @t("document_ids") String documentIds,
                                                  @t("type_lists") String types,
                                                  @t("from") String from,
                                                  @t("to") String to
    );

    @f_2("/api/claim/customer/profiles/{profileId}/claims")
    k0<List<Claim>> getClaims(@s_2("profileId") String profileId);

    /**
     * The created document's uuid is exposed as its id.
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

    @o_2("/api/user/customer/profiles/{profileId}/documents")
    r.b_2<CreatedDocument> createDocument(
            @s_2("profileId") String profileId,
            @a_2 NewDocument document
    );

    /**
     * markAsPaid and deleteMarkedPaid share one path; only the request annotation differs, so
     * setting and clearing the mark address the same resource.
     */
    @p_2("/api/user/customer/profiles/{profileId}/documents/{documentId}/paid")
    c_2 markAsPaid(@s_2("profileId") String profileId, @s_2("documentId") String documentId);

    @b_2("/api/user/customer/profiles/{profileId}/documents/{documentId}/paid")
    c_2 deleteMarkedPaid(@s_2("profileId") String profileId, @s_2("documentId") String documentId);

    @p_2("/api/user/customer/profiles/{profileId}/documents/{documentId}/read")
    c_2 markAsRead(@s_2("profileId") String profileId, @s_2("documentId") String documentId);

    @f_2("/api/user/customer/profiles/{profileId}/documents/unread-count")
    k0<DocumentsInteractor.UnreadDocumentData> getUnreadCount(@s_2("profileId") String profileId);


    /**
     * Takes a complete URL rather than a path relative to the API.
     */
    @f_2
    @w
    r.b_2<g0> downloadFile(@y String url);

    @f_2("/api/user/customer/profiles/{profileId}/document-categories")
    k0<List<Category>> getDocumentCategories(@s_2("profileId") String profileId);
}
