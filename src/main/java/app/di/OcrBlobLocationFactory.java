/*
 * Supplies an OcrBlobLocation by reading SharedPreferences from a provider and passing them to
 * SdkModule.provideBlobsStorage. get pulls the preferences each time and delegates to the static
 * proxy, which calls the module and refuses a null result.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.content.SharedPreferences;

import app.ocr.blobs.OcrBlobLocation;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class OcrBlobLocationFactory implements Factory<OcrBlobLocation> {
    private final SdkModule module;

    private final Provider<SharedPreferences> preferencesProvider;

    public OcrBlobLocationFactory(SdkModule module,
                                   Provider<SharedPreferences> preferencesProvider) {
        this.module = module;
        this.preferencesProvider = preferencesProvider;
    }

    public static OcrBlobLocationFactory create(SdkModule module,
                                                 Provider<SharedPreferences> preferencesProvider) {
        return new OcrBlobLocationFactory(module, preferencesProvider);
    }

    /**
     * A null return from provideBlobsStorage throws NullPointerException carrying the message
     * below. An exception from the preferences provider in get surfaces before this method runs.
     */
    public static OcrBlobLocation proxyProvideOcrBlobLocation(SdkModule instance, SharedPreferences preferences) {
        return Preconditions.checkNotNull(instance.provideBlobsStorage(preferences), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public OcrBlobLocation get() {
        return proxyProvideOcrBlobLocation(module, preferencesProvider.get());
    }
}
