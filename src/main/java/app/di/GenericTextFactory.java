/*
 * get() resolves a SapManager, then a BlobDownloader, and passes them to the static
 * provideGenericText, which forwards them to the module and rejects a null result. No recognizer
 * is kept between calls, and an exception from either upstream Provider surfaces before the module
 * is called.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import io.gallero.sdk.generictext.GenericTextRecognizer;
import javax.inject.Provider;

/**
 * Supplies GenericTextRecognizer through SdkModule.provideGenericTextRecognizer, which takes the SapManager and
 * BlobDownloader.
 */
public final class GenericTextFactory implements Factory<GenericTextRecognizer> {
    private final Provider<SapManager> sapManagerProvider;
    /**
     * The field is named for a blob manager but holds a BlobDownloader provider. Its value is the
     * module's second argument.
     */
    private final Provider<BlobDownloader> blobManagerProvider;
    private final SdkModule module;

    public GenericTextFactory(SdkModule module, Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
        this.module = module;
        this.sapManagerProvider = sapManagerProvider;
        this.blobManagerProvider = blobManagerProvider;
    }

    public static GenericTextFactory create(SdkModule module, Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
        return new GenericTextFactory(module, sapManagerProvider, blobManagerProvider);
    }

    @Override // javax.inject.Provider
    public GenericTextRecognizer get() {
        return provideGenericText(this.module, this.sapManagerProvider.get(), this.blobManagerProvider.get());
    }

    public static GenericTextRecognizer provideGenericText(SdkModule instance, SapManager sapManager, BlobDownloader blobManager) {
        // A null from the module becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(instance.provideGenericTextRecognizer(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
    }
}
