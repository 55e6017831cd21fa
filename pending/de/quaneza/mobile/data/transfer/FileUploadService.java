package de.quaneza.mobile.data.transfer;

import http.e0;

import r.b_2;
import r.z.a_2;
import r.z.o_2;
import r.z.s_2;
import r.z.w;

public interface FileUploadService {
    /**
     * Takes one request body per call; FileUploader calls it once per page.
     */
    @w
    @o_2("/api/user/customer/profiles/{profileId}/files")
    b_2<UploadedFile> uploadFile(@s_2("profileId") String profileId, @a_2 e0 image);
}
