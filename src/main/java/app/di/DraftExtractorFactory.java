/*
 * Produces the DraftExtractor by handing a SingleDraftExtractor and a MultiDraftExtractor to
 * SdkModule.provideDraftExtractor. get() pulls both from their Providers on every call, the single
 * extractor before the multi extractor. The result is not stored, so each call reaches the module
 * again.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.document.draft.DraftExtractor;
import app.document.draft.MultiDraftExtractor;
import app.document.draft.SingleDraftExtractor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DraftExtractorFactory implements Factory<DraftExtractor> {
    /**
     * The combined-document provider supplies the SingleDraftExtractor, and the multiple-documents
     * provider below supplies the MultiDraftExtractor. Their order matches the module method's
     * parameters.
     */
    private final Provider<SingleDraftExtractor> combinedDocumentDraftExtractorProvider;
    private final Provider<MultiDraftExtractor> multipleDocumentsDraftExtractorProvider;
    private final SdkModule module;

    public DraftExtractorFactory(SdkModule module, Provider<SingleDraftExtractor> combinedDocumentDraftExtractorProvider, Provider<MultiDraftExtractor> multipleDocumentsDraftExtractorProvider) {
        this.module = module;
        this.combinedDocumentDraftExtractorProvider = combinedDocumentDraftExtractorProvider;
        this.multipleDocumentsDraftExtractorProvider = multipleDocumentsDraftExtractorProvider;
    }

    public static DraftExtractorFactory create(SdkModule module, Provider<SingleDraftExtractor> combinedDocumentDraftExtractorProvider, Provider<MultiDraftExtractor> multipleDocumentsDraftExtractorProvider) {
        return new DraftExtractorFactory(module, combinedDocumentDraftExtractorProvider, multipleDocumentsDraftExtractorProvider);
    }

    @Override // javax.inject.Provider
    public DraftExtractor get() {
        return provideDraftExtractor(this.module, this.combinedDocumentDraftExtractorProvider.get(), this.multipleDocumentsDraftExtractorProvider.get());
    }

    public static DraftExtractor provideDraftExtractor(SdkModule instance, SingleDraftExtractor combinedDocumentDraftExtractor, MultiDraftExtractor multipleDocumentsDraftExtractor) {
        // If the module returns null, Preconditions throws NullPointerException with this message
        // instead of letting the null reach the places where the extractor is injected.
        return Preconditions.checkNotNull(instance.provideDraftExtractor(combinedDocumentDraftExtractor, multipleDocumentsDraftExtractor), "Cannot return null from a non-@Nullable @Provides method");
    }
}
