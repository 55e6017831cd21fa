/*
 * Supplies the BitmapCache by fetching an ActivityManager from its Provider on each get() and
 * passing it to SdkModule.provideBitmapLruCache. The factory stores no cache, so whether callers
 * share one cache depends on what the module returns.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.app.ActivityManager;
import app.bitmap.BitmapCache;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class BitmapLruCacheFactory implements Factory<BitmapCache> {
    private final Provider<ActivityManager> managerProvider;
    private final SdkModule module;

    public BitmapLruCacheFactory(SdkModule module, Provider<ActivityManager> managerProvider) {
        this.module = module;
        this.managerProvider = managerProvider;
    }

    public static BitmapLruCacheFactory create(SdkModule module, Provider<ActivityManager> managerProvider) {
        return new BitmapLruCacheFactory(module, managerProvider);
    }

    @Override // javax.inject.Provider
    public BitmapCache get() {
        return provideBitmapLruCache(this.module, this.managerProvider.get());
    }

    public static BitmapCache provideBitmapLruCache(SdkModule instance, ActivityManager manager) {
        // A null from the module becomes a NullPointerException with this message, so no caller
        // ever receives a null cache.
        return Preconditions.checkNotNull(instance.provideBitmapLruCache(manager), "Cannot return null from a non-@Nullable @Provides method");
    }
}
