/*
 * Reads SharedPreferences from AndroidServicesModule each time get runs. The read goes through a
 * static proxy that throws NullPointerException rather than let a null flow into dependent
 * factories.
 */
package app.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies SharedPreferences from AndroidServicesModule.getSharedPreferences. SdkFileDirectoriesFactory
 * and OcrBlobLocationFactory both take SharedPreferences providers.
 */
public final class SharedPreferencesFactory implements Factory<SharedPreferences> {
    private final AndroidServicesModule module;

    public SharedPreferencesFactory(AndroidServicesModule module) {
        this.module = module;
    }

    public static SharedPreferencesFactory create(AndroidServicesModule module) {
        return new SharedPreferencesFactory(module);
    }

    /**
     * This method is static, so callers holding the module can fetch the preferences without
     * building a factory. The message names the non-nullable provides contract that the null check
     * enforces.
     */
    public static SharedPreferences proxyProvideSharedPreferences(AndroidServicesModule instance) {
        return Preconditions.checkNotNull(instance.getSharedPreferences(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SharedPreferences get() {
        return proxyProvideSharedPreferences(module);
    }
}
