/*
 * Assembles the PdfCreator from six resolved dependencies: an Android Context, the DraftExtractor,
 * a DocumentProcessor, the PageManager, DocumentStorage and the SapManager. get() pulls each one
 * from its Provider in exactly that order. It then passes them to the static providePdfCreator,
 * which forwards them to the module and rejects a null pipeline.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.content.Context;

import app.document.DocumentProcessor;
import app.document.draft.DraftExtractor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import io.gallero.sdk.persistence.PageManager;
import io.gallero.sdk.persistence.storage.DocumentStorage;
import io.gallero.sdk.process.PdfCreator;
import javax.inject.Provider;

/**
 * Supplies the PdfCreator pipeline built by SdkModule.provideDocumentProcessingPipeline. This class keeps
 * no instance, so every get() goes back through the module.
 */
public final class PdfCreatorFactory implements Factory<PdfCreator> {
    private final Provider<Context> contextProvider;
    private final Provider<DraftExtractor> documentDraftExtractorProvider;
    private final Provider<DocumentProcessor> documentProcessorProvider;
    private final Provider<PageManager> pageFileStorageProvider;
    /**
     * The field is named cleanerProvider but supplies DocumentStorage, which is passed to the
     * module as the fifth argument.
     */
    private final Provider<DocumentStorage> cleanerProvider;
    private final Provider<SapManager> sapManagerProvider;
    private final SdkModule module;

    /**
     * Each provider has a distinct type, so a misordered call fails to compile rather than wiring
     * in the wrong dependency.
     */
    public PdfCreatorFactory(SdkModule module, Provider<Context> contextProvider, Provider<DraftExtractor> documentDraftExtractorProvider, Provider<DocumentProcessor> documentProcessorProvider, Provider<PageManager> pageFileStorageProvider, Provider<DocumentStorage> cleanerProvider, Provider<SapManager> sapManagerProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.documentDraftExtractorProvider = documentDraftExtractorProvider;
        this.documentProcessorProvider = documentProcessorProvider;
        this.pageFileStorageProvider = pageFileStorageProvider;
        this.cleanerProvider = cleanerProvider;
        this.sapManagerProvider = sapManagerProvider;
    }

    /**
     * Each call to create returns a new factory that keeps only the references it is given.
     */
    public static PdfCreatorFactory create(SdkModule module, Provider<Context> contextProvider, Provider<DraftExtractor> documentDraftExtractorProvider, Provider<DocumentProcessor> documentProcessorProvider, Provider<PageManager> pageFileStorageProvider, Provider<DocumentStorage> cleanerProvider, Provider<SapManager> sapManagerProvider) {
        return new PdfCreatorFactory(module, contextProvider, documentDraftExtractorProvider, documentProcessorProvider, pageFileStorageProvider, cleanerProvider, sapManagerProvider);
    }

    @Override // javax.inject.Provider
    public PdfCreator get() {
        // Java evaluates these arguments left to right, so Context is resolved first and
        // SapManager last. An exception from any upstream Provider stops the later lookups, and
        // the module is never called.
        return providePdfCreator(this.module, this.contextProvider.get(), this.documentDraftExtractorProvider.get(), this.documentProcessorProvider.get(), this.pageFileStorageProvider.get(), this.cleanerProvider.get(), this.sapManagerProvider.get());
    }

    public static PdfCreator providePdfCreator(SdkModule instance, Context context, DraftExtractor documentDraftExtractor, DocumentProcessor documentProcessor, PageManager pageFileStorage, DocumentStorage cleaner, SapManager sapManager) {
        // A null from provideDocumentProcessingPipeline is turned into a NullPointerException with
        // this message.
        return Preconditions.checkNotNull(instance.provideDocumentProcessingPipeline(context, documentDraftExtractor, documentProcessor, pageFileStorage, cleaner, sapManager), "Cannot return null from a non-@Nullable @Provides method");
    }
}
