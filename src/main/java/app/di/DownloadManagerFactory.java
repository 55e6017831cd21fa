/*
 * Exposes the DownloadManager obtained from AndroidServicesModule.getDownloadManager as a
 * dependency. get delegates to the static proxy, which reads the module on each call and throws
 * NullPointerException if it returns null rather than passing null on.
 */
package app.di;

import android.app.DownloadManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DownloadManagerFactory implements Factory<DownloadManager> {
    private final AndroidServicesModule module;

    public DownloadManagerFactory(AndroidServicesModule module) {
        this.module = module;
    }

    public static DownloadManagerFactory create(AndroidServicesModule module) {
        return new DownloadManagerFactory(module);
    }

    public static DownloadManager proxyProvideDownloadManager(AndroidServicesModule instance) {
        return Preconditions.checkNotNull(instance.getDownloadManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DownloadManager get() {
        return proxyProvideDownloadManager(module);
    }
}
