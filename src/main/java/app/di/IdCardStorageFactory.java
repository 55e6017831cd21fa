/*
 * Provider of IdCardStorage backed by SdkModule.provideApplicationHelper. get() pulls the
 * Application from its provider and hands it with the module to the static provideIdCardStorage,
 * which returns the module's value after a null check.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.app.Application;
import k.d.b.storage.IdCardStorage;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies IdCardStorage through SdkModule.provideApplicationHelper, which needs only the
 * Application.
 */
public final class IdCardStorageFactory implements Factory<IdCardStorage> {
    private final Provider<Application> applicationProvider;
    private final SdkModule module;

    public IdCardStorageFactory(SdkModule module, Provider<Application> applicationProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
    }

    /**
     * Equivalent to the constructor; the arguments are stored without checks.
     */
    public static IdCardStorageFactory create(SdkModule module, Provider<Application> applicationProvider) {
        return new IdCardStorageFactory(module, applicationProvider);
    }

    /**
     * The Application provider is queried and the module called anew on every invocation, and no
     * IdCardStorage is kept here.
     */
    @Override // javax.inject.Provider
    public IdCardStorage get() {
        return provideIdCardStorage(this.module, this.applicationProvider.get());
    }

    /**
     * Throws NullPointerException if the module returns null.
     */
    public static IdCardStorage provideIdCardStorage(SdkModule instance, Application application) {
        return Preconditions.checkNotNull(instance.provideApplicationHelper(application), "Cannot return null from a non-@Nullable @Provides method");
    }
}
