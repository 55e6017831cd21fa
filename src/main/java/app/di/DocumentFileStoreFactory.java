/*
 * Turns SdkModule.provideDocumentStoreStrategy into a Provider of DocumentFileStore. get() asks
 * the Context provider first, then the SharedPreferences provider, and hands both to the static
 * provideDocumentFileStore, which calls the module and rejects a null result.
 * DocumentStorageFactory takes a Provider of DocumentFileStore, the type this class supplies.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.content.Context;
import android.content.SharedPreferences;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.DocumentFileStore;
import javax.inject.Provider;

/**
 * Supplies DocumentFileStore from a Context and SharedPreferences. Several factories here take DocumentFileStore, and each
 * get() makes a new module call.
 */
public final class DocumentFileStoreFactory implements Factory<DocumentFileStore> {
    private final Provider<Context> contextProvider;
    private final Provider<SharedPreferences> preferencesProvider;
    /**
     * The module is fixed at construction, and every get() calls this same instance.
     */
    private final SdkModule module;

    public DocumentFileStoreFactory(SdkModule module, Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
    }

    public static DocumentFileStoreFactory create(SdkModule module, Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider) {
        return new DocumentFileStoreFactory(module, contextProvider, preferencesProvider);
    }

    /**
     * Argument order fixes the provider order: if the Context provider throws, the preferences are
     * never requested and the module is not called.
     */
    @Override // javax.inject.Provider
    public DocumentFileStore get() {
        return provideDocumentFileStore(this.module, this.contextProvider.get(), this.preferencesProvider.get());
    }

    /**
     * Throws NullPointerException if the module returns null.
     */
    public static DocumentFileStore provideDocumentFileStore(SdkModule instance, Context context, SharedPreferences preferences) {
        return Preconditions.checkNotNull(instance.provideDocumentStoreStrategy(context, preferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
