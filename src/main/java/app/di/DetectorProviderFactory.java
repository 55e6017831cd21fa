/*
 * Adapts SdkModule.provideDetectorProvider to the Provider interface. get() resolves a SapManager
 * and then a BlobDownloader, in argument order, and passes them with the module to the static
 * provideDetectorProvider, which returns the module's value only if it is non-null. The static
 * method shares its name with the module method it calls, but it is a separate entry point for
 * callers that already hold both inputs.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import app.sdk.core.detector.DetectorProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

/**
 * Supplies the DetectorProvider from SdkModule.provideDetectorProvider. It takes the same
 * SapManager and BlobDownloader inputs as the scanner factories.
 */
public final class DetectorProviderFactory implements Factory<DetectorProvider> {
    private final Provider<SapManager> sapManagerProvider;
    private final Provider<BlobDownloader> blobManagerProvider;
    private final SdkModule module;

    public DetectorProviderFactory(SdkModule module, Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
        this.module = module;
        this.sapManagerProvider = sapManagerProvider;
        this.blobManagerProvider = blobManagerProvider;
    }

    public static DetectorProviderFactory create(SdkModule module, Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
        return new DetectorProviderFactory(module, sapManagerProvider, blobManagerProvider);
    }

    /**
     * No caching here: each call queries both providers and invokes the module anew.
     */
    @Override // javax.inject.Provider
    public DetectorProvider get() {
        return provideDetectorProvider(this.module, this.sapManagerProvider.get(), this.blobManagerProvider.get());
    }

    /**
     * A null from the module throws NullPointerException.
     */
    public static DetectorProvider provideDetectorProvider(SdkModule instance, SapManager sapManager, BlobDownloader blobManager) {
        return Preconditions.checkNotNull(instance.provideDetectorProvider(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
    }
}
