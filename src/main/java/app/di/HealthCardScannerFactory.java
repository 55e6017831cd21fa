/*
 * Implements Provider for HealthCardScanner by delegating to SdkModule.provideEhicRecognizer.
 * get() fetches a SapManager, then a BlobDownloader, from the stored providers and passes them
 * with the module to the static provideHealthCardScanner, whose null check keeps a null scanner
 * from being injected. The static method also serves callers that already hold both inputs.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import app.healthcard.scanner.HealthCardScanner;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

/**
 * Returns a HealthCardScanner built by SdkModule.provideEhicRecognizer from the SapManager and
 * BlobDownloader.
 */
public final class HealthCardScannerFactory implements Factory<HealthCardScanner> {
    private final Provider<SapManager> sapManagerProvider;
    private final Provider<BlobDownloader> blobManagerProvider;
    private final SdkModule module;

    public HealthCardScannerFactory(SdkModule module, Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
        this.module = module;
        this.sapManagerProvider = sapManagerProvider;
        this.blobManagerProvider = blobManagerProvider;
    }

    /**
     * Same as the constructor, with no argument checks.
     */
    public static HealthCardScannerFactory create(SdkModule module, Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
        return new HealthCardScannerFactory(module, sapManagerProvider, blobManagerProvider);
    }

    /**
     * Nothing is stored between calls, so every get() queries both providers and calls the module
     * again.
     */
    @Override // javax.inject.Provider
    public HealthCardScanner get() {
        return provideHealthCardScanner(this.module, this.sapManagerProvider.get(), this.blobManagerProvider.get());
    }

    /**
     * A null from the module throws NullPointerException.
     */
    public static HealthCardScanner provideHealthCardScanner(SdkModule instance, SapManager sapManager, BlobDownloader blobManager) {
        return Preconditions.checkNotNull(instance.provideEhicRecognizer(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
    }
}
