/*
 * Adapts SdkModule.provideDraftExtractorPrefs to a Provider of MultiDraftExtractor. get() reads
 * SharedPreferences from its provider and passes them with the module to the static
 * provideMultiDraftExtractor, which returns the module's value only if it is non-null. Callers
 * that already hold the preferences can use the static method directly.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.content.SharedPreferences;
import app.document.draft.MultiDraftExtractor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies the MultiDraftExtractor that DraftExtractorFactory takes alongside the single
 * extractor. Only SharedPreferences are needed.
 */
public final class MultiDraftExtractorFactory implements Factory<MultiDraftExtractor> {
    private final Provider<SharedPreferences> sharedPreferencesProvider;
    private final SdkModule module;

    public MultiDraftExtractorFactory(SdkModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
        this.module = module;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    /**
     * Same as the constructor; the arguments are not checked.
     */
    public static MultiDraftExtractorFactory create(SdkModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
        return new MultiDraftExtractorFactory(module, sharedPreferencesProvider);
    }

    /**
     * Each invocation fetches the preferences again and calls the module again, and nothing is
     * kept between calls.
     */
    @Override // javax.inject.Provider
    public MultiDraftExtractor get() {
        return provideMultiDraftExtractor(this.module, this.sharedPreferencesProvider.get());
    }

    /**
     * A null from the module throws NullPointerException.
     */
    public static MultiDraftExtractor provideMultiDraftExtractor(SdkModule instance, SharedPreferences sharedPreferences) {
        return Preconditions.checkNotNull(instance.provideDraftExtractorPrefs(sharedPreferences), "Cannot return null from a non-@Nullable @Provides method");
    }
}
