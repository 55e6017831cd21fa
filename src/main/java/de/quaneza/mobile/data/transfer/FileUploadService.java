/*
 * Retrofit endpoint that posts one request body per call to a profile's files path and returns the
 * UploadedFile carrying its uuid.
 */
package de.quaneza.mobile.data.transfer;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface FileUploadService {
    @Streaming
    @POST("/api/user/customer/profiles/{profileId}/files")
    Call<UploadedFile> uploadFile(@Path("profileId") String profileId, @Body RequestBody image);
}
