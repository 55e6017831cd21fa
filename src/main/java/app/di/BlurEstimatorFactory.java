/*
 * Supplies a BlurEstimator by resolving a SapManager and a BlobDownloader and handing both to
 * SdkModule.provideImageProcessor. get pulls both providers on every call and routes through the
 * static proxy, where the module result is checked for null.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import io.gallero.sdk.process.BlurEstimator;
import javax.inject.Provider;

public final class BlurEstimatorFactory implements Factory<BlurEstimator> {
    private final SdkModule module;

    private final Provider<SapManager> sapManagerProvider;

    private final Provider<BlobDownloader> blobManagerProvider;

    public BlurEstimatorFactory(SdkModule module,
                                 Provider<SapManager> sapManagerProvider,
                                 Provider<BlobDownloader> blobManagerProvider) {
        this.module = module;
        this.sapManagerProvider = sapManagerProvider;
        this.blobManagerProvider = blobManagerProvider;
    }

    public static BlurEstimatorFactory create(SdkModule module,
                                               Provider<SapManager> sapManagerProvider,
                                               Provider<BlobDownloader> blobManagerProvider) {
        return new BlurEstimatorFactory(module, sapManagerProvider, blobManagerProvider);
    }

    /**
     * Callers that already hold a SapManager and a BlobDownloader can call this directly. A null
     * from provideImageProcessor becomes a NullPointerException carrying the message below.
     */
    public static BlurEstimator proxyProvideBlurEstimator(SdkModule instance, SapManager sapManager, BlobDownloader blobManager) {
        return Preconditions.checkNotNull(instance.provideImageProcessor(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public BlurEstimator get() {
        // The SapManager provider is read before the BlobDownloader provider, following Java's
        // left-to-right argument evaluation.
        return proxyProvideBlurEstimator(module, sapManagerProvider.get(), blobManagerProvider.get());
    }
}
