/*
 * Supplies a TextOrientationDetector by resolving a SapManager and a BlobDownloader and passing
 * both to SdkModule.provideTextOrientationScanner. get obtains fresh values from both providers on
 * every call and routes them through the static proxy, which makes the module call and the null
 * check. The BlobDownloader input is the same type BlobDownloaderFactory produces.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import app.ocr.orientation.TextOrientationDetector;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

public final class TextOrientationDetectorFactory implements Factory<TextOrientationDetector> {
    private final SdkModule module;

    private final Provider<SapManager> sapManagerProvider;

    private final Provider<BlobDownloader> blobManagerProvider;

    public TextOrientationDetectorFactory(SdkModule module,
                                         Provider<SapManager> sapManagerProvider,
                                         Provider<BlobDownloader> blobManagerProvider) {
        this.module = module;
        this.sapManagerProvider = sapManagerProvider;
        this.blobManagerProvider = blobManagerProvider;
    }

    public static TextOrientationDetectorFactory create(SdkModule module,
                                                       Provider<SapManager> sapManagerProvider,
                                                       Provider<BlobDownloader> blobManagerProvider) {
        return new TextOrientationDetectorFactory(module, sapManagerProvider, blobManagerProvider);
    }

    /**
     * Parameters run module, SapManager, BlobDownloader, in the order
     * provideTextOrientationScanner receives them. A null result throws NullPointerException with
     * the message below.
     */
    public static TextOrientationDetector proxyProvideTextOrientationDetector(SdkModule instance, SapManager sapManager, BlobDownloader blobManager) {
        return Preconditions.checkNotNull(instance.provideTextOrientationScanner(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public TextOrientationDetector get() {
        // SapManager is resolved before BlobDownloader because Java evaluates arguments left to
        // right.
        return proxyProvideTextOrientationDetector(module, sapManagerProvider.get(), blobManagerProvider.get());
    }
}
