/*
 * Supplies a DraftPageStorage by resolving PageStorageSettings from its provider and passing them
 * to PageStorageModule.createPageStorageProcessor. get resolves the settings on each call and
 * routes through the static proxy, which holds the null check.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.DraftPageStorage;
import io.gallero.sdk.persistence.PageStorageSettings;
import javax.inject.Provider;

public final class DraftPageStorageFactory implements Factory<DraftPageStorage> {
    private final PageStorageModule module;

    private final Provider<PageStorageSettings> pageStorageSettingsProvider;

    public DraftPageStorageFactory(PageStorageModule module,
                                      Provider<PageStorageSettings> pageStorageSettingsProvider) {
        this.module = module;
        this.pageStorageSettingsProvider = pageStorageSettingsProvider;
    }

    public static DraftPageStorageFactory create(PageStorageModule module,
                                                    Provider<PageStorageSettings> pageStorageSettingsProvider) {
        return new DraftPageStorageFactory(module, pageStorageSettingsProvider);
    }

    /**
     * Takes the module and already-resolved settings, so it can be called without a provider. A
     * null from createPageStorageProcessor throws NullPointerException with the message below.
     */
    public static DraftPageStorage proxyProvideDraftPageStorage(PageStorageModule instance, PageStorageSettings pageStorageSettings) {
        return Preconditions.checkNotNull(instance.createPageStorageProcessor(pageStorageSettings), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DraftPageStorage get() {
        return proxyProvideDraftPageStorage(module, pageStorageSettingsProvider.get());
    }
}
