/*
 * Adapts SdkModule.provideNoOpRecognizer into a Factory for PassportNfcReader. It takes no
 * providers, so get() just calls the module and rejects a null result with NullPointerException.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.passport.PassportNfcReader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the PassportNfcReader through SdkModule.provideNoOpRecognizer.
 */
public final class PassportNfcReaderFactory implements Factory<PassportNfcReader> {
    private final SdkModule module;

    public PassportNfcReaderFactory(SdkModule module) {
        this.module = module;
    }

    public static PassportNfcReaderFactory create(SdkModule module) {
        return new PassportNfcReaderFactory(module);
    }

    @Override
    public PassportNfcReader get() {
        // Each get() calls the module again.
        return Preconditions.checkNotNull(module.provideNoOpRecognizer(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
