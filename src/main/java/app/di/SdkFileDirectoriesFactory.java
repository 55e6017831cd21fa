/*
 * Dagger factory that yields SdkFileDirectories from the module's provideBlobStoreStrategy method,
 * fed with the Application and SharedPreferences taken from their providers. get() resolves both
 * providers on each call, without caching, and passes them through the static proxy, which turns a
 * null result into a NullPointerException.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.app.Application;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.SdkFileDirectories;
import javax.inject.Provider;

public final class SdkFileDirectoriesFactory implements Factory<SdkFileDirectories> {
    private final SdkModule module;

    private final Provider<Application> applicationProvider;

    private final Provider<SharedPreferences> preferencesProvider;

    public SdkFileDirectoriesFactory(SdkModule module,
                              Provider<Application> applicationProvider,
                              Provider<SharedPreferences> preferencesProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
        this.preferencesProvider = preferencesProvider;
    }

    public static SdkFileDirectoriesFactory create(SdkModule module,
                                            Provider<Application> applicationProvider,
                                            Provider<SharedPreferences> preferencesProvider) {
        return new SdkFileDirectoriesFactory(module, applicationProvider, preferencesProvider);
    }

    public static SdkFileDirectories proxyProvideSdkFileDirectories(SdkModule instance, Application application, SharedPreferences preferences) {
        // The module method called is provideBlobStoreStrategy, whose name differs from the
        // proxy's. Changing that method's name or parameters breaks this call.
        return Preconditions.checkNotNull(instance.provideBlobStoreStrategy(application, preferences), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SdkFileDirectories get() {
        // The Application is resolved before the SharedPreferences.
        return proxyProvideSdkFileDirectories(module, applicationProvider.get(), preferencesProvider.get());
    }
}
