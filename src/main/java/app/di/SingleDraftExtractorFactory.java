/*
 * Adapts SdkModule.provideDocumentDraftStorage into a Factory for SingleDraftExtractor. get()
 * fetches a DocumentFileStore and SharedPreferences from the stored providers and passes them,
 * with the module, to the static provideSingleDraftExtractor. That method calls the module and
 * returns the result only if it is non-null. No instance is held, so each get() goes back through
 * both providers and the module.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.content.SharedPreferences;
import app.document.draft.SingleDraftExtractor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.DocumentFileStore;
import javax.inject.Provider;

/**
 * Supplies the SingleDraftExtractor through SdkModule.provideDocumentDraftStorage.
 * DraftExtractorFactory takes it as its single-document input.
 */
public final class SingleDraftExtractorFactory implements Factory<SingleDraftExtractor> {
    private final Provider<DocumentFileStore> documentStoreStrategyProvider;
    private final Provider<SharedPreferences> sharedPreferencesProvider;
    /**
     * The module is the only fixed state. The two providers are consulted afresh on every call.
     */
    private final SdkModule module;

    public SingleDraftExtractorFactory(SdkModule module, Provider<DocumentFileStore> documentStoreStrategyProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
        this.module = module;
        this.documentStoreStrategyProvider = documentStoreStrategyProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    /**
     * Equivalent to the constructor, with the same argument order. Building the factory resolves
     * nothing.
     */
    public static SingleDraftExtractorFactory create(SdkModule module, Provider<DocumentFileStore> documentStoreStrategyProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
        return new SingleDraftExtractorFactory(module, documentStoreStrategyProvider, sharedPreferencesProvider);
    }

    @Override // javax.inject.Provider
    public SingleDraftExtractor get() {
        // On every call the DocumentFileStore strategy is resolved first, then SharedPreferences.
        return provideSingleDraftExtractor(this.module, this.documentStoreStrategyProvider.get(), this.sharedPreferencesProvider.get());
    }

    /**
     * Throws NullPointerException if the module returns null.
     */
    public static SingleDraftExtractor provideSingleDraftExtractor(SdkModule instance, DocumentFileStore documentStoreStrategy, SharedPreferences sharedPreferences) {
        // The argument order must match provideDocumentDraftStorage, with the store first and the
        // preferences second.
        return Preconditions.checkNotNull(instance.provideDocumentDraftStorage(documentStoreStrategy, sharedPreferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
