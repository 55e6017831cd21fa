/*
 * Uploads pages one at a time to a profile's files endpoint and turns the transfer into a stream
 * of UploadProgress events. uploadPageArray sums all page sizes up front. uploadWithProgress runs
 * inside Observable.create and emits a zero event first, then one event per written chunk, offset
 * by the bytes of earlier pages, and finally a complete event holding the collected uuids. The
 * stream is sampled every 200 ms and composed with the injected Schedulers.
 */
package de.quaneza.mobile.data.transfer;

import de.quaneza.mobile.data.auth.AuthGatewayFactory;
import de.quaneza.mobile.core.Schedulers;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import retrofit2.Response;

/**
 * Uploading a byte array with file information to the server
 */
public class FileUploader {
    private final FileUploadService fileUploadService;
    private final Schedulers schedulers;

    public FileUploader(AuthGatewayFactory authGatewayFactory, Schedulers schedulers) {
        this.fileUploadService = authGatewayFactory.create(FileUploadService.class);
        this.schedulers = schedulers;
    }

    private void uploadWithProgress(Page[] pages, int totalBytes, String profileId, ObservableEmitter<UploadProgress> emitter) throws Exception {
        List<String> uploadedIds = new ArrayList<>(pages.length);
        emitter.onNext(new UploadProgress(0, totalBytes));

        try {
            int soFar = 0;
            for (Page p : pages) {
                // The copy is needed because the lambda can capture only effectively final locals.
                // For example, with pages of 3000 and 2000 bytes, the second page reports 3000
                // plus its own written bytes against a total of 5000.
                int innerSoFar = soFar;
                ProgressRequestBody requestFile = new ProgressRequestBody(p, (set, toSet) -> {
                    emitter.onNext(new UploadProgress(innerSoFar + set, totalBytes));
                });
                // execute() is synchronous, so the pages go up strictly in order and each request
                // blocks the subscribing thread.
                Response<UploadedFile> response = this.fileUploadService.uploadFile(profileId, requestFile).execute();
                if (!response.isSuccessful()) {
                    // Observable.create routes a thrown exception to the subscriber's onError,
                    // which ends the stream before the complete event.
                    throw new IOException(response.errorBody().string());
                }
                // This is advanced only after a successful response, so the next page's offset
                // starts from the bytes already finished.
                soFar += p.getBytes().length;
                uploadedIds.add(response.body().getUuid());
            }
        } catch (InterruptedIOException e) {
            // When emitter.isDisposed() is true, the exception is swallowed and the final UploadProgress is
            // still emitted with only the ids gathered so far.
            if (!emitter.isDisposed()) {
                throw e;
            }
        }

        emitter.onNext(new UploadProgress(uploadedIds, totalBytes));
        emitter.onComplete();
    }

    public Observable<UploadProgress> uploadPageList(String profileId, List<Page> pages) {
        // Converts the list to an array and delegates to uploadPageArray; an empty list ends in a
        // complete event with an empty id list and a total of 0.
        return uploadPageArray(profileId, pages.toArray(new Page[pages.size()]));
    }

    public Observable<UploadProgress> uploadPageArray(String profileId, Page... pages) {
        int totalBytes = 0;
        for (Page page : pages) {
            totalBytes += page.getBytes().length;
        }

        int finalTotalBytes = totalBytes;
        // With emitLast set to true, sample keeps the latest event in each 200 ms window and still
        // emits the last pending one at completion, so the final event carrying the ids is not
        // dropped.
        return Observable.<UploadProgress>create(em -> uploadWithProgress(pages, finalTotalBytes, profileId, em))
                .sample(200, TimeUnit.MILLISECONDS, true)
                .compose(schedulers.singleScheduler());
    }
}
