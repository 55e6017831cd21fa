/*
 * Adapts SdkModule.providePageStorageAdapter into a Factory for PageDetector. get() fetches one
 * PageProcessor from the stored provider and passes it, with the module, to providePageDetector,
 * which calls the module. Nothing is cached, so each get() asks the provider and the module again.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.PageDetector;
import io.gallero.sdk.persistence.PageProcessor;
import javax.inject.Provider;

/**
 * Supplies PageDetector through SdkModule.providePageStorageAdapter, whose only input is PageProcessor.
 */
public final class PageDetectorFactory implements Factory<PageDetector> {
    private final Provider<PageProcessor> pageStorageProcessorProvider;
    private final SdkModule module;

    public PageDetectorFactory(SdkModule module, Provider<PageProcessor> pageStorageProcessorProvider) {
        this.module = module;
        this.pageStorageProcessorProvider = pageStorageProcessorProvider;
    }

    public static PageDetectorFactory create(SdkModule module, Provider<PageProcessor> pageStorageProcessorProvider) {
        return new PageDetectorFactory(module, pageStorageProcessorProvider);
    }

    @Override // javax.inject.Provider
    public PageDetector get() {
        // This PageProcessor is the io.gallero.sdk.persistence type, the same type
        // PageProcessorFactory supplies.
        return providePageDetector(this.module, this.pageStorageProcessorProvider.get());
    }

    /**
     * Throws NullPointerException if the module returns null.
     */
    public static PageDetector providePageDetector(SdkModule instance, PageProcessor pageStorageProcessor) {
        return Preconditions.checkNotNull(instance.providePageStorageAdapter(pageStorageProcessor), "Cannot return null from a non-@Nullable @Provides method");
    }
}
