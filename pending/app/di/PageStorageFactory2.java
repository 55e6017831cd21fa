package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.i_2;
import io.gallero.sdk.persistence.p_2;
import javax.inject.Provider;

/**
 * Supplies i_2 through SdkModule.providePageStorageAdapter, whose only input is p_2.
 */
public final class PageStorageFactory2 implements Factory<i_2> {
    private final Provider<p_2> pageStorageProcessorProvider;
    private final SdkModule module;

    public PageStorageFactory2(SdkModule module, Provider<p_2> pageStorageProcessorProvider) {
        this.module = module;
        this.pageStorageProcessorProvider = pageStorageProcessorProvider;
    }

    public static PageStorageFactory2 create(SdkModule module, Provider<p_2> pageStorageProcessorProvider) {
        return new PageStorageFactory2(module, pageStorageProcessorProvider);
    }

    @Override // javax.inject.Provider
    public i_2 get() {
        return providePageStorage(this.module, this.pageStorageProcessorProvider.get());
    }

    /**
     * Throws NullPointerException if the module returns null.
     */
    public static i_2 providePageStorage(SdkModule instance, p_2 pageStorageProcessor) {
        return Preconditions.checkNotNull(instance.providePageStorageAdapter(pageStorageProcessor), "Cannot return null from a non-@Nullable @Provides method");
    }
}
