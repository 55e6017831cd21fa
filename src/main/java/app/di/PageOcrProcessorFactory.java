/*
 * Dagger factory that builds a PageOcrProcessor by taking one instance from each of four providers
 * and handing them to the module's provideOcrPageReader method. get() resolves the providers anew
 * on every call, with nothing cached here, and routes the values through the static proxy. The
 * proxy turns a null result into a NullPointerException carrying Dagger's non-@Nullable message.
 * create and the proxy let components build the factory, or call the module directly, without a
 * provider.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import k.d.b.ocr.OcrEngine;
import app.ocr.orientation.TextOrientationDetector;
import app.ocr.pages.PageOcrProcessor;
import app.document.PageProcessor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.PageManager;
import javax.inject.Provider;

/**
 * Supplies PageOcrProcessor through SdkModule.provideOcrPageReader, the widest binding in this
 * set. It needs OcrEngine, PageManager, PageProcessor and TextOrientationDetector. When
 * TextOrientationDetector comes from TextOrientationDetectorFactory, resolving this also pulls
 * SapManager and BlobDownloader.
 */
public final class PageOcrProcessorFactory implements Factory<PageOcrProcessor> {
    /**
     * The module instance whose provideOcrPageReader method does the actual construction; get()
     * only gathers its arguments.
     */
    private final SdkModule module;

    private final Provider<OcrEngine> opticalCharacterRecognizerProvider;

    private final Provider<PageManager> pageFileStorageProvider;

    private final Provider<PageProcessor> pageProcessorProvider;

    private final Provider<TextOrientationDetector> textOrientationScannerProvider;

    /**
     * Only stores the providers without calling them, so no dependency is resolved until get()
     * runs.
     */
    public PageOcrProcessorFactory(SdkModule module,
                                    Provider<OcrEngine> opticalCharacterRecognizerProvider,
                                    Provider<PageManager> pageFileStorageProvider,
                                    Provider<PageProcessor> pageProcessorProvider,
                                    Provider<TextOrientationDetector> textOrientationScannerProvider) {
        this.module = module;
        this.opticalCharacterRecognizerProvider = opticalCharacterRecognizerProvider;
        this.pageFileStorageProvider = pageFileStorageProvider;
        this.pageProcessorProvider = pageProcessorProvider;
        this.textOrientationScannerProvider = textOrientationScannerProvider;
    }

    public static PageOcrProcessorFactory create(SdkModule module,
                                                  Provider<OcrEngine> opticalCharacterRecognizerProvider,
                                                  Provider<PageManager> pageFileStorageProvider,
                                                  Provider<PageProcessor> pageProcessorProvider,
                                                  Provider<TextOrientationDetector> textOrientationScannerProvider) {
        return new PageOcrProcessorFactory(module, opticalCharacterRecognizerProvider, pageFileStorageProvider, pageProcessorProvider, textOrientationScannerProvider);
    }

    public static PageOcrProcessor proxyProvidePageOcrProcessor(SdkModule instance, OcrEngine opticalCharacterRecognizer, PageManager pageFileStorage, PageProcessor pageProcessor, TextOrientationDetector textOrientationScanner) {
        // Preconditions.checkNotNull throws NullPointerException with the given message when the
        // module returns null; a non-null result passes through unchanged.
        return Preconditions.checkNotNull(instance.provideOcrPageReader(opticalCharacterRecognizer, pageFileStorage, pageProcessor, textOrientationScanner), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public PageOcrProcessor get() {
        // Providers are called in argument order: engine, page manager, page processor,
        // orientation detector. If any of them throws, the module method is never invoked.
        return proxyProvidePageOcrProcessor(module, opticalCharacterRecognizerProvider.get(), pageFileStorageProvider.get(), pageProcessorProvider.get(), textOrientationScannerProvider.get());
    }
}
